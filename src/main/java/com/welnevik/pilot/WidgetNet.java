/*
 * The named requests the widgets make, over HTTPS to the weather hosts the activity allows and
 * with its User-Agent: "forecast" (MET Norway compact forecast), "alerts" (NWS active alerts for
 * a point), "radar" (a radar layer listing {provider, region, frames}, from NOAA or with backup
 * from IEM) and "radar-frame" (the PNG of one listed frame for a Web Mercator box). A failure
 * throws an IOException whose message the widget shows.
 */
package com.welnevik.pilot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetNet {
    private static final String NOAA =
            "https://mapservices.weather.noaa.gov/eventdriven/rest/services/radar/radar_base_reflectivity_time/ImageServer";
    private static final String IEM = "https://mesonet.agron.iastate.edu";
    /** The same cap RadarImage.decode puts on a frame. */
    private static final int MAX = 7 * 1024 * 1024;

    static JSONObject json(String name, JSONObject args) throws Exception {
        double lat = args.optDouble("lat"), lon = args.optDouble("lon");
        switch (name) {
            case "forecast":
                return new JSONObject(text(String.format(Locale.US,
                        "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=%.4f&lon=%.4f", lat, lon)));
            case "alerts":
                return new JSONObject(text(String.format(Locale.US,
                        "https://api.weather.gov/alerts/active?point=%.4f,%.4f", lat, lon)));
            case "radar":
                return args.has("backup") ? iem() : noaa(lat, lon);
            default:
                throw new IOException("Unknown request " + name + ".");
        }
    }

    static byte[] bytes(String name, JSONObject args) throws Exception {
        if (!"radar-frame".equals(name)) throw new IOException("Unknown request " + name + ".");
        String stamp = args.getString("stamp"), bbox = args.getString("bbox");
        int w = args.getInt("w"), h = args.getInt("h");
        if ("IEM".equals(args.getString("provider")))
            return get(IEM + "/cgi-bin/wms/nexrad/n0q-t.cgi?service=WMS&request=GetMap&version=1.1.1"
                    + "&layers=nexrad-n0q-wmst&styles=&srs=EPSG:3857&format=image/png&transparent=true&bbox="
                    + bbox + "&width=" + w + "&height=" + h + "&time=" + stamp);
        return get(NOAA + "/exportImage?bbox=" + bbox + "&bboxSR=3857&imageSR=3857&size=" + w + "," + h
                + "&time=" + Instant.parse(stamp).toEpochMilli() + "&format=png&transparent=true&f=image");
    }

    /** The NOAA mosaic's newest time; it is a CONUS source only inside the lower 48. */
    private static JSONObject noaa(double lat, double lon) throws Exception {
        JSONArray extent = new JSONObject(text(NOAA + "?f=json"))
                .getJSONObject("timeInfo").getJSONArray("timeExtent");
        boolean conus = lat >= 24 && lat <= 50 && lon >= -125 && lon <= -66;
        return new JSONObject().put("provider", "NOAA").put("region", conus ? "conus" : "oconus")
                .put("frames", new JSONArray().put(Instant.ofEpochMilli(extent.getLong(1)).toString()));
    }

    /** The IEM composite's scans of the last hour. */
    private static JSONObject iem() throws Exception {
        Instant now = Instant.now();
        JSONArray scans = new JSONObject(text(IEM + "/json/radar.py?operation=list&product=N0Q&radar=USCOMP&start="
                + now.minusSeconds(3600) + "&end=" + now)).getJSONArray("scans");
        JSONArray frames = new JSONArray();
        for (int i = 0; i < scans.length(); i++) frames.put(scans.getJSONObject(i).getString("ts"));
        return new JSONObject().put("provider", "IEM").put("region", "conus").put("frames", frames);
    }

    private static String text(String url) throws IOException {
        return new String(get(url), StandardCharsets.UTF_8);
    }

    private static byte[] get(String url) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(9500);
            c.setReadTimeout(12000);
            c.setRequestProperty("User-Agent", WelneVikActivity.AGENT);
            int code = c.getResponseCode();
            if (code != 200)
                throw new IOException(c.getURL().getHost() + " refused the request (HTTP " + code + ").");
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[16384];
                int n;
                while ((n = in.read(b)) != -1) {
                    if (out.size() + n > MAX) throw new IOException("Oversized answer.");
                    out.write(b, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }
}

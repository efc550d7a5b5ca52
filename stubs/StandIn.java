/*
 * Stand-in for the outside hosts the app calls (the weather hosts of WelneVikActivity.WEATHER and
 * basemap.nationalmap.gov), which no machine here reaches. It is not part of the app: run it with
 * `java stubs/StandIn.java` and it answers over HTTPS on 127.0.0.1:443, with its own self-signed
 * certificate, the requests that WidgetNet, RadarImage and the page make. Each answer is computed
 * from the request (location, time, box and size) by a small weather model of its own: a MET
 * Norway style hourly forecast, NWS alerts, NOAA and IEM radar listings and frames, a basemap.
 * A JVM reaches it with -Djdk.net.hosts.file=stubs/hosts and
 * -Djavax.net.ssl.trustStore=target/stand-in/trust.p12 (password stand-in).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    static final String DIR = "target/stand-in";
    static final String HOSTS = "dns:api.met.no,dns:api.weather.gov,dns:mapservices.weather.noaa.gov,"
            + "dns:mesonet.agron.iastate.edu,dns:nowcoast.noaa.gov,dns:www.ncei.noaa.gov,"
            + "dns:aviationweather.gov,dns:basemap.nationalmap.gov";

    public static void main(String[] args) throws Exception {
        File keys = new File(DIR, "stand-in.p12");
        if (!keys.isFile()) certificate();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { store.load(in, "stand-in".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandIn::answer);
        server.start();
        System.out.println("stand-in answering on https://127.0.0.1:443");
    }

    /** A key pair for the stand-in's host names, and a trust store holding its certificate. */
    static void certificate() throws Exception {
        new File(DIR).mkdirs();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
                "-keystore", DIR + "/stand-in.p12", "-storepass", "stand-in");
        run(keytool, "-exportcert", "-alias", "stand-in", "-keystore", DIR + "/stand-in.p12",
                "-storepass", "stand-in", "-file", DIR + "/stand-in.cer");
        run(keytool, "-importcert", "-noprompt", "-alias", "stand-in", "-file", DIR + "/stand-in.cer",
                "-storetype", "PKCS12", "-keystore", DIR + "/trust.p12", "-storepass", "stand-in");
    }

    static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    static void answer(HttpExchange x) {
        try {
            String host = x.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            // Every host is answered by this one server and told apart only by Host header and
            // path; the User-Agent header is never read, whereas MET Norway refuses requests
            // without an identifying one with HTTP 403.
            if (host.equals("api.met.no") && path.equals("/weatherapi/locationforecast/2.0/compact")) forecast(x, q);
            else if (host.equals("api.weather.gov") && path.equals("/alerts/active")) alerts(x, q);
            else if (host.equals("mapservices.weather.noaa.gov") && path.endsWith("/radar_base_reflectivity_time/ImageServer")) {
                long end = Instant.now().truncatedTo(ChronoUnit.MINUTES).toEpochMilli() / 300_000 * 300_000;
                // Only timeInfo.timeExtent is given, four hours ending on the last whole five
                // minutes, where the real ImageServer describes the whole service.
                send(x, 200, "application/json", "{\"timeInfo\":{\"timeExtent\":[" + (end - 14_400_000) + "," + end + "]}}");
            } else if (host.equals("mapservices.weather.noaa.gov") && path.endsWith("/ImageServer/exportImage"))
                radar(x, q, q.get("size"), Long.parseLong(q.get("time")));
            else if (host.equals("mesonet.agron.iastate.edu") && path.equals("/json/radar.py")) scans(x, q);
            else if (host.equals("mesonet.agron.iastate.edu") && path.equals("/cgi-bin/wms/nexrad/n0q-t.cgi"))
                radar(x, q, q.get("width") + "," + q.get("height"), Instant.parse(q.get("time")).toEpochMilli());
            else if (host.equals("basemap.nationalmap.gov") && path.endsWith("/USGSTopo/MapServer/export")) basemap(x, q);
            else send(x, 404, "text/plain", "Not found");
        } catch (Exception e) {
            // Any parse or range error, including a missing parameter, becomes HTTP 400 carrying
            // the exception text.
            try { send(x, 400, "text/plain", "Bad request: " + e); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange x, int code, String type, Object body) throws Exception {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, code == 304 ? -1 : b.length);
        if (code != 304) try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    /** Lat and lon of a request; outside the globe throws, which answers 400. */
    static double[] point(String lat, String lon) {
        double a = Double.parseDouble(lat), o = Double.parseDouble(lon);
        if (!(a >= -90 && a <= 90 && o >= -180 && o <= 180)) throw new IllegalArgumentException("coordinates");
        return new double[] { a, o };
    }

    /** Ground height in metres: the west of North America rises toward the Rockies. */
    static double elevation(double lat, double lon) {
        return Math.max(0, Math.min(3000, (-lon - 95) * 160));
    }

    /** The model: temperature C, sea-level hPa, humidity %, wind m/s, wind from deg, cloud %, rain mm/h. */
    static double[] weather(double lat, double lon, long hour) {
        double local = ((hour + lon / 15) % 24 + 24) % 24;
        double temp = 24 - 0.45 * Math.abs(lat - 15) - elevation(lat, lon) * 0.0065
                + 5 * Math.sin(2 * Math.PI * (local - 9) / 24);
        double cloud = 50 + 50 * Math.sin(lat * lon * 0.01 + hour / 5.0);
        return new double[] { temp, 1013 + 8 * Math.sin(lat * 0.7 + hour / 30.0),
                55 + 30 * Math.sin(lon * 0.3 + hour / 11.0), 8 + 4 * Math.sin(lat + lon + hour / 7.0),
                ((lon * 7 + lat * 3 + hour * 5) % 360 + 360) % 360, cloud, cloud > 85 ? (cloud - 85) / 5 : 0,
                local };
    }

    static String symbol(double[] w) {
        String sky = w[6] > 0 ? "rain" : w[5] > 80 ? "cloudy" : w[5] > 50 ? "partlycloudy" : w[5] > 20 ? "fair" : "clearsky";
        return sky.equals("rain") || sky.equals("cloudy") ? sky : sky + (w[7] >= 6 && w[7] < 18 ? "_day" : "_night");
    }

    /** MET Norway compact: 48 hourly steps from this hour; If-Modified-Since this hour answers 304. */
    static void forecast(HttpExchange x, Map<String, String> q) throws Exception {
        double[] p = point(q.get("lat"), q.get("lon"));
        Instant issued = Instant.now().truncatedTo(ChronoUnit.HOURS);
        String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(issued, ZoneOffset.UTC));
        x.getResponseHeaders().set("Last-Modified", modified);
        x.getResponseHeaders().set("Expires", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.ofInstant(issued.plusSeconds(3600), ZoneOffset.UTC)));
        String since = x.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && !ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().isBefore(issued)) {
            send(x, 304, "application/json", "");
            return;
        }
        StringBuilder series = new StringBuilder();
        // Only 48 hourly steps with next_1_hours, where MET Norway's compact forecast runs about
        // nine days, turning six-hourly later, and also carries next_6_hours and next_12_hours.
        for (int i = 0; i < 48; i++) {
            long hour = issued.getEpochSecond() / 3600 + i;
            double[] w = weather(p[0], p[1], hour);
            series.append(i == 0 ? "" : ",").append(String.format(Locale.US, "{\"time\":\"%s\",\"data\":{\"instant\":"
                    + "{\"details\":{\"air_pressure_at_sea_level\":%.1f,\"air_temperature\":%.1f,\"cloud_area_fraction\":%.1f,"
                    + "\"relative_humidity\":%.1f,\"wind_from_direction\":%.1f,\"wind_speed\":%.1f}},"
                    + "\"next_1_hours\":{\"summary\":{\"symbol_code\":\"%s\"},\"details\":{\"precipitation_amount\":%.1f}}}}",
                    Instant.ofEpochSecond(hour * 3600), w[1], w[0], w[5], w[2], w[4], w[3], symbol(w), w[6]));
        }
        send(x, 200, "application/json", String.format(Locale.US, "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\","
                + "\"coordinates\":[%.4f,%.4f,%.0f]},\"properties\":{\"meta\":{\"updated_at\":\"%s\",\"units\":"
                + "{\"air_temperature\":\"celsius\",\"wind_speed\":\"m/s\",\"precipitation_amount\":\"mm\"}},"
                + "\"timeseries\":[%s]}}", p[1], p[0], elevation(p[0], p[1]), issued, series));
    }

    /** NWS alerts for a point: a Wind Advisory while the model's wind there passes 10 m/s. */
    static void alerts(HttpExchange x, Map<String, String> q) throws Exception {
        String[] point = q.get("point").split(",");
        double[] p = point(point[0], point[1]);
        double[] w = weather(p[0], p[1], Instant.now().getEpochSecond() / 3600);
        // Only a Wind Advisory, with just event and headline, is ever issued; real NWS alert
        // features carry geometry, ids and many more properties and event types.
        String feature = w[3] <= 10 ? "" : String.format(Locale.US, "{\"type\":\"Feature\",\"properties\":"
                + "{\"event\":\"Wind Advisory\",\"headline\":\"Winds near %.0f mph\"}}", w[3] * 2.23694);
        send(x, 200, "application/geo+json", "{\"type\":\"FeatureCollection\",\"features\":[" + feature + "]}");
    }

    /** IEM's scan list: one scan each five minutes from start to end. */
    static void scans(HttpExchange x, Map<String, String> q) throws Exception {
        long start = Instant.parse(q.get("start")).getEpochSecond(), end = Instant.parse(q.get("end")).getEpochSecond();
        StringBuilder list = new StringBuilder();
        for (long t = (start + 299) / 300 * 300; t <= end; t += 300)
            list.append(list.length() == 0 ? "" : ",").append("{\"ts\":\"").append(Instant.ofEpochSecond(t)).append("\"}");
        send(x, 200, "application/json", "{\"scans\":[" + list + "]}");
    }

    /** A radar frame of the asked size: rain bands over the Web Mercator box that drift with time. */
    static void radar(HttpExchange x, Map<String, String> q, String size, long time) throws Exception {
        String[] s = size.split(",");
        double[] box = box(q.get("bbox"));
        int w = Integer.parseInt(s[0]), h = Integer.parseInt(s[1]);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        double drift = time / 60_000.0 * 400;
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
            double mx = box[0] + (box[2] - box[0]) * i / w + drift, my = box[3] - (box[3] - box[1]) * j / h;
            double f = Math.sin(mx / 23000) * Math.cos(my / 31000) + 0.5 * Math.sin((mx + my) / 9000);
            if (f > 0.7) image.setRGB(i, j, f > 1.2 ? 0xFFE8C020 : 0xC020B040);
        }
        send(x, 200, "image/png", encode(image, "png"));
    }

    /** The topographic basemap: soft contour bands over the box, as a JPEG of the asked size. */
    static void basemap(HttpExchange x, Map<String, String> q) throws Exception {
        String[] s = q.get("size").split(",");
        double[] box = box(q.get("bbox"));
        int w = Integer.parseInt(s[0]), h = Integer.parseInt(s[1]);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
            double mx = box[0] + (box[2] - box[0]) * i / w, my = box[3] - (box[3] - box[1]) * j / h;
            int v = (int) (20 * Math.sin(mx / 20000) * Math.cos(my / 25000));
            image.setRGB(i, j, (215 + v) << 16 | (222 + v) << 8 | 200 + v / 2);
        }
        send(x, 200, "image/jpeg", encode(image, "jpg"));
    }

    static double[] box(String bbox) {
        String[] b = bbox.split(",");
        double[] d = new double[4];
        for (int i = 0; i < 4; i++) d[i] = Double.parseDouble(b[i]);
        return d;
    }

    static byte[] encode(BufferedImage image, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}

/*
 * Builds the radar widget picture: load checks the course location, asks WidgetNet for a radar
 * layer listing, downloads the newest frame as a W x H PNG, and paints it partly transparent over
 * a recoloured topographic basemap or a plain grid, then adds range rings and the course. The
 * basemap and the frame are requested for the same Web Mercator box from bounds, so their pixels
 * line up. Scan age is checked before and after each slow step, and a scan older than MAX_AGE or
 * dated in the future fails the whole load.
 */
package com.welnevik.pilot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

// Composes the radar widget into a rendered bitmap: basemap, radar frame and guides.
final class RadarImage {
    /**
     * At 5 px per mile the 720-pixel width spans 144 miles; CX and CY are half of W and H, used
     * both as half-extents in bounds and as the ring centre.
     */
    static final int W = 720, H = 320, PX_PER_MILE = 5;
    static final int CX = W / 2, CY = H / 2;
    /**
     * Thirty minutes in milliseconds.
     */
    private static final long MAX_AGE = 1_800_000;
    private static final String TOPO =
            "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/export?bbox=";

    /**
     * The finished bitmap (for fetchScan results, the raw frame), the scan time in epoch
     * milliseconds, and the provider name.
     */
    final Bitmap bitmap;
    final long time;
    final String provider;

    private RadarImage(Bitmap bitmap, long time, String provider) {
        this.bitmap = bitmap;
        this.time = time;
        this.provider = provider;
    }

    // Build a Web Mercator bbox of W x H pixels at PX_PER_MILE, centred on the
    // given latitude and longitude.
    private static String bounds(double lat, double lon) {
        // Earth radius in metres used by spherical Web Mercator, matching the 3857 reference
        // requested from the basemap.
        final double R = 6378137d;
        double latRad   = Math.toRadians(lat);
        double centreX  = R * Math.toRadians(lon);
        double centreY  = R * Math.log(Math.tan(Math.PI / 4 + latRad / 2));
        // Mercator stretches distance by 1/cos(lat), so projected units per pixel grow with
        // latitude: about 321.9 at the equator and 643.7 at 60 degrees, where cos is 0.5.
        double metersPerUnit = 1609.344 / (Math.cos(latRad) * PX_PER_MILE);
        // Half-extents in projected units; at the equator lx is about 321.9 * 360, or roughly
        // 115,873.
        double lx  = metersPerUnit * CX;
        double ly  = metersPerUnit * CY;
        // Rounding keeps the box string free of decimals, ordered minX,minY,maxX,maxY.
        long minX = Math.round(centreX - lx), maxX = Math.round(centreX + lx);
        long minY = Math.round(centreY - ly), maxY = Math.round(centreY + ly);
        return minX + "," + minY + "," + maxX + "," + maxY;
    }

    private static void requireRecent(long time) throws IOException {
        // A negative age means a timestamp ahead of the device clock and is rejected like a stale
        // one.
        long age = System.currentTimeMillis() - time;
        if (age < 0 || age > MAX_AGE)
            throw new IOException("No recent radar scan.");
    }

    static RadarImage load(Context context, int id, JSONObject course) throws Exception {
        double lat = course.getDouble("lat"), lon = course.getDouble("lon");
        // Written as a negated range so NaN, which fails every comparison, is also rejected.
        if (!(lat >= 17 && lat <= 72 && lon >= -180 && lon <= 180))
            throw new IOException("Invalid radar location.");

        // args is mutated for the backup request, which adds backup=1 to it.
        JSONObject args = new JSONObject().put("lat", lat).put("lon", lon);
        String bbox = bounds(lat, lon);
        JSONObject first = WidgetNet.json("radar", args);
        RadarImage wx;
        try {
            wx = fetchScan(first, bbox);
        } catch (Exception err) {
            // Only a NOAA CONUS source has a backup to fall back on.
            if (!"NOAA".equals(first.optString("provider"))
                    || !"conus".equals(first.optString("region"))) throw err;
            // Any failure of the backup listing or frame propagates to the caller.
            wx = fetchScan(WidgetNet.json("radar",
                    args.put("backup", 1)), bbox);
        }
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // DENSITY_NONE stops the bitmap from being rescaled for screen density when drawn.
        b.setDensity(Bitmap.DENSITY_NONE);
        Canvas c = new Canvas(b);
        // terrain returns null on any failure, in which case the grid is drawn instead.
        Bitmap base = terrain(context, bbox);
        if (base == null) {
            grid(c);
        } else {
            // tone writes every pixel of b, so it fully covers the canvas; base is no longer
            // needed after that.
            tone(base, b);
            base.recycle();
        }
        Paint p = new Paint();
        // 219 of 255, about 86 percent opacity, lets the basemap show faintly through the radar.
        p.setAlpha(219);
        c.drawBitmap(wx.bitmap, 0, 0, p);
        wx.bitmap.recycle();
        guides(c, context, id, course);
        // Checked again because the basemap download and drawing can take seconds after the frame
        // was checked.
        requireRecent(wx.time);
        return new RadarImage(b, wx.time, wx.provider);
    }

    private static RadarImage fetchScan(
            JSONObject layer, String bbox) throws Exception {
        String provider = layer.getString("provider");
        String region = layer.getString("region");
        // Allowed: NOAA with any region, or IEM only with region conus; IEM with any other region
        // is rejected.
        if (!"NOAA".equals(provider)
                && (!"IEM".equals(provider)
                    || !"conus".equals(region)))
            throw new IOException("Invalid radar source.");
        JSONArray frames = layer.getJSONArray("frames");
        if (frames.length() == 0) throw new IOException("No radar scans listed.");
        // The last listed stamp is taken as the frame to show.
        String stamp = frames.getString(frames.length() - 1);
        // Instant.parse needs an ISO-8601 instant and throws on any other text.
        long time = Instant.parse(stamp).toEpochMilli();
        // Checking before the download avoids fetching a frame already too old; the later check
        // covers time spent downloading.
        requireRecent(time);
        byte[] wx = WidgetNet.bytes("radar-frame",
                new JSONObject().put("provider", provider)
                .put("region", region).put("stamp", stamp)
                .put("bbox", bbox).put("w", W).put("h", H));
        requireRecent(time);
        return new RadarImage(decode(wx, "image/png"), time, provider);
    }

    // Decode only after proving the bounded payload is the selected complete
    // fixed-size JPEG or PNG. Corrupt input is rejected before bitmap allocation.
    private static Bitmap decode(byte[] b, String mime) throws IOException {
        // Forty bytes is enough for the end-marker checks, which read as far back as eight bytes
        // from the end.
        if (b == null || b.length < 40 || b.length > 7 * 1024 * 1024)
            throw new IOException("Invalid map data.");
        int e = b.length;
        // PNG must end with the IEND chunk, JPEG with the EOI marker.
        boolean end = "image/png".equals(mime)
                ? b[e - 8] == 'I' && b[e - 7] == 'E'
                    && b[e - 6] == 'N' && b[e - 5] == 'D'
                : (b[e - 2] & 0xff) == 0xFF && (b[e - 1] & 0xff) == 0xD9;
        if (!end) throw new IOException("Incomplete map image.");
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the header to get size and type, without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, 0, b.length, o);
        // If the header is unreadable outMimeType stays null, so the equals test fails and the
        // data is rejected.
        if (o.outWidth != W || o.outHeight != H
                || !mime.equals(o.outMimeType))
            throw new IOException("Invalid map dimensions or format.");
        o.inJustDecodeBounds = false;
        // Without this the decoder could scale the image and it would no longer be W x H.
        o.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, o);
        if (bitmap == null) throw new IOException("Unreadable map image.");
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        return bitmap;
    }

    private static byte[] readMap(InputStream i) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = i.read(buffer)) != -1) {
            // The limit is checked before each write, so reading stops as soon as the total would
            // pass 1,048,576 bytes.
            if (b.size() + count > 1024 * 1024)
                throw new IOException("Oversized basemap.");
            b.write(buffer, 0, count);
        }
        return b.toByteArray();
    }

    // Cache only a complete in-bounds JPEG by standard v3 UUID. Expired or
    // corrupt entries are ignored, and fetch/decode failure uses the grid.
    private static Bitmap terrain(Context context, String extent) {
        File directory = context.getCacheDir();
        // The same box string always hashes to the same name, so each location has one cache file.
        String hash = UUID.nameUUIDFromBytes(
                extent.getBytes(StandardCharsets.US_ASCII)).toString();
        File file = new File(directory, "topo-" + hash + ".jpg");
        // 604,800,000 ms; a cached file changed within the last week is reused.
        long week = 7L * 86_400_000L;
        if (file.isFile()
                && System.currentTimeMillis() - file.lastModified()
                    < week) {
            // A failed cache read falls through to a fresh download.
            try (InputStream i = new FileInputStream(file)) {
                return decode(readMap(i), "image/jpeg");
            } catch (IOException ignored) { }
        }
        HttpsURLConnection c = null;
        try {
            URL u = new URL(TOPO + extent
                    + "&bboxSR=3857&imageSR=3857&size=" + W + "," + H
                    + "&format=jpg&f=image");
            c = (HttpsURLConnection) u.openConnection();
            // Redirects are not followed, so a redirect status is not 200 and yields null.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(2500);
            c.setReadTimeout(3200);
            c.setRequestProperty("Accept", "image/jpeg");
            if (c.getResponseCode() != 200) return null;
            byte[] image;
            try (InputStream i = c.getInputStream()) {
                image = readMap(i);
            }
            // Decoding before caching means only images that passed decode are written to the
            // cache.
            Bitmap bitmap = decode(image, "image/jpeg");
            // A failed cache write still returns the decoded map.
            try {
                // Writing to a temporary file in the same directory and renaming keeps a partial
                // write from appearing under the cache name.
                File temporary = File.createTempFile("topo-", ".tmp", directory);
                try {
                    try (FileOutputStream o = new FileOutputStream(temporary)) {
                        o.write(image);
                    }
                    if (!temporary.renameTo(file))
                        throw new IOException("Map cache unavailable.");
                } finally {
                    // Removes the temporary file when writing or renaming failed.
                    if (temporary.exists()) temporary.delete();
                }
            } catch (IOException ignored) { }
            return bitmap;
        } catch (IOException | SecurityException err) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // Recolours the topographic basemap into a dark, muted tone.
    private static void tone(Bitmap src, Bitmap dst) {
        // One reusable row buffer keeps memory at W ints instead of the whole image.
        int[] row = new int[W];
        for (int y = 0; y < H; y++) {
            src.getPixels(row, 0, W, 0, y, W, 1);
            for (int x = 0; x < W; x++) {
                int p = row[x];
                int red = Color.red(p);
                int gr = Color.green(p);
                int bl = Color.blue(p);
                // g measures how far blue exceeds red beyond 12, capped at 56; l inverts
                // brightness so light map areas come out dark. Example: (100,150,200) gives g 56,
                // l 78, and output (80,95,108); white gives g 0, l 0 and output (26,44,61).
                // Channels stay between 12 and 249.
                int g = Math.min(56, Math.max(0,
                        bl - red - 12));
                int l = Math.max(0, 246
                        - (red * 3 + gr * 6 + bl) / 10 - g / 2);
                row[x] = Color.rgb(
                        26 + l * 7 / 8 - g / 4,
                        44 + l * 5 / 6 - g / 4,
                        61 + l * 3 / 4 - g / 5);
            }
            dst.setPixels(row, 0, W, 0, y, W, 1);
        }
    }

    // Fallback basemap: a plain dark grid when no topographic map is available.
    private static void grid(Canvas c) {
        c.drawColor(0xFF122234);
        Paint g = new Paint();
        g.setColor(0x204B8BAB);
        // Lines every 40 px: 18 vertical and 8 horizontal, in faint translucent blue.
        for (int x = 0; x < W; x += 40)
            c.drawLine(x, 0, x, H, g);
        for (int y = 0; y < H; y += 40)
            c.drawLine(0, y, W, y, g);
    }

    // Range rings (10 and 25 mi) with labels, then the course or a centre marker.
    private static void guides(Canvas c, Context context, int id, JSONObject course) {
        // visibleAspect * CY is used as the visible half-width in pixels when placing ring labels.
        float visibleAspect = WidgetCourse.cropAspect(context, id);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); p.setTextSize(15f);
        for (int ring : new int[] {10, 25}) {
            float r = ring * PX_PER_MILE;
            // Each ring is stroked twice, a wide dark translucent line under a thin light one, so
            // it stays visible over both light and dark pixels.
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.6f); p.setColor(0x55030E1A);
            c.drawCircle(CX, CY, r, p);
            p.setStrokeWidth(1.3f); p.setColor(0x9DDDEBF7);
            c.drawCircle(CX, CY, r, p);
            p.setStyle(Paint.Style.FILL);
            // Label east of centre when the cropped width leaves room, otherwise 58 degrees up.
            float ang = visibleAspect * CY >= r + 27 ? 0f : (float) Math.toRadians(58);
            float lx = CX + r * (float) Math.cos(ang);
            float ly = CY - r * (float) Math.sin(ang);
            p.setColor(0xD1101F31);
            // A 46 x 22 rounded plate centred on the label point; the baseline at ly + 5 roughly
            // centres the 15 px text.
            c.drawRoundRect(lx - 23, ly - 11, lx + 23, ly + 11, 6f, 6f, p);
            p.setColor(0xFFE8F4FF);
            c.drawText(ring + " mi", lx, ly + 5f, p);
        }
        // Without a drawable course, mark the centre.
        if (WidgetCourse.draw(context, visibleAspect, course, c, PX_PER_MILE)) return;
        // Three stacked circles: dark halo, white ring, then blue dot.
        p.setColor(0xAA071324); c.drawCircle(CX, CY, 12f, p);
        p.setColor(0xFFFFFFFF); c.drawCircle(CX, CY, 8f, p);
        p.setColor(0xFF138DFF); c.drawCircle(CX, CY, 5.5f, p);
    }
}

/*
 * Runs a bundled web interface inside a WebView on a fixed HTTPS asset origin, and LocalClient
 * answers the page's requests itself. It serves asset files by name, proxies GET requests through
 * /upstream to an exact list of weather hosts, and lets only two public tile hosts load straight
 * from the network. Geolocation prompts from the local origin are passed to Android runtime
 * permissions through the permission and requestingOrigin fields, which hold at most one pending
 * callback. Widget taps arrive through onCreate or onNewIntent, and openWidget turns the widget's
 * stored config into query parameters and a view fragment.
 */
package com.welnevik.pilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Hosts the mobile UI in a WebView. Only two local origins are exposed:
 * the fixed HTTPS asset origin and its single /upstream proxy.
 */
public final class WelneVikActivity extends Activity {
    /**
     * local() accepts this host only over https, with no explicit port and no user info.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String BASE = "https://" + HOST;
    /** The User-Agent of every request to the weather hosts, the widgets' too. */
    static final String AGENT = "CheckeredSky/1.5 (Android; https://weather-pilot.example/)";
    /**
     * Allow list for remote(). Hosts are compared exactly, so a subdomain or any other host gets
     * 403.
     */
    private static final Set<String> WEATHER = new HashSet<>(Arrays.asList(
            "nowcoast.noaa.gov", "www.ncei.noaa.gov", "mesonet.agron.iastate.edu",
            "aviationweather.gov", "api.weather.gov", "api.met.no",
            "mapservices.weather.noaa.gov"
    ));

    private WebView webView;
    /**
     * Pending geolocation callback and its origin, set only while the request with code 42 is
     * outstanding. answerLocation clears them.
     */
    private GeolocationPermissions.Callback permission;
    private String requestingOrigin;

    private final class LocalClient extends WebViewClient {
        /**
         * Serves every request from the local origin and refuses everything else with an empty
         * status response, except map tiles. Returning null lets the WebView fetch a tile itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Non-GET requests get 405 before any origin check, so a POST can never reach
            // /upstream.
            if (!"GET".equals(req.getMethod())) return empty(405);
            if (!local(u)) {
                // Public map tiles are the only non-local subresources loaded directly.
                if (!req.isForMainFrame() && "https".equals(u.getScheme())
                        && ("tile.openstreetmap.org".equals(u.getHost())
                        || "basemap.nationalmap.gov".equals(u.getHost()))) {
                    return null;
                }
                // Main-frame navigations to the tile hosts also land here with 403.
                return empty(403);
            }
            String p = u.getPath();
            if (p == null) return empty(400);
            try {
                if ("/upstream".equals(p)) {
                    // /upstream serves only subresources such as fetch or img; opening it as the
                    // page gets 403.
                    if (req.isForMainFrame()) return empty(403);
                    return remote(u.getQueryParameter("url"), u.getQueryParameter("since"));
                }
                if ("/".equals(p)) p = "/index.html";
                // Allows a single path segment of letters, digits, dot, underscore or hyphen.
                // "/app.js" passes and "/img/a.png" gets 404.
                if (!p.matches("/[a-zA-Z0-9._-]+")) return empty(404);
                return response(200, mime(p), getAssets().open(p.substring(1)));
            } catch (Exception e) {
                return empty(502);
            }
        }

        /**
         * Returning true cancels the navigation; false keeps it in the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri url = req.getUrl();
            if (local(url) && "/add-widget".equals(url.getPath())) {
                // The widget dialog opens only for a user-tapped top-level link, but the
                // navigation is cancelled either way.
                if (req.isForMainFrame() && req.hasGesture()) showWidgetPicker();
                return true;
            }
            // A location chosen in the page becomes the config of the widget that opened it.
            if (local(url) && url.getQueryParameter("lat") != null)
                WidgetStore.choose(WelneVikActivity.this,
                        getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), url);
            // Only "/" and "/index.html" may load as pages; other local paths are cancelled.
            if (local(url)) return !"/".equals(url.getPath()) && !"/index.html".equals(url.getPath());
            // A user-tapped external https link goes to a browser. Any other external navigation
            // is dropped without notice.
            if (req.isForMainFrame() && req.hasGesture() && "https".equals(url.getScheme())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (Exception e) {
                    Toast.makeText(WelneVikActivity.this, "No browser is available.", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
    }

    private static boolean local(Uri u) {
        return "https".equals(u.getScheme()) && HOST.equals(u.getHost())
                && u.getPort() == -1 && u.getUserInfo() == null;
    }

    /**
     * Status response with a zero-byte body.
     */
    private static WebResourceResponse empty(int code) {
        return response(code, "text/plain", new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Each response carries no-store, nosniff and a CSP limiting scripts and connections to this
     * origin, and images to self, data, blob and the two tile hosts.
     */
    private static WebResourceResponse response(int code, String type, InputStream in) {
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-store");
        h.put("X-Content-Type-Options", "nosniff");
        h.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; connect-src 'self'; img-src 'self' data: blob: https://tile.openstreetmap.org https://basemap.nationalmap.gov; font-src 'self'; base-uri 'none'; frame-ancestors 'none'; form-action 'none'");
        // The reason phrase tells apart only 200 and 204; 403, 404 and the rest all read
        // "Unavailable".
        String reason = code == 200 ? "OK" : code == 204 ? "No Content" : "Unavailable";
        // A charset is given only for text/ types.
        return new WebResourceResponse(type, type.startsWith("text/") ? "UTF-8" : null, code, reason, h, in);
    }

    /**
     * Chooses by suffix; anything else, e.g. ".jpg", is sent as text/plain.
     */
    private static String mime(String p) {
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".ttf")) return "font/ttf";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".svg")) return "image/svg+xml";
        return "text/plain";
    }

    /**
     * Fetches the URL and buffers the whole body in memory before returning it, capped at
     * 20,000,000 bytes.
     */
    private WebResourceResponse remote(String raw, String since) throws IOException {
        // Null or longer than 16384 characters gives 400. A malformed URL throws here and becomes
        // 502 in the caller.
        if (raw == null || raw.length() > 16384) return empty(400);
        URL u = new URL(raw);
        if (!"https".equals(u.getProtocol()) || !WEATHER.contains(u.getHost())
                || u.getUserInfo() != null || u.getPort() != -1) return empty(403);
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setConnectTimeout(9500); c.setReadTimeout(12000); c.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply becomes 502 and a redirect target is never
        // fetched.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", AGENT);
        // Only api.met.no gets conditional requests and passed-through cache headers.
        boolean isGrid = "api.met.no".equals(u.getHost());
        // since is forwarded only if it has 20 to 40 characters from letters, digits, comma, space
        // and colon, which fits a 29-character HTTP-date.
        if (isGrid && since != null && since.matches("[A-Za-z0-9, :]{20,40}"))
            c.setRequestProperty("If-Modified-Since", since);
        try {
            int code = c.getResponseCode();
            // An upstream 304 reaches the page as 204 with X-Grid-Unchanged.
            if (isGrid && code == HttpURLConnection.HTTP_NOT_MODIFIED)
                return gridHeaders(empty(204), c, true);
            // An upstream 204 passes through as 204; every other non-200 code becomes 502.
            if (code != HttpURLConnection.HTTP_OK) return empty(code == HttpURLConnection.HTTP_NO_CONTENT ? 204 : 502);
            // An unknown length is -1 and passes here; the read loop enforces the cap.
            if (c.getContentLength() > 20_000_000) return empty(413);
            String contentType = c.getContentType();
            // Only PNG is labelled as such; JSON and everything else go out as octet-stream.
            String type = contentType != null && contentType.startsWith("image/png") ? "image/png" : "application/octet-stream";
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) != -1) {
                    // Checked before writing, so a body of exactly 20,000,000 bytes passes and one
                    // of 20,000,001 gets 413.
                    if (out.size() + n > 20_000_000) return empty(413);
                    out.write(b, 0, n);
                }
                WebResourceResponse ok = response(200, type, new ByteArrayInputStream(out.toByteArray()));
                return isGrid ? gridHeaders(ok, c, false) : ok;
            }
        } finally {
            // Runs on every exit, including the early 413 inside the read loop.
            c.disconnect();
        }
    }

    /**
     * Copies the response's headers and adds upstream Expires and Last-Modified when present. The
     * page can send Last-Modified back as since for the next If-Modified-Since.
     */
    private static WebResourceResponse gridHeaders(WebResourceResponse response, HttpsURLConnection connection, boolean unchanged) {
        Map<String, String> headers = new HashMap<>(response.getResponseHeaders());
        for (String name : new String[] { "Expires", "Last-Modified" }) {
            String value = connection.getHeaderField(name);
            if (value != null) headers.put(name, value);
        }
        if (unchanged) headers.put("X-Grid-Unchanged", "1");
        response.setResponseHeaders(headers);
        return response;
    }

    /**
     * Either coarse or fine location is enough.
     */
    private boolean permitted() {
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void answerLocation(boolean allowed) {
        // retain is false, so the WebView asks again next time. The null check makes repeated
        // calls do nothing.
        if (permission != null) { permission.invoke(requestingOrigin, allowed, false); permission = null; }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(code, permissions, result);
        // 42 is the code used in the chrome client. The answer comes from the current grant state,
        // not from the result array.
        if (code == 42) answerLocation(permitted());
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(244, 247, 251));
        // From API 35, the root is padded by the bar, cutout and keyboard insets so the page is
        // not drawn under them. Light bar icons suit the light background.
        if (Build.VERSION.SDK_INT >= 35) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setGeolocationEnabled(true);
        s.setUserAgentString(s.getUserAgentString() + " CheckeredSky/1.5 (com.welnevik.pilot)");
        // Cookies are refused across the whole process.
        CookieManager.getInstance().setAcceptCookie(false);
        webView.setWebViewClient(new LocalClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Uri u = Uri.parse(origin);
                // Origins other than the local one are always denied.
                if (!local(u)) { callback.invoke(origin, false, false); return; }
                if (permitted()) { callback.invoke(origin, true, false); return; }
                // An earlier pending callback is denied before it is replaced, keeping only one at
                // a time.
                answerLocation(false);
                permission = callback; requestingOrigin = origin;
                requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION }, 42);
            }
            @Override public void onGeolocationPermissionsHidePrompt() { answerLocation(false); }
        });
        // Must come after the WebView exists, because openWidget loads into it.
        openWidget(getIntent());
    }

    /** Opens the system's confirmation sheet; the user chooses the home-screen slot. */
    private void showWidgetPicker() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // When the launcher cannot pin widgets, the dialog only explains how to add one by hand.
        if (!manager.isRequestPinAppWidgetSupported()) {
            new AlertDialog.Builder(this).setTitle("Add a widget")
                    .setMessage("Long-press a blank area on the home screen, tap Widgets and choose Checkered Sky.")
                    .setPositiveButton("Got it", null).show();
            return;
        }
        // widgets and names share indices, so which picks both the label and the provider class.
        final Class<?>[] widgets = { WeatherWidget.class, RaceWidget.class, RadarWidget.class };
        String[] names = { "Weather   ·   2 × 2", "Race day   ·   4 × 3", "Radar   ·   4 × 2" };
        new AlertDialog.Builder(this).setTitle("Add to home screen")
                .setItems(names, (dialog, which) -> {
                    boolean sent = false;
                    try {
                        sent = manager.requestPinAppWidget(new ComponentName(this, widgets[which]), null, null);
                    } catch (IllegalStateException | SecurityException ignored) {}
                    Toast.makeText(this, sent ? "Tap the widget to choose its location."
                            : "Long-press a blank area on the home screen, tap Widgets and choose Checkered Sky.",
                            Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Opens the view configured for a tapped widget, or the start page. */
    private void openWidget(Intent intent) {
        // -1 when the intent has no widget id. The config is read only when WidgetStore.kind finds
        // that id.
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        JSONObject config = WidgetStore.kind(this, id) == null ? null : WidgetStore.config(this, id);
        if (config == null) {
            // The start page loads only if nothing is loaded yet, so a plain relaunch through
            // onNewIntent keeps the current page.
            if (webView.getUrl() == null) webView.loadUrl(BASE + "/");
            return;
        }
        String action = intent.getAction();
        // RADAR and FORECAST choose their fragment; any other action shows "now".
        String view = "com.welnevik.pilot.RADAR".equals(action) ? "radar"
                : "com.welnevik.pilot.FORECAST".equals(action) ? "forecast" : "now";
        Uri.Builder url = Uri.parse(BASE + "/").buildUpon().appendQueryParameter("widget", "1");
        for (String key : WidgetStore.KEYS)
            if (config.has(key)) url.appendQueryParameter(key, config.optString(key, ""));
        webView.loadUrl(url.fragment(view).build().toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest widget tap.
        setIntent(intent);
        openWidget(intent);
    }

    @Override
    public void onBackPressed() {
        // The script first closes an open dialog or collapses an expanded radar and reports
        // "true". Only otherwise does back go through WebView history or finish.
        webView.evaluateJavascript("(function(){const el=document.querySelector('dialog[open]');if(el){el.close();return true}const full=document.querySelector('.scope.isfull .rd-expand');if(full){full.click();return true}return false})()", value -> {
            if ("true".equals(value)) return;
            // webView may already be null if the activity was destroyed before the callback ran.
            if (webView != null) {
                if (webView.canGoBack()) webView.goBack();
                else finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onPause() {
        // The WebView pauses before the activity.
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A pending location prompt is denied so its callback is not left waiting.
        answerLocation(false);
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}

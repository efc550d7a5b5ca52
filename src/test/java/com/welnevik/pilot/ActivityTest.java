package com.welnevik.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    private static final String BASE = "https://appassets.androidplatform.net";
    private ActivityController<WelneVikActivity> c;
    private WebView view;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        StandInHost.ensure();
        c = Robolectric.buildActivity(WelneVikActivity.class).setup();
        view = StartApp.find(c.get().getWindow().getDecorView());
        client = StartApp.client(c);
    }

    /**
     * Calls the client's interception directly, as the WebView would; a null answer means the
     * client leaves the request to the WebView.
     */
    private WebResourceResponse get(String url, String method, boolean mainFrame) {
        return client.shouldInterceptRequest(view, StandInHost.request(url, method, mainFrame));
    }

    @Test
    public void servesAssetsAndProxiesOnlyWeatherHosts() throws Exception {
        assertEquals(BASE + "/", shadowOf(view).getLastLoadedUrl());
        assertTrue(StartApp.body(get(BASE + "/", "GET", true)).contains("app.js"));
        // A host outside the weather list gets null, so it is neither served nor proxied.
        assertNull(get("https://tile.openstreetmap.org/3/2/2.png", "GET", false));
        WebResourceResponse js = get(BASE + "/app.js", "GET", false);
        assertEquals("text/javascript", js.getMimeType());
        assertTrue(js.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        assertEquals(404, get(BASE + "/img/a.png", "GET", false).getStatusCode());
        assertEquals(405, get(BASE + "/upstream", "POST", false).getStatusCode());
        String met = URLEncoder.encode("https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=41.9&lon=-87.6", "UTF-8");
        // Expected 403 both for a top-level load of /upstream, even to an allowed host, and for a
        // foreign host fetched as a subresource.
        assertEquals(403, get(BASE + "/upstream?url=" + met, "GET", true).getStatusCode());
        assertEquals(403, get(BASE + "/upstream?url=" + URLEncoder.encode("https://example.com/", "UTF-8"), "GET", false).getStatusCode());
        // The Last-Modified of a first fetch, sent back as since, must give 204 with
        // X-Grid-Unchanged set to 1 instead of the body again.
        String since = get(BASE + "/upstream?url=" + met, "GET", false).getResponseHeaders().get("Last-Modified");
        WebResourceResponse unchanged = get(BASE + "/upstream?url=" + met + "&since=" + URLEncoder.encode(since, "UTF-8"), "GET", false);
        assertEquals(204, unchanged.getStatusCode());
        assertEquals("1", unchanged.getResponseHeaders().get("X-Grid-Unchanged"));
    }

    @Test
    public void linksOpenWidgetPickerOrBrowser() {
        assertTrue(client.shouldOverrideUrlLoading(view, StandInHost.request(BASE + "/add-widget", "GET", true)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(client.shouldOverrideUrlLoading(view, StandInHost.request("https://www.weather.gov/", "GET", true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(c.get()).getNextStartedActivity().getAction());
        // A same-origin page URL, even with a query and a fragment, is left for the WebView to
        // load.
        assertFalse(client.shouldOverrideUrlLoading(view, StandInHost.request(BASE + "/?lat=1&lon=2#now", "GET", true)));
    }

    @Test
    public void locationPromptFollowsPermission() {
        // An array because the callbacks are lambdas and cannot assign locals; slot 0 is the app's
        // origin, slot 1 the foreign one.
        boolean[] allowed = new boolean[2];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt(BASE, (o, allow, retain) -> allowed[0] = allow);
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (o, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
    }

    @Test
    public void widgetTapOpensItsLocationInView() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(c.get())).createWidget(RadarWidget.class, R.layout.widget_radar);
        // Zip and reverse are not given, so the expected query holds only the four keys set, in
        // KEYS order after widget=1, and the RADAR action ends it with #radar.
        StartApp.choose(id, "track=lakefront&lat=41.92&lon=-87.68&segment=2");
        c.newIntent(new Intent("com.welnevik.pilot.RADAR").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(BASE + "/?widget=1&track=lakefront&lat=41.92&lon=-87.68&segment=2#radar", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backLeavesOnlyWhenPageHasNothingToClose() {
        // Back evaluates script in the page; a reply of true means the page closed something
        // itself and the activity stays, while false lets it finish.
        c.get().onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(c.get().isFinishing());
        c.get().onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(c.get().isFinishing());
    }
}

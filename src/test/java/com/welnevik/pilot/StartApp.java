/*
 * Runs the whole app end to end under Robolectric with native graphics, so that Canvas drawing in
 * the widgets uses real graphics, and prints what each part shows instead of checking every value.
 * Its static helpers are shared with ActivityTest: find and client reach the activity's WebView
 * and its client, body reads a response, text waits for a widget render, and choose replays the
 * round trip from a widget to the page that stores a widget's config.
 */
package com.welnevik.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app as a user does, against the stand-in hosts, and prints what it shows: the
 * page, an /upstream answer, and the three widgets after their locations were chosen in the page.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Before
    public void standIn() throws Exception {
        StandInHost.ensure();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView it meets, or null.
     */
    static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole stream as UTF-8 and closes it afterwards.
        try (InputStream in = r.getData()) { in.transferTo(out); }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Waits for the widget's render to land and returns the text of view id. */
    static String text(int widget, int id) throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Up to 300 rounds of 100 ms, about 30 s; each round idles the main looper so posted work
        // runs, then looks at the widget's current view.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View root = widgets.getViewFor(widget);
            // A root holding wg_refresh counts as a finished render, since render binds a click on
            // wg_refresh in each of the three layouts; an id missing from it reads as empty text.
            if (root != null && root.findViewById(R.id.wg_refresh) != null) {
                TextView v = root.findViewById(id);
                return v == null ? "" : v.getText().toString();
            }
            Thread.sleep(100);
        }
        // A timeout gives empty text rather than a failure, so each caller decides.
        return "";
    }

    static WebViewClient client(ActivityController<WelneVikActivity> c) {
        return shadowOf(find(c.get().getWindow().getDecorView())).getWebViewClient();
    }

    /** Opens the page from a widget and picks a location in it, as the widget's user does. */
    static void choose(int widget, String query) throws Exception {
        // The new widget's first render asks for a location; a later one must not land behind it.
        for (int i = 0; i < 300 && !text(widget, R.id.wg_message).startsWith("Tap"); i++) Thread.sleep(100);
        // The tap intent carries only the widget id and no action, like a tap on a weather
        // widget's root.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), WelneVikActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        ActivityController<WelneVikActivity> c = Robolectric.buildActivity(WelneVikActivity.class, tap).setup();
        WebView view = find(c.get().getWindow().getDecorView());
        // Replays the navigation the page makes once a location is picked; the query holds the
        // KEYS a widget config is built from.
        client(c).shouldOverrideUrlLoading(view, StandInHost.request("https://appassets.androidplatform.net/?" + query + "#now", "GET", true));
    }

    @Test
    public void start() throws Exception {
        ActivityController<WelneVikActivity> c = Robolectric.buildActivity(WelneVikActivity.class).setup();
        WebView view = find(c.get().getWindow().getDecorView());
        assertEquals("https://appassets.androidplatform.net/", shadowOf(view).getLastLoadedUrl());
        // Fetched through the client, since Robolectric's WebView loads nothing.
        String page = body(client(c).shouldInterceptRequest(view, StandInHost.request("https://appassets.androidplatform.net/", "GET", true)));
        assertTrue(page.contains("<title>Checkered Sky</title>"));
        // Written with four decimals, the form WidgetNet builds with %.4f from lat 41.92 and lon
        // -87.68.
        String met = "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=41.9200&lon=-87.6800";
        WebResourceResponse upstream = client(c).shouldInterceptRequest(view, StandInHost.request(
                "https://appassets.androidplatform.net/upstream?url=" + URLEncoder.encode(met, "UTF-8"), "GET", false));
        String forecast = body(upstream);
        assertEquals(200, upstream.getStatusCode());
        assertTrue(forecast.contains("\"timeseries\""));
        System.out.println("Page: " + shadowOf(view).getLastLoadedUrl() + " serves index.html (" + page.length() + " bytes)");
        System.out.println("/upstream " + met + " -> " + upstream.getStatusCode() + " "
                + upstream.getResponseHeaders().get("Last-Modified") + " " + forecast.substring(0, 160) + "...");

        // Creating a widget through the shadow manager runs the provider's update, which records
        // its kind and renders it with no config, so the line printed next is the "Tap to choose a
        // location." message.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c.get()));
        int weather = widgets.createWidget(WeatherWidget.class, R.layout.widget_weather);
        int race = widgets.createWidget(RaceWidget.class, R.layout.widget_race);
        int radar = widgets.createWidget(RadarWidget.class, R.layout.widget_radar);
        System.out.println("New weather widget: " + text(weather, R.id.wg_message));
        // Each choose waits for that first prompt before storing the location; segment=1 on the
        // race widget shows as Leg 2.
        choose(weather, "lat=41.9200&lon=-87.6800");
        choose(race, "track=mesa&lat=39.8000&lon=-105.0500&segment=1");
        choose(radar, "track=lakefront&lat=41.9200&lon=-87.6800");
        System.out.println("Weather widget: " + text(weather, R.id.wg_name) + " " + text(weather, R.id.wg_temp) + " "
                + text(weather, R.id.wg_summary) + ", wind " + text(weather, R.id.wg_wind) + " " + text(weather, R.id.wg_alert)
                + " (" + text(weather, R.id.wg_source) + ")");
        System.out.println("Race widget: " + text(race, R.id.wg_name) + " " + text(race, R.id.wg_segment) + ": "
                + text(race, R.id.wg_temp) + " " + text(race, R.id.wg_da) + ", " + text(race, R.id.wg_along_label) + " "
                + text(race, R.id.wg_along) + ", " + text(race, R.id.wg_across_label) + " " + text(race, R.id.wg_across)
                + ", " + text(race, R.id.wg_precip_label) + " " + text(race, R.id.wg_precip) + "; " + text(race, R.id.wg_hour0)
                + " " + text(race, R.id.wg_forecast0) + ", " + text(race, R.id.wg_hour1) + " " + text(race, R.id.wg_forecast1));
        // The radar line includes wg_message, so a failed frame fetch shows its reason next to an
        // empty credit.
        System.out.println("Radar widget: " + text(radar, R.id.wg_name) + " " + text(radar, R.id.wg_credit) + " " + text(radar, R.id.wg_message));
    }
}

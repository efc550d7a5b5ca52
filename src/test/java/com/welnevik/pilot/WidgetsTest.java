/*
 * Robolectric tests that place each home-screen widget through the shadow AppWidgetManager, pick a
 * location with StartApp.choose, and compare the shown texts with values worked out here from the
 * same forecast JSON, fetched through WidgetNet.json. The weather and race checks depend on
 * details picking the same forecast step the widget shows, so it reads the step that has begun by
 * now. The last test calls WidgetStore.densityAltitude directly, with no widget.
 */
package com.welnevik.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Native graphics mode gives bitmaps real pixel data, so the radar test can read the width of the
 * decoded picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        StandInHost.ensure();
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The stand-in's forecast step that has begun, as the widget picks it. */
    private static JSONObject details(double lat, double lon) throws Exception {
        JSONArray series = WidgetNet.json("forecast", new JSONObject().put("lat", lat).put("lon", lon))
                .getJSONObject("properties").getJSONArray("timeseries");
        // Walks forward while the next step's time is not after now, landing on the last step
        // already begun; with steps at 10:00, 11:00 and 12:00 and now 11:20 it stops at index 1,
        // and if every step is still ahead it stays at 0.
        int now = 0;
        while (now + 1 < series.length() && !Instant.parse(series.getJSONObject(now + 1).getString("time")).isAfter(Instant.now())) now++;
        return series.getJSONObject(now).getJSONObject("data").getJSONObject("instant").getJSONObject("details");
    }

    @Test
    public void weatherWidgetShowsForecastOfChosenLocation() throws Exception {
        int id = widgets.createWidget(WeatherWidget.class, R.layout.widget_weather);
        assertEquals("Tap to choose a location.", StartApp.text(id, R.id.wg_message));
        StartApp.choose(id, "lat=41.9200&lon=-87.6800");
        assertEquals("41.92, -87.68", StartApp.text(id, R.id.wg_name));
        // Celsius to Fahrenheit, rounded: 20.0 °C gives 68 and the text 68°.
        assertEquals(Math.round(details(41.92, -87.68).getDouble("air_temperature") * 9 / 5 + 32) + "°", StartApp.text(id, R.id.wg_temp));
    }

    @Test
    public void raceWidgetShowsWindAlongReversedLeg() throws Exception {
        int id = widgets.createWidget(RaceWidget.class, R.layout.widget_race);
        StartApp.choose(id, "track=mesa&lat=39.8&lon=-105.05&segment=0&reverse=true");
        JSONObject d = details(39.8, -105.05);
        // Leg 1 of the mesa course runs north-east; reversed, the rider heads south-west.
        double heading = (Math.toDegrees(Math.atan2(0.15 * Math.cos(Math.toRadians(39.7)), 0.1)) + 180) % 360;
        // Wind speed in m/s times 2.23694 gives mph, and the cosine of the gap between where the
        // wind comes from and the heading keeps only the part along the leg; with a heading near
        // 229°, 5 m/s from 229° gives +11.2 (head-on) and from 49° gives −11.2.
        double along = d.getDouble("wind_speed") * 2.23694 * Math.cos(Math.toRadians(d.getDouble("wind_from_direction") - heading));
        assertEquals("Leg 1 reversed", StartApp.text(id, R.id.wg_segment));
        // Zero along-wind counts as a headwind.
        assertEquals(along >= 0 ? "Headwind" : "Tailwind", StartApp.text(id, R.id.wg_along_label));
        assertEquals(Math.round(Math.abs(along)) + " mph", StartApp.text(id, R.id.wg_along));
        assertTrue(StartApp.text(id, R.id.wg_da).matches("DA [\\d,]+ ft"));
    }

    @Test
    public void radarWidgetShowsRadarPicture() throws Exception {
        int id = widgets.createWidget(RadarWidget.class, R.layout.widget_radar);
        StartApp.choose(id, "track=lakefront&lat=41.92&lon=-87.68");
        assertTrue(StartApp.text(id, R.id.wg_credit).startsWith("NOAA radar · "));
        ImageView radar = widgets.getViewFor(id).findViewById(R.id.wg_radar);
        assertEquals(720, ((BitmapDrawable) radar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void refusedRequestShowsAsMessage() throws Exception {
        int id = widgets.createWidget(WeatherWidget.class, R.layout.widget_weather);
        StartApp.choose(id, "lat=141&lon=-87.68");
        assertEquals("api.met.no refused the request (HTTP 400).", StartApp.text(id, R.id.wg_message));
    }

    @Test
    public void densityAltitudeRisesWithHeatHeightAndDamp() {
        // 15 °C at 1013.25 hPa, dry and at height 0 is the standard sea-level atmosphere, so the
        // result must lie within 30 ft of zero.
        assertEquals(0, WidgetStore.densityAltitude(15, 1013.25, 0, 0), 30);
        assertTrue(WidgetStore.densityAltitude(30, 1013.25, 0, 0) > 1500);
        assertTrue(WidgetStore.densityAltitude(15, 1013.25, 0, 1600) > 5000);
        assertTrue(WidgetStore.densityAltitude(30, 1013.25, 90, 0) > WidgetStore.densityAltitude(30, 1013.25, 0, 0));
    }
}

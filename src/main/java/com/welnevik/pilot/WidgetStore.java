/*
 * Keeps each home-screen widget's kind (its provider class) and config (the location the page
 * chose for it: track, lat, lon, zip, segment, reverse) in private preferences, and renders a
 * widget off the main thread into its layout. A tap on a widget opens WelneVikActivity for it, a
 * tap on its refresh control sends its provider an update, and a widget with no config asks to be
 * tapped, so that the page opens and the location chosen there comes back through choose.
 */
package com.welnevik.pilot;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetStore {
    private static final Class<?>[] KINDS = { WeatherWidget.class, RaceWidget.class, RadarWidget.class };
    /** The config keys, in the order openWidget sends them to the page. */
    static final String[] KEYS = { "track", "lat", "lon", "zip", "segment", "reverse" };
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    /** One worker, so renders of the same widget finish in the order they were asked for. */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    static void put(Context context, int id, Class<?> kind) {
        prefs(context).edit().putString("kind." + id, kind.getName()).apply();
    }

    static void remove(Context context, int id) {
        prefs(context).edit().remove("kind." + id).remove("config." + id).apply();
    }

    /** The provider class recorded for the widget, or null for an unknown id. */
    static Class<?> kind(Context context, int id) {
        String name = prefs(context).getString("kind." + id, null);
        for (Class<?> kind : KINDS) if (kind.getName().equals(name)) return kind;
        return null;
    }

    /** The widget's config, or null while its user has chosen no location. */
    static JSONObject config(Context context, int id) {
        String config = prefs(context).getString("config." + id, null);
        try {
            return config == null ? null : new JSONObject(config);
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps the location of a page URL as the config of a known widget, and renders it. */
    static void choose(Context context, int id, Uri url) {
        if (kind(context, id) == null) return;
        JSONObject config = new JSONObject();
        try {
            for (String key : KEYS)
                if (url.getQueryParameter(key) != null) config.put(key, url.getQueryParameter(key));
        } catch (Exception e) {
            return;
        }
        prefs(context).edit().putString("config." + id, config.toString()).apply();
        refresh(context, id, true);
    }

    /** Renders the widget in the background; wait first shows widget_wait in its place. */
    static void refresh(Context context, int id, boolean wait) {
        Context app = context.getApplicationContext();
        Class<?> kind = kind(app, id);
        if (kind == null) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (wait) manager.updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.widget_wait));
        WORK.execute(() -> manager.updateAppWidget(id, render(app, id, kind)));
    }

    private static RemoteViews render(Context context, int id, Class<?> kind) {
        boolean radar = kind == RadarWidget.class, race = kind == RaceWidget.class;
        RemoteViews v = new RemoteViews(context.getPackageName(),
                radar ? R.layout.widget_radar : race ? R.layout.widget_race : R.layout.widget_weather);
        v.setOnClickPendingIntent(R.id.wg_root, open(context, id, radar ? "com.welnevik.pilot.RADAR" : null, 0));
        if (race) v.setOnClickPendingIntent(R.id.wg_hours, open(context, id, "com.welnevik.pilot.FORECAST", 1));
        Intent update = new Intent(context, kind).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
        v.setOnClickPendingIntent(R.id.wg_refresh, PendingIntent.getBroadcast(context, id, update, FLAGS));
        JSONObject config = config(context, id);
        try {
            if (config == null) throw new IOException("Tap to choose a location.");
            v.setTextViewText(R.id.wg_name, name(context, config));
            if (radar) {
                RadarImage image = RadarImage.load(context, id, config);
                v.setImageViewBitmap(R.id.wg_radar, image.bitmap);
                v.setTextViewText(R.id.wg_credit, image.provider + " radar · " + clock(image.time));
            } else {
                weather(context, config, v, race);
            }
        } catch (Exception e) {
            v.setTextViewText(R.id.wg_message, e.getMessage() == null ? "Weather unavailable." : e.getMessage());
        }
        return v;
    }

    private static PendingIntent open(Context context, int id, String action, int slot) {
        Intent intent = new Intent(context, WelneVikActivity.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, id * 2 + slot, intent, FLAGS);
    }

    /** The course's name, else the ZIP code, else the coordinates. */
    private static String name(Context context, JSONObject config) {
        String track = WidgetCourse.name(context, config);
        if (track != null) return track;
        if (!config.optString("zip").isEmpty()) return config.optString("zip");
        return String.format(Locale.US, "%.2f, %.2f", config.optDouble("lat"), config.optDouble("lon"));
    }

    private static String clock(long time) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
    }

    /** Binds the MET Norway forecast: the hour now, and for the race widget the next four. */
    private static void weather(Context context, JSONObject config, RemoteViews v, boolean race) throws Exception {
        JSONObject forecast = WidgetNet.json("forecast", config);
        JSONArray series = forecast.getJSONObject("properties").getJSONArray("timeseries");
        // The newest step that has begun; the first one if none has.
        int now = 0;
        while (now + 1 < series.length() && Instant.parse(series.getJSONObject(now + 1)
                .getString("time")).toEpochMilli() <= System.currentTimeMillis()) now++;
        JSONObject data = series.getJSONObject(now).getJSONObject("data");
        JSONObject d = data.getJSONObject("instant").getJSONObject("details");
        JSONObject hour = data.getJSONObject("next_1_hours");
        String symbol = hour.getJSONObject("summary").getString("symbol_code");
        double wind = d.getDouble("wind_speed") * 2.23694, from = d.getDouble("wind_from_direction");
        v.setTextViewText(R.id.wg_temp, fahrenheit(d.getDouble("air_temperature")));
        v.setTextViewText(R.id.wg_wind, COMPASS[(int) Math.round(from / 45) % 8] + " " + Math.round(wind) + " mph");
        v.setTextViewText(R.id.wg_source, "MET Norway · " + clock(Instant.parse(forecast
                .getJSONObject("properties").getJSONObject("meta").getString("updated_at")).toEpochMilli()));
        if (!race) {
            v.setImageViewResource(R.id.wg_icon, icon(symbol));
            v.setTextViewText(R.id.wg_summary, summary(symbol));
            v.setInt(R.id.wg_root, "setBackgroundResource", symbol.endsWith("_night") ? R.drawable.wg_night : R.drawable.wg_day);
            // Alerts cover the US only, so a refused alert request leaves the line empty.
            try {
                JSONArray alerts = WidgetNet.json("alerts", config).getJSONArray("features");
                if (alerts.length() > 0) v.setTextViewText(R.id.wg_alert,
                        alerts.getJSONObject(0).getJSONObject("properties").getString("event"));
            } catch (Exception ignored) { }
            return;
        }
        double elevation = forecast.getJSONObject("geometry").getJSONArray("coordinates").optDouble(2, 0);
        v.setTextViewText(R.id.wg_da, String.format(Locale.US, "DA %,d ft", Math.round(densityAltitude(
                d.getDouble("air_temperature"), d.getDouble("air_pressure_at_sea_level"),
                d.getDouble("relative_humidity"), elevation))));
        double heading = WidgetCourse.heading(context, config);
        if (Double.isNaN(heading)) {
            v.setTextViewText(R.id.wg_along_label, "Headwind");
            v.setTextViewText(R.id.wg_along, "No course");
            v.setTextViewText(R.id.wg_across_label, "Crosswind");
            v.setTextViewText(R.id.wg_across, "No course");
        } else {
            // Wind from straight ahead is a headwind; wind from clockwise of the heading comes
            // from the right.
            double along = wind * Math.cos(Math.toRadians(from - heading));
            double across = wind * Math.sin(Math.toRadians(from - heading));
            v.setTextViewText(R.id.wg_along_label, along >= 0 ? "Headwind" : "Tailwind");
            v.setTextViewText(R.id.wg_along, Math.round(Math.abs(along)) + " mph");
            v.setTextViewText(R.id.wg_across_label, across >= 0 ? "From right" : "From left");
            v.setTextViewText(R.id.wg_across, Math.round(Math.abs(across)) + " mph");
            v.setTextViewText(R.id.wg_segment, "Leg " + (config.optInt("segment", 0) + 1)
                    + (config.optBoolean("reverse") ? " reversed" : ""));
        }
        v.setTextViewText(R.id.wg_precip_label, "Rain next hour");
        v.setTextViewText(R.id.wg_precip, String.format(Locale.US, "%.2f in",
                hour.getJSONObject("details").optDouble("precipitation_amount", 0) / 25.4));
        int[] hours = { R.id.wg_hour0, R.id.wg_hour1, R.id.wg_hour2, R.id.wg_hour3 };
        int[] art = { R.id.wg_art0, R.id.wg_art1, R.id.wg_art2, R.id.wg_art3 };
        int[] temps = { R.id.wg_forecast0, R.id.wg_forecast1, R.id.wg_forecast2, R.id.wg_forecast3 };
        for (int i = 0; i < 4 && now + 1 + i < series.length(); i++) {
            JSONObject step = series.getJSONObject(now + 1 + i);
            JSONObject next = step.getJSONObject("data").optJSONObject("next_1_hours");
            v.setTextViewText(hours[i], clock(Instant.parse(step.getString("time")).toEpochMilli()));
            v.setTextViewText(temps[i], fahrenheit(step.getJSONObject("data").getJSONObject("instant")
                    .getJSONObject("details").getDouble("air_temperature")));
            v.setImageViewResource(art[i], next == null ? R.drawable.wx_unknown
                    : icon(next.getJSONObject("summary").getString("symbol_code")));
        }
    }

    private static final String[] COMPASS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

    private static String fahrenheit(double celsius) {
        return Math.round(celsius * 9 / 5 + 32) + "°";
    }

    /**
     * Density altitude in feet: the station pressure from sea-level pressure (hPa) and elevation
     * (m), the air density of its dry air and water vapour (Magnus formula), and the altitude of
     * that density in the standard atmosphere.
     */
    static double densityAltitude(double celsius, double seaLevel, double humidity, double elevation) {
        double station = seaLevel * 100 * Math.pow(1 - 2.25577e-5 * elevation, 5.25588);
        double vapour = humidity * 6.1078 * Math.pow(10, 7.5 * celsius / (celsius + 237.3));
        double kelvin = celsius + 273.15;
        double density = (station - vapour) / (287.058 * kelvin) + vapour / (461.495 * kelvin);
        return 145442.16 * (1 - Math.pow(density / 1.225, 0.234969));
    }

    /** MET Norway symbol codes such as "lightrainshowers_day" to an icon. */
    private static int icon(String symbol) {
        boolean night = symbol.endsWith("_night");
        if (symbol.contains("thunder")) return R.drawable.wx_storm;
        if (symbol.contains("snow") || symbol.contains("sleet")) return R.drawable.wx_snow;
        if (symbol.contains("showers")) return R.drawable.wx_showers;
        if (symbol.contains("rain")) return R.drawable.wx_rain;
        if (symbol.startsWith("fog")) return R.drawable.wx_fog;
        if (symbol.startsWith("cloudy")) return R.drawable.wx_cloudy;
        if (symbol.startsWith("fair") || symbol.startsWith("partlycloudy"))
            return night ? R.drawable.wx_partly_night : R.drawable.wx_partly;
        if (symbol.startsWith("clearsky")) return night ? R.drawable.wx_night : R.drawable.wx_clear;
        return R.drawable.wx_unknown;
    }

    /** "partlycloudy_day" reads "Partly cloudy", "heavyrainandthunder" "Heavy rain and thunder". */
    private static String summary(String symbol) {
        String s = symbol.replaceAll("_.*", "").replace("clearsky", "clear").replace("partly", "partly ")
                .replace("light", "light ").replace("heavy", "heavy ").replace("showers", " showers")
                .replace("and", " and ").replaceAll(" +", " ").trim();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}

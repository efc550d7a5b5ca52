/*
 * The race courses bundled in assets/tracks.json ({id: {name, lat, lon, course: [[lat, lon]...]}}),
 * as the widgets use them: a track's name, the heading of the chosen leg, the part of the 720 x
 * 320 radar picture a widget shows, and the course drawn on that picture.
 */
package com.welnevik.pilot;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetCourse {
    /** The widest picture shown: the whole 720 x 320 frame. */
    private static final float FULL = (float) RadarImage.W / RadarImage.H;
    private static final double MILES_PER_DEGREE = 69.09;

    /** The config's track from the bundled list, or null. */
    private static JSONObject track(Context context, JSONObject config) {
        if (config == null || config.optString("track").isEmpty()) return null;
        try (InputStream in = context.getAssets().open("tracks.json");
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next()).optJSONObject(config.optString("track"));
        } catch (Exception e) {
            return null;
        }
    }

    static String name(Context context, JSONObject config) {
        JSONObject track = track(context, config);
        return track == null ? null : track.optString("name", null);
    }

    /** Degrees clockwise from north of leg segment, turned round when reverse; NaN without one. */
    static double heading(Context context, JSONObject config) {
        JSONObject track = track(context, config);
        JSONArray course = track == null ? null : track.optJSONArray("course");
        int leg = config.optInt("segment", 0);
        if (course == null || leg < 0 || leg + 1 >= course.length()) return Double.NaN;
        JSONArray a = course.optJSONArray(leg), b = course.optJSONArray(leg + 1);
        double north = b.optDouble(0) - a.optDouble(0);
        double east = (b.optDouble(1) - a.optDouble(1)) * Math.cos(Math.toRadians(a.optDouble(0)));
        double heading = Math.toDegrees(Math.atan2(east, north)) + (config.optBoolean("reverse") ? 180 : 0);
        return (heading + 360) % 360;
    }

    /** Width over height of the picture's centre that the widget shows at its size. */
    static float cropAspect(Context context, int id) {
        Bundle o = AppWidgetManager.getInstance(context).getAppWidgetOptions(id);
        int w = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int h = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        return w <= 0 || h <= 0 ? FULL : Math.min(FULL, (float) w / h);
    }

    /**
     * Draws the config's course around the picture's centre, the config's location, with its
     * start marked; false when the config has no course. Legs leaving the visible part are
     * clipped by the widget's crop alone.
     */
    static boolean draw(Context context, float visibleAspect, JSONObject config, Canvas c, int pxPerMile) {
        JSONObject track = track(context, config);
        JSONArray course = track == null ? null : track.optJSONArray("course");
        if (course == null || course.length() < 2) return false;
        double lat = config.optDouble("lat", track.optDouble("lat"));
        double lon = config.optDouble("lon", track.optDouble("lon"));
        double scale = MILES_PER_DEGREE * pxPerMile, cos = Math.cos(Math.toRadians(lat));
        Path path = new Path();
        float[] start = null;
        for (int i = 0; i < course.length(); i++) {
            JSONArray p = course.optJSONArray(i);
            float x = (float) (RadarImage.CX + (p.optDouble(1) - lon) * cos * scale);
            float y = (float) (RadarImage.CY - (p.optDouble(0) - lat) * scale);
            if (start == null) { path.moveTo(x, y); start = new float[] { x, y }; }
            else path.lineTo(x, y);
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(5f); p.setColor(0xAA071324);
        c.drawPath(path, p);
        p.setStrokeWidth(2.5f); p.setColor(0xFFFFD23F);
        c.drawPath(path, p);
        p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
        c.drawCircle(start[0], start[1], 5f, p);
        return true;
    }
}

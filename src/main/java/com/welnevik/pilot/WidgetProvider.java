/*
 * Base of the three home-screen widget providers. An update, from the launcher or from a tap on a
 * widget's refresh control, records each widget's kind in WidgetStore and renders it; a deleted
 * widget's record goes.
 */
package com.welnevik.pilot;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public abstract class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            WidgetStore.put(context, id, getClass());
            WidgetStore.refresh(context, id, true);
        }
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        for (int id : ids) WidgetStore.remove(context, id);
    }
}

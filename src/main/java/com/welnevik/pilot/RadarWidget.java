/*
 * Radar widget provider that keeps WidgetProvider behaviour and, when a widget's size options
 * change, re-renders it only if the store records it as a radar widget.
 */
package com.welnevik.pilot;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

public final class RadarWidget extends WidgetProvider {
    // Re-render the radar when the widget's size options change.
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id,
                                          Bundle options) {
        if (WidgetStore.kind(context, id) == RadarWidget.class)
            WidgetStore.refresh(context, id, false);
    }
}

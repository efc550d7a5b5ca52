package com.welnevik.pilot;

/** Launcher widget for the 2 x 2 weather panel. */
public final class WeatherWidget extends WidgetProvider {}

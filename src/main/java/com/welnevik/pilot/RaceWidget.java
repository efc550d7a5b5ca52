/*
 * Race widget provider; all its behaviour comes unchanged from WidgetProvider.
 */
package com.welnevik.pilot;

public final class RaceWidget extends WidgetProvider {
}

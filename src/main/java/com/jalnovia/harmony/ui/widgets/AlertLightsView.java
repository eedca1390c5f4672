/*
 * Holds a Context field and declares nothing else.
 */
package com.jalnovia.harmony.ui.widgets;

import android.content.Context;

public class AlertLightsView {
    private Context context;
}

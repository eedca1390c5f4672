/*
 * Alert helper that also keeps a lamp state alongside the inherited root and context.
 */
package com.jalnovia.harmony.utils;

import android.content.Context;
import android.view.ViewGroup;

import com.jalnovia.harmony.model.LampState;

public class LampAlertHelper extends AlertHelper {
    private LampState ls;
    /**
     * Fills the inherited root and context fields that AlertHelper leaves unset.
     */
    public LampAlertHelper(ViewGroup root, LampState ls, Context ctx) {
        this.root = root;
        this.ls = ls;
        this.context = ctx;
    }
}

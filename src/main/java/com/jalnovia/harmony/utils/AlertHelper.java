/*
 * Base type holding a context and root view group for subclasses to set.
 */
package com.jalnovia.harmony.utils;

import android.content.Context;
import android.view.ViewGroup;

public abstract class AlertHelper {
    protected Context context;
    protected ViewGroup root;
}

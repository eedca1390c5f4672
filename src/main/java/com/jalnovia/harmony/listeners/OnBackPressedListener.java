/*
 * Callback for objects that react to a back press passed on to them.
 */
package com.jalnovia.harmony.listeners;

public interface OnBackPressedListener {
    void onBackPressed();
}

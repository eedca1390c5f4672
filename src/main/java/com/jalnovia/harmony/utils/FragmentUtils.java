/*
 * Static helpers for a fragment container: one shows a fragment unless one tagged with its class
 * name already exists, and the other empties the activity's back stack.
 */
package com.jalnovia.harmony.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;

public abstract class FragmentUtils {
    public static void showFragment(Activity act, Fragment fragment, int frameId, boolean isAddToStack) {
        if (fragment == null) {
            Log.e("Utils", "Fragment == NULL");
            return;
        }

        // The class name is used both for the tag lookup and as the back-stack entry name, so two
        // instances of one class share a name.
        String backStateName = fragment.getClass().getName();
        FragmentManager fm = act.getFragmentManager();

        if (fm.findFragmentByTag(backStateName) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            // An empty container gets the fragment added; an occupied one has its content
            // replaced.
            if (fm.findFragmentById(frameId) == null) {
                ft.add(frameId, fragment);
            } else {
                ft.replace(frameId, fragment);
            }
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (isAddToStack) {
                ft.addToBackStack(backStateName);
            }
            // commit schedules the transaction; it runs later on the main thread, not before this
            // method returns.
            ft.commit();
        }
    }

    public static void clearBackStackFragments(Activity act) {
        FragmentManager fm = act.getFragmentManager();
        // With a null name and POP_BACK_STACK_INCLUSIVE the first pop removes every entry, so the
        // count falls to zero and the loop ends after one pass; an empty stack skips the loop.
        for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

}

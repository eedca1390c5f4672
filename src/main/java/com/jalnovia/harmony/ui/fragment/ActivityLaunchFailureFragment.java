package com.jalnovia.harmony.ui.fragment;

/**
 * Tells the user that an activity could not be launched; it is the transparent error overlay,
 * closing through the host activity's back handling on OK, after a timeout or when paused.
 */
public class ActivityLaunchFailureFragment extends TransparentErrorFragment {
}

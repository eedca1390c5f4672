package com.jalnovia.harmony;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The signed-in home screen for the settings tests; they run with a screen tall enough for all rows. */
final class HomeScreen {

    private HomeScreen() {
    }

    /** Signs in through the service against the backend stand-in, then lets MainActivity's chain show the home screen. */
    static MainActivity open(String data) throws Exception {
        AppDriver.startBackend(data);
        HarmonyService.startActionVerifyCredentials(RuntimeEnvironment.getApplication(), "user@example.com", "secret");
        AppDriver.runServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.runServices();
        return activity;
    }

    /** Clicks the nearest clickable view holding the text, as a D-pad centre would. */
    static void click(MainActivity activity, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets a new screen lay out
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

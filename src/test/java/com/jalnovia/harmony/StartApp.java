package com.jalnovia.harmony;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovia.harmony.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The README's start command: starts the backend stand-in with the sample data at the address of
 * environment.json, then the app as Android starts it, and prints the screen MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(AppDriver.sampleData());
        // 8090 must match the address in environment.json, or the app does not reach this server.
        server.start(8090);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            print(activity.getWindow().getDecorView(), "");
            // A fresh install opens the demo video over the intro screen; its end goes back to it.
            if (activity.getFragmentManager().popBackStackImmediate()) {
                System.out.println("-- after the demo video:");
                print(activity.getWindow().getDecorView(), "");
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // Views that are not visible are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews and their subclasses, such as buttons, print their text.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

/*
 * Checks the app's first launch with no sign-in: MainActivity opens the demo VideoFragment over
 * the intro screen, and the intro screen's buttons replay the video and open BrowserFragment. A
 * shadow of Movie replaces decodeStream and records the first bytes it is handed. That recording
 * shows the intro animation was given its GIF resource.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Movie;
import android.webkit.WebView;
import android.widget.VideoView;

import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.BrowserFragment;
import com.jalnovia.harmony.ui.fragment.IntroScreenFragment;
import com.jalnovia.harmony.ui.fragment.VideoFragment;
import com.jalnovia.harmony.ui.widgets.GifView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;

/**
 * Config installs MovieShadow, so Movie.decodeStream calls made during the test reach it instead
 * of the framework.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStartTest.MovieShadow.class)
public class AppStartTest {

    /** Robolectric has no movie decoder: records the head of the stream the animation hands it. */
    @Implements(Movie.class)
    public static class MovieShadow {
        /**
         * Static, so the test reads what the last decodeStream call saw. Nothing clears it between
         * tests.
         */
        static String decoded;

        @Implementation
        protected static Movie decodeStream(InputStream is) throws Exception {
            // Reads six bytes, the length of the GIF signature "GIF89a", and returns null in place
            // of a decoded movie.
            decoded = new String(is.readNBytes(6), "US-ASCII");
            return null;
        }
    }

    @Test
    public void appStartsWithTheIntroScreen() {
        // Robolectric built the application from the manifest, so the app's own Harmony class is
        // running.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Harmony);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start opens the demo video over the intro screen by itself.
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(shown instanceof VideoFragment);
        // Back-stack entry 0 is named after IntroScreenFragment, so popping it returns to the
        // intro screen.
        assertEquals(IntroScreenFragment.class.getName(), activity.getFragmentManager().getBackStackEntryAt(0).getName());
        String videoUri = "android.resource://" + activity.getPackageName() + "/" + R.raw.jph_teaser1;
        assertEquals(videoUri, shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoURIString());

        // Back on the intro screen, its animation has its movie; "View demo" plays the video again.
        activity.getFragmentManager().popBackStackImmediate();
        assertTrue(activity.findViewById(R.id.giv) instanceof GifView);
        assertEquals("GIF89a", MovieShadow.decoded);
        activity.findViewById(R.id.btn_view_demo).performClick();
        // The click commits a fragment transaction that runs later. Executing pending transactions
        // makes the video view findable at once.
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(videoUri, shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoURIString());

        // "Learn more" opens the in-app browser at its page.
        activity.getFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.btn_learn_more).performClick();
        activity.getFragmentManager().executePendingTransactions();
        // Learn more replaces the content fragment instead of starting another activity.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_fragment) instanceof BrowserFragment);
        assertEquals("https://www.vendor.example/android-tv",
                shadowOf((WebView) activity.findViewById(R.id.wv_browser)).getLastLoadedUrl());
    }
}

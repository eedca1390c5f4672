package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.fragment.IntroScreenFragment;
import com.jalnovia.harmony.ui.fragment.VideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithTheIntroScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Harmony);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start opens the demo video over the intro screen by itself.
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(shown instanceof VideoFragment);
        assertEquals(IntroScreenFragment.class.getName(), activity.getFragmentManager().getBackStackEntryAt(0).getName());
    }
}

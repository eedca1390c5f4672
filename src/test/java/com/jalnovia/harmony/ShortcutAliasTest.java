/*
 * Checks a home-screen alias the way a TV launcher reaches it: launcherIntent resolves enabled
 * leanback launcher entries, so the alias resolves only after ApplicationManager enables it. The
 * first launch starts the activity through a service and finishes; once the hub reports the
 * activity running, a second launch opens the relaunch dialog instead.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.jalnovia.harmony.androidtv.ui.ShortcutActivity;
import com.jalnovia.harmony.core.ApplicationManager;
import com.jalnovia.harmony.core.HubManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A home-screen shortcut: the alias ApplicationManager enables, launched as the TV launcher does. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutAliasTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher's intent for the enabled alias of that name, or null when none shows. */
    private Intent launcherIntent(String alias) {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(query, 0)) {
            // The alias class name is the package name plus the suffix, so ".WatchTv" matches only
            // that alias.
            if (info.activityInfo.name.equals(app.getPackageName() + alias)) {
                return new Intent(query).setClassName(app, info.activityInfo.name);
            }
        }
        return null;
    }

    @Test
    public void enabledAliasStartsItsActivityAndCloses() throws Exception {
        AppDriver.startBackend(AppDriver.sampleData());
        AppDriver.signInAndLoad("user@example.com", "secret", "10001");
        // Before it is enabled the alias does not resolve, so no launcher intent is found.
        assertEquals(null, launcherIntent(".WatchTv"));
        ApplicationManager.getInstance(app).enableShortcut("Watch TV", "30000001");

        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class, launcherIntent(".WatchTv")).setup().get();
        assertTrue(shortcut.isFinishing());
        // peek leaves the intent queued, so runServices below can still deliver it.
        Intent service = shadowOf(app).peekNextStartedService();
        assertTrue(service.getAction().endsWith(".START_ACTIVITY"));
        assertEquals("30000001", service.getStringExtra("com.jalnovia.harmony.extra.ACTIVITY_ID"));
        AppDriver.runServices();
        // Only after the service work runs does the hub list the activity as running, which the
        // second launch depends on.
        assertTrue(HubManager.getInstance().getHub().getRunningActivities().contains("30000001"));

        // Launched again while the activity is on, it asks through the relaunch dialog.
        shortcut = Robolectric.buildActivity(ShortcutActivity.class, launcherIntent(".WatchTv")).setup().get();
        assertTrue(shortcut.isFinishing());
        // The dialog intent carries an error type and the same activity id the shortcut started.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(8, dialog.getIntExtra("error_type", 0));
        assertEquals("30000001", dialog.getStringExtra("activity_id"));
    }
}

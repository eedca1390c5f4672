/*
 * Sends BOOT_COMPLETED to the app and follows the delay before the receiver's work appears. When
 * signed out, nothing happens. When signed in, an UPDATE_ACTIVITIES service start appears by 14
 * seconds and the UPDATE_CARD broadcast follows one second later. The signed-in half runs against
 * the local backend with the database cleared, then runs the started service to check that the
 * activities are stored again.
 */
package com.jalnovia.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.HarmonySharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** BOOT_COMPLETED, broadcast to the receiver the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedTest {
    /**
     * The broadcast action the app sends when the card is refreshed.
     */
    private static final String UPDATE_CARD = "com.sony.dtv.actionmenu.plugin.harmony.intent.action.UPDATE_CARD";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scans every broadcast recorded since the last clearBroadcastIntents, so earlier broadcasts
     * also count unless they were cleared.
     */
    private boolean cardUpdated() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (UPDATE_CARD.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootRefreshesActivitiesThenTheCard() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Signed out, fifteen seconds pass with no service started and no card update.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cardUpdated());

        AppDriver.startBackend(AppDriver.sampleData());
        AppDriver.signInAndLoad("user@example.com", "secret", "10001");
        // Clearing the database and the recorded broadcasts means the card update and the stored
        // activities counted below come from this boot alone.
        DatabaseManager.getInstance(app).clearDatabase();
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        // peek leaves the intent in place for runServices. At 14 s the service has been started
        // but the card is not yet updated; at 15 s it is.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".UPDATE_ACTIVITIES"));
        assertFalse(cardUpdated());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(cardUpdated());
        AppDriver.runServices();
        // The service run stores the sample hub's three activities again.
        assertEquals(3, DatabaseManager.getInstance(app).getActivities().size());
    }
}

package com.jalnovia.harmony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovia.harmony.core.BackendChannel;
import com.jalnovia.harmony.core.EndpointStateService;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

/**
 * Runs the app as Android would under Robolectric: starts the backend stand-in on loopback and
 * points BackendChannel at it, and drives the services the app starts with their recorded intents.
 */
public final class AppDriver {
    /**
     * Kept across intents and across tests in the same JVM, so its executor and state persist.
     * HarmonyService instances, by contrast, are rebuilt per intent.
     */
    private static ServiceController<EndpointStateService> endpointStateService;

    private AppDriver() {
    }

    /** The sample data of stubs/backend, for a test to change before it starts the backend. */
    public static String sampleData() throws Exception {
        // The path is relative to the working directory, so tests must run from the project root.
        return new String(Files.readAllBytes(Paths.get("stubs/backend/sample-data.json")), StandardCharsets.UTF_8);
    }

    /** Starts the backend stand-in with the given data on a free loopback port. */
    public static BackendServer startBackend(String data) throws Exception {
        BackendServer server = new BackendServer(data);
        // Port 0 asks for a free port. The host name start returns is where BackendChannel sends
        // every later request.
        BackendChannel.getInstance().setHostName(server.start(0));
        return server;
    }

    /**
     * Runs every service intent the app has started, and those these start in turn, until none
     * is left, delivering the broadcasts they send on the main looper in between.
     */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idled first so intents posted from main-looper handlers are started before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started while running are queued behind, so chains run to the end in start
        // order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(HarmonyService.class.getName())) {
                // A new instance per intent, destroyed afterwards, as an IntentService ends once
                // its queue is empty.
                ServiceController<HarmonyService> controller = Robolectric.buildService(HarmonyService.class, intent).create();
                controller.startCommand(0, 1);
                idle(controller.get());
                controller.destroy();
            } else if (service.equals(EndpointStateService.class.getName())) {
                // Built once and then fed each intent with withIntent, so later starts reach the
                // same executor.
                if (endpointStateService == null) {
                    endpointStateService = Robolectric.buildService(EndpointStateService.class, intent).create();
                }
                endpointStateService.withIntent(intent).startCommand(0, 1);
                // Reads the private field by name, so renaming it in EndpointStateService breaks
                // every caller.
                Field field = EndpointStateService.class.getDeclaredField("executor");
                field.setAccessible(true);
                ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(endpointStateService.get());
                // Waits at most 10 s, polling every 20 ms (about 500 checks). On timeout it goes
                // on without failing, and unfinished work may land in a later step.
                long end = System.currentTimeMillis() + 10000;
                while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
            }
            // Delivers what the service posted to the main looper before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the intents an IntentService has queued on its worker looper. */
    public static void idle(IntentService service) throws Exception {
        // Reads IntentService's private worker looper. Idling it runs the queued onHandleIntent
        // calls on the test thread, so results are in place on return.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
    }

    /**
     * Signs in as the app does (HarmonyService credentials, then hub discovery), selects the hub
     * and runs the home-screen chain (hub state, activities, devices, device states). Returns the
     * token.
     */
    public static String signInAndLoad(String email, String password, String hubId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HarmonySharedPreferences prefs = HarmonySharedPreferences.getInstance(app);
        HarmonyService.startActionVerifyCredentials(app, email, password);
        runServices();
        HarmonyService.startActionUpdateHubs(app, prefs.getAccessToken());
        runServices();
        // The hub id is stored before the digest chain is started for that hub.
        prefs.setSelectedHubId(hubId);
        prefs.setStep(4);
        HarmonyService.startActionGetHubStateDigest(app, prefs.getAccessToken(), hubId);
        runServices();
        return prefs.getAccessToken();
    }

    /**
     * Starts the backend stand-in with the data, signs in to its sample account and hub as
     * signInAndLoad does, and leaves the home screen's step set.
     */
    public static BackendServer signedIn(String data) throws Exception {
        BackendServer server = startBackend(data);
        signInAndLoad("user@example.com", "secret", "10001");
        // Set after the load chain has run, so that chain ran at the step set above.
        HarmonySharedPreferences.getInstance(RuntimeEnvironment.getApplication()).setStep(5);
        return server;
    }

    /** Builds the next activity of the class that the app started, dropping the others it started before. */
    public static <T extends Activity> T started(Class<T> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Intents of other classes are consumed and lost. Returns null when none matches.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
        }
        return null;
    }

    /** A key press (down and up) on a view, as the remote gives it. */
    public static void press(android.view.View view) {
        // Both down and up are sent, since a press is taken as the pair.
        view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER));
        view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_CENTER));
    }

    /**
     * Delivers the broadcasts the app sent with the action to the receivers the manifest declares
     * for them, as Android does; Robolectric registers manifest receivers without their data
     * filters, so an intent with data would reach none of them.
     */
    public static void deliverBroadcasts(String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // Copied, then cleared, so broadcasts the receivers send in turn are kept for a later call
        // instead of being delivered in this loop.
        java.util.List<Intent> sent = new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        for (Intent intent : sent) {
            if (action.equals(intent.getAction())) {
                for (android.content.pm.ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                    ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).getConstructor().newInstance())
                            .onReceive(app, intent);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the service against the backend stand-in, then lets MainActivity's chain show the home screen. */
    public static MainActivity openHomeScreen(String data) throws Exception {
        startBackend(data);
        HarmonyService.startActionVerifyCredentials(RuntimeEnvironment.getApplication(), "user@example.com", "secret");
        runServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
        return activity;
    }

    /** Clicks the nearest clickable view holding the text, as a D-pad centre would. */
    public static void click(Activity activity, String text) {
        // Without the 100 ms, a screen just opened may not hold the text yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets a new screen lay out
        View view = find(activity.getWindow().getDecorView(), text);
        // find returns null when no view shows the text, and this loop then throws
        // NullPointerException.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View view, String text) {
        // Matches the whole text exactly, depth-first, in child order; the first hit wins.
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

/*
 * Refreshes the cached state of single smart-home endpoints in the background and tells the rest
 * of the app when it changes. Callers start it through the static helper, which packs token, hub,
 * device id, type and priority into an intent. onStartCommand drops duplicate requests using the
 * shared deviceIds list and hands a runnable to a priority-ordered thread pool. Each runnable
 * fetches the endpoint's state as JSON from ServerManager, builds a state object for its type,
 * stores or deletes it through DatabaseManager, then sends a local UPDATE_STATE broadcast. The
 * pool and the id list are created in onCreate and torn down in onDestroy, so onStartCommand
 * depends on onCreate having run first.
 */
package com.jalnovia.harmony.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jalnovia.harmony.Harmony;
import com.jalnovia.harmony.model.CoveringState;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.LampState;
import com.jalnovia.harmony.model.PlugState;
import com.jalnovia.harmony.model.SensorState;
import com.jalnovia.harmony.model.ThermostatState;
import com.jalnovia.harmony.utils.Utils;
import com.philips.lighting.hue.sdk.utilities.PHUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EndpointStateService extends Service {

    /**
     * The only action onStartCommand acts on; intents carrying any other action are ignored.
     */
    private static final String ACTION_GET_STATE_ENDPOINT = "com.jalnovia.harmony.androidtv.action.GET_STATE_ENDPOINT";

    private static final String EXTRA_ACCESS_TOKEN = "com.jalnovia.harmony.extra.ACCESS_TOKEN";
    private static final String EXTRA_DEVICE_ID = "com.jalnovia.harmony.extra.DEVICE_ID";
    private static final String EXTRA_HUB_ID = "com.jalnovia.harmony.extra.HUB_ID";
    private static final String EXTRA_TYPE = "com.jalnovia.harmony.extra.TYPE";
    private static final String EXTRA_PRIORITY = "com.jalnovia.harmony.extra.PRIORITY";

    /**
     * Created in onCreate and shut down in onDestroy, so it is only usable between those two
     * callbacks.
     */
    private ThreadPoolExecutor executor;

    /**
     * Ids of devices whose fetch is queued or running. It is static so the static runnable class
     * can remove its own id when done, and synchronized because pool threads remove ids while the
     * main thread checks and adds them.
     */
    private static List<String> deviceIds;

    /**
     * Only sends the start intent; the fetch happens later on the pool. Lower priority values run
     * first once the core threads are busy (see ComparePriority). A request for a device that is
     * already queued or running is dropped, even if it carries a different priority.
     */
    public static void startActionGetStateEndpoint(@NonNull Context context, @NonNull String accessToken, @NonNull String hubId, @NonNull String deviceId, @NonNull String type, int priority) {
        Intent intent = new Intent(context, EndpointStateService.class);
        intent.setAction(ACTION_GET_STATE_ENDPOINT);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HUB_ID, hubId);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_PRIORITY, priority);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Three core threads, up to five in all, with idle threads kept for 60 seconds; the queue
        // starts with room for 111 tasks and grows as needed. The comparator casts each queued
        // Runnable to GetStateEndpointRunnable, which holds because onStartCommand passes those
        // runnables straight to execute.
        executor = new ThreadPoolExecutor(3, 5, 60, TimeUnit.SECONDS, new PriorityBlockingQueue<>(111, new ComparePriority()));
        executor.setThreadFactory(new ProcessPriorityThreadFactory());
        // Recreated each time the service is created, replacing any list left over from a previous
        // instance.
        deviceIds = Collections.synchronizedList(new ArrayList<String>());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running fetches and discards queued ones. Discarded tasks never
        // reach their finally block, so their ids are cleared here instead.
        executor.shutdownNow();
        deviceIds.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw null;
    }


    /**
     * One fetch-and-store job for a single endpoint; all fields are fixed at construction.
     */
    private static class GetStateEndpointRunnable implements Runnable {

        private String hubId;

        private String accessToken;

        private String type;

        private String id;

        private int priority;

        public GetStateEndpointRunnable(String id, String hubId, String accessToken, String type, int priority) {
            this.id = id;
            this.hubId = hubId;
            this.accessToken = accessToken;
            this.type = type;
            this.priority = priority;
        }

        public int getPriority() {
            return this.priority;
        }

        @Override
        public void run() {
            try {
                EndPointState es = null;
                // Runs on a pool thread. The response must parse as a JSON object, otherwise a
                // JSONException skips both the save and the broadcast.
                JSONObject jsState = new JSONObject(ServerManager.getEndpointState(accessToken, id, hubId));

                if ("lamp".equals(type)) {
                    // The state sits under data.<id>. If that entry is missing or its status is
                    // not 0, es stays null and the stored state is deleted below.
                    if (jsState.has("data") && jsState.optJSONObject("data").has(id)) {
                        JSONObject data = jsState.optJSONObject("data").optJSONObject(id);
                        LampState.Builder builder = new LampState.Builder();
                        if (data.optInt("status") == 0) {
                            builder.setId(id).setStatus(data.optInt("status"))
                                    .setBrightness(data.optInt("brightness")).setOn(data.optBoolean("on"));
                            if (data.has("color")) {
                                JSONObject jsColor = data.optJSONObject("color");
                                String mode = jsColor.optString("mode");
                                Endpoint endpoint = DatabaseManager.getInstance(Harmony.getInstance()).getEndpointById(id);
                                // When the lamp supports both colour models, the reported mode is
                                // checked against the keys actually present. An empty mode picks
                                // xy if that key exists, else hueSat if that key exists; "hs" maps
                                // to hueSat; a mode naming no key in color falls back to hueSat,
                                // then xy. Example: mode "" with only a hueSat key gives hueSat. A
                                // lamp supporting only one model always uses that model, whatever
                                // the server reported.
                                if (endpoint.isSupportHueSat() && endpoint.isSupportXY()) {
                                    if (TextUtils.isEmpty(mode) && jsColor.has("xy")) {
                                        mode = "xy";
                                    } else if ((TextUtils.isEmpty(mode) && jsColor.has("hueSat")) || "hs".equalsIgnoreCase(mode)) {
                                        mode = "hueSat";
                                    } else if (!jsColor.has(mode)){
                                        if (jsColor.has("hueSat") || "hs".equalsIgnoreCase(mode)) {
                                            mode = "hueSat";
                                        } else if (jsColor.has("xy")) {
                                            mode = "xy";
                                        }
                                    }
                                } else {
                                    if (endpoint.isSupportXY()) {
                                        mode = "xy";
                                    } else if (endpoint.isSupportHueSat()) {
                                        mode = "hueSat";
                                    }
                                }
                                builder.setMode(mode);
                                if ("xy".equals(mode)) {
                                    float[] xy = new float[2];
                                    xy[0] = (float) jsColor.optJSONObject(mode).optDouble("x");
                                    xy[1] = (float) jsColor.optJSONObject(mode).optDouble("y");
                                    // The x and y values are turned into an RGB colour int by the
                                    // Hue SDK helper.
                                    builder.setColor(PHUtilities.colorFromXY(xy, " "));
                                } else if ("hueSat".equalsIgnoreCase(mode)) {
                                    float[] hsv = new float[3];
                                    hsv[0] = (float) jsColor.optJSONObject(mode).optDouble("hue");
                                    hsv[1] = (float) jsColor.optJSONObject(mode).optDouble("sat");
                                    // Value is fixed at full, so the colour carries only hue and
                                    // saturation; brightness is stored separately above. hue and
                                    // sat are passed in as received, without scaling.
                                    hsv[2] = 1.0f;
                                    builder.setColor(Color.HSVToColor(hsv));
                                }
                            }
                            es = builder.build();
                        }
                    }
                } else if ("thermostat".equals(type)) {
                    // Unlike the other types, there is no status check here: any data.<id> entry
                    // produces a state.
                    if (jsState.has("data") && jsState.optJSONObject("data").has(id)) {
                        JSONObject data = jsState.optJSONObject("data").optJSONObject(id);
                        ThermostatState.Builder builder = new ThermostatState.Builder();
                        double coolTargetTemp;
                        double heatTargetTemp;
                        double ambientTemp;
                        String displayUnit = data.optString("displayUnit");
                        // When a unit other than fahrenheit is named, values are only rounded. An
                        // empty or fahrenheit unit runs them through celsiusToFahrenheit first, so
                        // server values are treated as Celsius. Missing targets default to 10 and
                        // 20 before any conversion. Example: ambientTemp 21.6 with unit celsius is
                        // stored as 22.
                        if (!TextUtils.isEmpty(displayUnit) && !"fahrenheit".equalsIgnoreCase(displayUnit)) {
                            coolTargetTemp = Math.round(data.optDouble("coolTargetTemp", 10f));
                            heatTargetTemp = Math.round(data.optDouble("heatTargetTemp", 20f));
                            ambientTemp = Math.round(data.optDouble("ambientTemp"));
                        } else {
                            coolTargetTemp = Math.round(Utils.celsiusToFahrenheit(data.optDouble("coolTargetTemp", 10f)));
                            heatTargetTemp = Math.round(Utils.celsiusToFahrenheit(data.optDouble("heatTargetTemp", 20f)));
                            ambientTemp = Math.round(Utils.celsiusToFahrenheit(data.optDouble("ambientTemp")));
                        }

                        // hold becomes 1 or 0 when the key exists and -1 when it is absent, so all
                        // three cases stay distinct. Fan mode, mode and state are capitalised by
                        // Utils before storing.
                        es = builder.setId(id)
                                .setStatus(data.optInt("status"))
                                .setAmbientTemp(ambientTemp)
                                .setCoolTargetTemp(coolTargetTemp)
                                .setFanMode(Utils.capitalizeFirstLetter(data.optString("fanMode")))
                                .setHeatTargetTemp(heatTargetTemp)
                                .setHold(data.has("hold") ? (data.optBoolean("hold") ? 1 : 0) : -1)
                                .setMode(Utils.capitalizeFirstLetter(data.optString("mode")))
                                .setDisplayUnit(displayUnit)
                                .setPresence(data.optString("presence"))
                                .setState(Utils.capitalizeFirstLetter(data.optString("state"))).build();
                    }
                } else if ("plug".equals(type)) {
                    if (jsState.has("data") && jsState.optJSONObject("data").has(id)) {
                        JSONObject data = jsState.optJSONObject("data").optJSONObject(id);
                        PlugState.Builder builder = new PlugState.Builder();
                        // Status is written as the literal 0, which this check guarantees; the
                        // sensor and covering branches follow the same pattern.
                        if (data.optInt("status") == 0) {
                            es = builder.setId(id).setStatus(0).setOn(data.optBoolean("on")).build();
                        }
                    }
                } else if ("sensor".equals(type)) {
                    if (jsState.has("data") && jsState.optJSONObject("data").has(id)) {
                        JSONObject data = jsState.optJSONObject("data").optJSONObject(id);
                        SensorState.Builder builder = new SensorState.Builder();
                        if (data.optInt("status") == 0) {
                            es = builder.setId(id).setStatus(0).setState(data.optBoolean("state")).build();
                        }
                    }
                } else if ("covering".equals(type)) {
                    if (jsState.has("data") && jsState.optJSONObject("data").has(id)) {
                        JSONObject data = jsState.optJSONObject("data").optJSONObject(id);
                        CoveringState.Builder builder = new CoveringState.Builder();
                        if (data.optInt("status") == 0) {
                            es = builder.setId(id).setStatus(0).setPosition(data.optInt("position")).build();
                        }
                    }
                }
                // A null es means the server gave no usable state, so the stored row for this id
                // and type is removed rather than left stale. Saved states are stamped with the
                // current time as lastUpdate.
                if (es != null) {
                    es.setLastUpdate(System.currentTimeMillis());
                    DatabaseManager.getInstance(Harmony.getInstance()).saveEndpointState(es, type);
                } else {
                    DatabaseManager.getInstance(Harmony.getInstance()).deleteEndpointStateById(id, type);
                }
                // The broadcast goes out in both cases, so after a deletion receivers get a null
                // state extra.
                Intent intent = new Intent("com.jalnovia.harmony.UPDATE_STATE");
                intent.putExtra("id", id);
                intent.putExtra("state", es);
                LocalBroadcastManager.getInstance(Harmony.getInstance()).sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // This runs even when an unchecked exception escapes. Without it, the duplicate
                // check in onStartCommand would block this id until the service is destroyed.
                deviceIds.remove(id);
            }
        }
    }

    /**
     * Sorts by ascending priority value, and PriorityBlockingQueue hands out the smallest first,
     * so priority 0 runs before 5. Tasks with equal priority have no defined order among
     * themselves.
     */
    private static class ComparePriority<T extends GetStateEndpointRunnable> implements Comparator<T> {
        @Override
        public int compare(T t1, T t2) {
            return t1.getPriority() > t2.getPriority() ? 1 : t1.getPriority() == t2.getPriority() ? 0 : -1;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system delivers when restarting the sticky service, is ignored.
        // A request made while offline is dropped, not kept for later.
        if (intent != null && Utils.isNetworkAvailable(this)) {
            final String action = intent.getAction();
            if (ACTION_GET_STATE_ENDPOINT.equals(action)) {
                String hubId = intent.getStringExtra(EXTRA_HUB_ID);
                String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
                String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
                String type = intent.getStringExtra(EXTRA_TYPE);
                int priority = intent.getIntExtra(EXTRA_PRIORITY, 0);
                // The check and add happen on the main thread, and pool threads only ever remove
                // ids, so a device already queued or running is not queued again.
                if (!deviceIds.contains(deviceId)) {
                    deviceIds.add(deviceId);
                    executor.execute(new GetStateEndpointRunnable(deviceId, hubId, accessToken, type, priority));
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the system
        // then calls this method with a null intent.
        return START_STICKY;
    }
}

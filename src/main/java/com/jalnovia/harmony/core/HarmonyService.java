/*
 * Runs the app's hub network requests one at a time on the IntentService worker thread. Each
 * static starter packs an action and its extras into an Intent, and onStartCommand drops it if an
 * Intent with the same action is still queued. onHandleIntent sends it to a handler that calls
 * ServerManager, parses the JSON reply and stores results through DatabaseManager,
 * HarmonySharedPreferences and HubManager. On success, a start or end request chains into a hub
 * state read, then the activity list, then the endpoint list. Failures go out as
 * "com.jalnovia.harmony.ERROR" broadcasts, local broadcasts or DialogActivity launches, and an
 * UNAUTHORIZED code usually signs the user out.
 */
package com.jalnovia.harmony.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalnovia.harmony.Harmony;
import com.jalnovia.harmony.R;
import com.jalnovia.harmony.model.DiscoveredHubs;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.model.Hub;
import com.jalnovia.harmony.model.Response;
import com.jalnovia.harmony.model.Scene;
import com.jalnovia.harmony.ui.DialogActivity;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.utils.HttpConstants;
import com.jalnovia.harmony.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService handles queued Intents one after another on a single background thread, so the
 * handlers below never run at the same time. Each Intent that finishes a chain, or any failing
 * step, calls mPrefs.setStepInProcess(false).
 */
public class HarmonyService extends IntentService {
    /**
     * Action names that onHandleIntent dispatches on. They are also the keys of the duplicate
     * check in onStartCommand, so two requests with the same action but different extras still
     * count as duplicates.
     */
    private static final String ACTION_VALIDATE_CREDENTIALS = "com.jalnovia.harmony.androidtv.action.VALIDATE_CREDENTIALS";
    private static final String ACTION_UPDATE_HUBS = "com.jalnovia.harmony.androidtv.action.UPDATE_HUBS";
    private static final String ACTION_UPDATE_ACTIVITIES = "com.jalnovia.harmony.androidtv.action.UPDATE_ACTIVITIES";
    private static final String ACTION_START_ACTIVITY = "com.jalnovia.harmony.androidtv.action.START_ACTIVITY";
    private static final String ACTION_END_ACTIVITY = "com.jalnovia.harmony.androidtv.action.END_ACTIVITY";
    /**
     * Its string value says START_SCENE, but the handler both starts and stops a scene, depending
     * on the boolean in EXTRA_STATE.
     */
    private static final String ACTION_UPDATE_SCENE = "com.jalnovia.harmony.androidtv.action.START_SCENE";
    private static final String ACTION_GET_STATE_HUB = "com.jalnovia.harmony.androidtv.action.GET_STATE_HUB";
    private static final String ACTION_GET_ENDPOINTS = "com.jalnovia.harmony.androidtv.action.GET_ENDPOINTS";
    private static final String ACTION_SET_ENDPOINT = "com.jalnovia.harmony.androidtv.action.SET_ENDPOINT";

    /**
     * Extra keys read back in onHandleIntent. Each starter writes only the keys its branch reads.
     */
    private static final String EXTRA_EMAIL = "com.jalnovia.harmony.extra.EMAIL";
    private static final String EXTRA_PASSWORD = "com.jalnovia.harmony.extra.PASSWORD";
    private static final String EXTRA_ACCESS_TOKEN = "com.jalnovia.harmony.extra.ACCESS_TOKEN";
    private static final String EXTRA_HUB_ID = "com.jalnovia.harmony.extra.HUB_ID";
    private static final String EXTRA_ACTIVITY_ID = "com.jalnovia.harmony.extra.ACTIVITY_ID";
    private static final String EXTRA_IMMEDIATELY = "com.jalnovia.harmony.extra.IS_IMMEDIATELY";

    /**
     * These two keys hold different types per action: for SET_ENDPOINT they hold a String[] and a
     * Serializable EndPointState, and for the scene action a single scene id String and a boolean.
     */
    private static final String EXTRA_DEVICE_ID = "com.jalnovia.harmony.extra.DEVICE_ID";
    private static final String EXTRA_STATE = "com.jalnovia.harmony.extra.STATE";

    /**
     * Set in onCreate. Holds the access token, the step shown by MainActivity, the step-in-process
     * flag and the first-cache flag.
     */
    private HarmonySharedPreferences mPrefs;
    /**
     * Action names accepted by onStartCommand and not yet finished. onStartCommand runs on the
     * main thread and onHandleIntent on the worker thread, which is why onCreate wraps the list
     * with Collections.synchronizedList.
     */
    private List<String> actions;
    /**
     * Maps an activity id to the time in milliseconds when its last start or end request finished
     * handling. It is only read and written in onHandleIntent, and it lives only as long as this
     * service instance.
     */
    private HashMap<String, Long> lastStartEndAction;

    /**
     * This is the only starter that needs no access token. The outcome reaches the screen through
     * a "com.jalnovia.harmony.VALIDATE_CREDENTIALS" local broadcast.
     */
    public static void startActionVerifyCredentials(@NonNull Context context, @NonNull String email, @NonNull String psw) {
        Intent intent = new Intent(context, HarmonyService.class);
        intent.setAction(ACTION_VALIDATE_CREDENTIALS);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_PASSWORD, psw);
        context.startService(intent);
    }

    /**
     * On success this step queues the endpoint request, which ends the chain.
     */
    public static void startActionUpdateActivities(@NonNull Context context, @NonNull String accessToken, @NonNull String hubId) {
        Intent intent = new Intent(context, HarmonyService.class);
        intent.setAction(ACTION_UPDATE_ACTIVITIES);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HUB_ID, hubId);
        context.startService(intent);
    }

    /**
     * Hub discovery is a single step. It does not chain into another request.
     */
    public static void startActionUpdateHubs(@NonNull Context context, @NonNull String accessToken) {
        Intent intent = new Intent(context, HarmonyService.class);
        intent.setAction(ACTION_UPDATE_HUBS);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        context.startService(intent);
    }

    /**
     * Passing isImmediately true skips the relaunch dialog when the activity is already running,
     * so the rule request is sent straight away.
     */
    public static void startActionStartActivity(@NonNull Context context, @NonNull String accessToken, @NonNull String hubId,
                                                @NonNull String activityId, boolean isImmediately) {
        Intent intent = new Intent(context, HarmonyService.class);
        intent.setAction(ACTION_START_ACTIVITY);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HUB_ID, hubId);
        intent.putExtra(EXTRA_ACTIVITY_ID, activityId);
        intent.putExtra(EXTRA_IMMEDIATELY, isImmediately);
        context.startService(intent);
    }

    /**
     * Handled by the same branch as a start request, with the start flag false.
     */
    public static void startActionEndActivity(@NonNull Context context, @NonNull String accessToken, @NonNull String hubId, @NonNull String activityId) {
        Intent intent = new Intent(context, HarmonyService.class);
        intent.setAction(ACTION_END_ACTIVITY);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HUB_ID, hubId);
        intent.putExtra(EXTRA_ACTIVITY_ID, activityId);
        context.startService(intent);
    }

    /**
     * hubId may be null. In that case the GET_STATE_HUB branch ends the chain without contacting
     * the server.
     */
    public static void startActionGetHubStateDigest(@NonNull Context context, @NonNull String accessToken, String hubId) {
        Intent intent = new Intent(context, HarmonyService.class);
        intent.setAction(ACTION_GET_STATE_HUB);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HUB_ID, hubId);
        context.startService(intent);
    }

    /**
     * This is the last step of the chain, so its branch always clears the step-in-process flag.
     */
    public static void startActionGetEndpoints(@NonNull Context context, @NonNull String accessToken, String hubId) {
        Intent intent = new Intent(context, HarmonyService.class);
        intent.setAction(ACTION_GET_ENDPOINTS);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HUB_ID, hubId);
        context.startService(intent);
    }

    /**
     * The EndPointState is stored as a Serializable extra, and onHandleIntent casts it back. Its
     * id is later used to find the device name for a dialog.
     */
    public static void startActionSetEndpoint(Context context, String accessToken, String hubId, String[] deviceId, EndPointState state) {
        Intent intent = new Intent(context, HarmonyService.class);
        intent.setAction(ACTION_SET_ENDPOINT);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HUB_ID, hubId);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_STATE, state);
        context.startService(intent);
    }

    /**
     * The scene id travels under EXTRA_DEVICE_ID, and the start or stop choice travels under
     * EXTRA_STATE.
     */
    public static void startActionUpdateScene(Context context, String accessToken, String hubId, String sceneId, boolean startScene) {
        Intent intent = new Intent(context, HarmonyService.class);
        intent.setAction(ACTION_UPDATE_SCENE);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HUB_ID, hubId);
        intent.putExtra(EXTRA_DEVICE_ID, sceneId);
        intent.putExtra(EXTRA_STATE, startScene);
        context.startService(intent);
    }

    public HarmonyService() {
        // The name given to the superclass becomes the name of the worker thread.
        super("HarmonyService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService stops itself once its queue is empty. A later startService then creates a
        // new instance, and these fields start out empty again.
        mPrefs = HarmonySharedPreferences.getInstance(this);
        actions = Collections.synchronizedList(new ArrayList<String>());
        lastStartEndAction = new HashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A duplicate is never passed to the superclass, so it never reaches onHandleIntent. For
        // example, two UPDATE_HUBS taps while the first is still waiting produce one request. A
        // START_ACTIVITY for one activity also drops a START_ACTIVITY for another activity while
        // the first is queued.
        int res = 0;
        String action = intent.getAction();
        // an action that is already queued is not queued again
        if (!actions.contains(action)) {
            actions.add(action);
            // The superclass enqueues the Intent for the worker thread and supplies the return
            // mode.
            res = super.onStartCommand(intent, flags, startId);
        } else {
            res = START_REDELIVER_INTENT;
        }
        return res;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no network, no handler runs and no later step in the chain is started. The error
        // broadcast 6/434 is sent and the chain ends.
        if (!Utils.isNetworkAvailable(this)) {
            sendJsonError(DialogActivity.ERROR_INTERNET_CONNECTION, HttpConstants.REQUESTED_HOST_UNAVAILABLE);
            mPrefs.setStepInProcess(false);
            // Without this removal the action would stay in the list, and onStartCommand would
            // drop every later request with that name.
            actions.remove(intent.getAction());
            return;
        }

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE_ACTIVITIES.equals(action)) {
                final String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
                final String hubId = intent.getStringExtra(EXTRA_HUB_ID);
                // On success the next step is started before this Intent finishes. It is a
                // different action, so onStartCommand queues it rather than dropping it.
                if(handleActionUpdateActivities(accessToken, hubId)) {
                    startActionGetEndpoints(HarmonyService.this, accessToken, hubId);
                } else {
                    mPrefs.setStepInProcess(false);
                }
            } else if (ACTION_START_ACTIVITY.equals(action) || ACTION_END_ACTIVITY.equals(action)) {
                final String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
                final String hubId = intent.getStringExtra(EXTRA_HUB_ID);
                final String activityId = intent.getStringExtra(EXTRA_ACTIVITY_ID);
                final boolean isImmediately = intent.getBooleanExtra(EXTRA_IMMEDIATELY, false);
                // ignore repeated start/end requests for the same activity within 5 seconds
                if (lastStartEndAction.get(activityId) != null
                        && (System.currentTimeMillis() - lastStartEndAction.get(activityId)) < 5000) {
                    // The action is removed before the early return so that later requests for it
                    // are not blocked. Example: a request handled at 0 ms and a repeat arriving at
                    // 3000 ms gives 3000 < 5000, so the repeat is ignored, while one at 6000 ms is
                    // handled.
                    mPrefs.setStepInProcess(false);
                    actions.remove(action);
                    return;
                }
                // The start flag is true only for ACTION_START_ACTIVITY. An end request sends
                // false.
                if (handleActionRuleActivity(accessToken, hubId, activityId, ACTION_START_ACTIVITY.equals(action), isImmediately)) {
                    // Continues the chain: hub state, then activities, then endpoints. Only the
                    // endpoint step clears the step-in-process flag on success.
                    startActionGetHubStateDigest(this, accessToken, hubId);
                } else {
                    mPrefs.setStepInProcess(false);
                }
                // The time is recorded after the handler returns, whether or not it succeeded. The
                // 5-second window therefore counts from the end of handling, not from when the
                // request arrived.
                lastStartEndAction.put(activityId, System.currentTimeMillis());
            } else if (ACTION_UPDATE_HUBS.equals(action)) {
                final String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
                // The flag is cleared whatever the outcome, because hub discovery does not chain
                // further.
                handleActionUpdateHubs(accessToken);
                mPrefs.setStepInProcess(false);
            } else if (ACTION_VALIDATE_CREDENTIALS.equals(action)) {
                final String email = intent.getStringExtra(EXTRA_EMAIL);
                final String psw = intent.getStringExtra(EXTRA_PASSWORD);
                handleVerifyCredentials(email, psw);
                mPrefs.setStepInProcess(false);
            } else if (ACTION_GET_STATE_HUB.equals(action)) {
                final String hubId = intent.getStringExtra(EXTRA_HUB_ID);
                final String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
                // An empty hubId short-circuits the check, so no hub state is fetched and the
                // chain ends here.
                if (!TextUtils.isEmpty(hubId) && handleActionGetStateHub(hubId, accessToken)) {
                    startActionUpdateActivities(HarmonyService.this, accessToken, hubId);
                } else {
                    mPrefs.setStepInProcess(false);
                }
            } else if (ACTION_GET_ENDPOINTS.equals(action)) {
                final String hubId = intent.getStringExtra(EXTRA_HUB_ID);
                final String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
                handleActionGetEndpoints(hubId, accessToken);
                mPrefs.setStepInProcess(false);
            } else if (ACTION_SET_ENDPOINT.equals(action)) {
                final String hubId = intent.getStringExtra(EXTRA_HUB_ID);
                final String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
                final EndPointState state = (EndPointState) intent.getSerializableExtra(EXTRA_STATE);
                final String[] deviceId = intent.getStringArrayExtra(EXTRA_DEVICE_ID);
                // The handler's outcome is reported only through broadcasts and dialogs. This
                // branch starts no further step.
                handleActionSetEndpoint(accessToken, hubId, deviceId, state);
            } else if (ACTION_UPDATE_SCENE.equals(action)) {
                final String hubId = intent.getStringExtra(EXTRA_HUB_ID);
                final String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
                final String sceneId = intent.getStringExtra(EXTRA_DEVICE_ID);
                final boolean state = intent.getBooleanExtra(EXTRA_STATE, false);
                handleActionUpdateScene(accessToken, hubId, sceneId, state);
            }
            // Runs for every action, including unknown ones, once its branch finishes. This lets a
            // new request with the same name be queued again.
            actions.remove(action);
        }
    }

    /**
     * Reads hub state first, refuses to act while the hub reports activityStatus 1 or 3, and then
     * replaces responseObject with the scene update reply. The finally block returns, so its
     * return false overrides any return from the try block whenever its condition holds. If
     * parsing the hub state throws, responseObject stays null and the device-status dialog is
     * shown.
     */
    private boolean handleActionUpdateScene(String accessToken, String hubId, String sceneId, boolean state) {
        JSONObject responseObject = null;
        try {
            responseObject = new JSONObject(ServerManager.getHubState(hubId, accessToken));
            // With an empty hubId no scene request is sent, and the code checks below use the hub
            // state reply.
            if (!TextUtils.isEmpty(hubId)) {
                // The hub held by HubManager is updated in place. When none is held, a new Hub is
                // filled here but not handed to HubManager.
                Hub hub = HubManager.getInstance().getHub();
                if (hub == null) {
                    hub = new Hub();
                }
                JSONObject dataObj = responseObject.optJSONObject("data");
                if (dataObj != null) {
                    hub.setCurrentAvActivity(dataObj.optString("currentAvActivity"));
                    hub.setRunningActivities(dataObj.optJSONArray("currentActivities"));
                    if (dataObj.optInt("activityStatus") == 1 || dataObj.optInt("activityStatus") == 3) {
                        sendJsonError(DialogActivity.ERROR_START_MULTIPLE_ACTIVITY, HttpConstants.MULTIPLE_START_ACTIVITY);
                        return false;
                    }
                    // From here on, the code checks refer to the scene update reply, not to the
                    // hub state.
                    responseObject = new JSONObject(ServerManager.updateSceneState(accessToken, sceneId, hubId, state));
                }
            }
            if (HttpConstants.UNAUTHORIZED == responseObject.getInt("code")) {
                Utils.signOut(HarmonyService.this, true);
                return false;
            } else if (HttpConstants.REQUESTED_HOST_UNAVAILABLE == responseObject.optInt("code")) {
                sendJsonError(DialogActivity.ERROR_INTERNET_CONNECTION, HttpConstants.REQUESTED_HOST_UNAVAILABLE);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // optInt returns 0 for a missing code. A dialog is shown for a null reply or any code
            // above OK, and it is named after the scene when the database knows that scene.
            if (responseObject == null || responseObject.optInt("code") > HttpConstants.OK) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("error_type", DialogActivity.ERROR_UNABLE_GET_DEVICE_STATUS);
                intent.putExtra("code", HttpConstants.SET_AUTO_STATE);
                Scene scene = DatabaseManager.getInstance(this).getSceneById(sceneId);
                if (scene != null) {
                    intent.putExtra("device_name", scene.getName());
                }
                startActivity(intent);
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the access token when the reply has one. Otherwise it maps the reply's "error" string
     * to a code and message and sends a local broadcast. The finally block then either moves the
     * step to STEP_HUBS and broadcasts OK, or falls back to STEP_LOGIN and sends an error
     * broadcast.
     */
    private void handleVerifyCredentials(String email, String psw) {
        JSONObject response = null;
        String accessToken = null;
        try {
            response = new JSONObject(ServerManager.validateCredentials(email, psw));
            Intent intent;
            if (response.has("access_token")) {
                accessToken = response.getString("access_token");
                mPrefs.setAccessToken(accessToken);
            } else {
                // Example: an "invalid_grant" error becomes code INVALID_GRANT with the
                // locked-account message. Any unrecognised error becomes UNAUTHORIZED with no
                // "msg" extra.
                String error = response.optString("error");
                if ("invalid_credentials".equals(error)) {
                    intent = new Intent("com.jalnovia.harmony.VALIDATE_CREDENTIALS");
                    intent.putExtra("code", HttpConstants.UNAUTHORIZED);
                    intent.putExtra("msg", getString(R.string.invalid_email_pwd));
                } else if ("invalid_grant".equals(error)) {
                    intent = new Intent("com.jalnovia.harmony.VALIDATE_CREDENTIALS");
                    intent.putExtra("code", HttpConstants.INVALID_GRANT);
                    intent.putExtra("msg", getString(R.string.locked_account_code_423));
                } else if ("internal_server_error".equals(error)) {
                    intent = new Intent("com.jalnovia.harmony.VALIDATE_CREDENTIALS");
                    intent.putExtra("code", HttpConstants.INTERNAL_SERVER_ERROR);
                    intent.putExtra("msg", getString(R.string.internal_server_error_500));
                } else {
                    intent = new Intent("com.jalnovia.harmony.VALIDATE_CREDENTIALS");
                    intent.putExtra("code", HttpConstants.UNAUTHORIZED);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // A reply without a code field reads as 0 here. An error reply that passes this check
            // has already sent its broadcast above, and with no token nothing more happens.
            if (response != null && response.optInt("code") <= HttpConstants.OK) {
                if (!TextUtils.isEmpty(accessToken)) {
                    mPrefs.setStep(MainActivity.STEP_HUBS);
                    Intent intent = new Intent("com.jalnovia.harmony.VALIDATE_CREDENTIALS");
                    intent.putExtra("code", HttpConstants.OK);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    FlurryAgent.logEvent(EventConstants.Events.LOGIN_EVENT);
                }
            } else {
                // This is reached when parsing failed (response is null) or the reply code is
                // above OK. A host-unavailable code is shown as a connection error, and every
                // other case as incorrect credentials.
                mPrefs.setStep(MainActivity.STEP_LOGIN);
                if (response != null && response.optInt("code") == HttpConstants.REQUESTED_HOST_UNAVAILABLE) {
                    sendJsonError(DialogActivity.ERROR_INTERNET_CONNECTION, HttpConstants.REQUESTED_HOST_UNAVAILABLE);
                } else {
                    sendJsonError(DialogActivity.ERROR_INCORRECT_CREDENTIALS, HttpConstants.INCORRECT_CREDENTIALS);
                }
            }
        }
    }

    /**
     * result starts true, so a reply that has neither data.activities nor a handled error code
     * still lets the caller continue the chain. An UNAUTHORIZED code signs out but also leaves
     * result true.
     */
    private boolean handleActionUpdateActivities(String accessToken, String hubId) {
        boolean result = true;
        try {
            final JSONObject response = new JSONObject(ServerManager.retrieveHarmonyActivities(accessToken, hubId));
            if (response.has("data") && response.optJSONObject("data").has("activities")) {
                JSONObject activities = response.optJSONObject("data").optJSONObject("activities");
                Iterator<String> actKeys = activities.keys();
                // The list is pre-sized to the number of keys. names() is null for an empty
                // object, which gives a capacity of 0.
                ArrayList<HarmonyActivity> harmonyActivities = new ArrayList<>(activities.names() == null ? 0 : activities.names().length());
                String actId, actName, actImage;
                int count = 0;
                while (actKeys.hasNext()) {
                    actId = actKeys.next();
                    actName = activities.optJSONObject(actId).optString("name").trim();
                    actImage = activities.optJSONObject(actId).optString("image");
                    if (!TextUtils.isEmpty(actImage)) {
                        actImage = actImage.replace(".png", "_mobile@2x.png");
                    }
                    // An activity is marked selected when its id matches the id saved in
                    // preferences under its lower-cased, trimmed name.
                    final HarmonyActivity ha = new HarmonyActivity.Builder()
                            .setId(actId).setName(actName).setImage(actImage)
                            .setType(activities.optJSONObject(actId).optInt("type"))
                            .setAv(activities.optJSONObject(actId).optBoolean("isAV"))
                            .setStart(activities.optJSONObject(actId).optJSONObject("rules").optBoolean("start"))
                            .setEnd(activities.optJSONObject(actId).optJSONObject("rules").optBoolean("end"))
                            .setIsSelected(actId.equalsIgnoreCase(mPrefs.getHarmonyActivityId(actName.toLowerCase())))
                            .build();
                    // on the first caching only the first 10 activities are made visible
                    if (mPrefs.isFirstCache() && count < 10) {
                        ha.setVisible(true);
                        count++;
                    }
                    harmonyActivities.add(ha);
                }
                // Cleared after the loop, so only the first successful load marks activities
                // visible. At most 10 are marked, taken in the order the key iterator yields them.
                mPrefs.setFirstCache(false);
                DatabaseManager.getInstance(HarmonyService.this).saveActivities(harmonyActivities);
            } else if (response.has("code")) {
                if (HttpConstants.UNAUTHORIZED == response.getInt("code")) {
                    Utils.signOut(HarmonyService.this, true);
                } else if (HttpConstants.REQUESTED_HOST_UNAVAILABLE == response.optInt("code")) {
                    sendJsonError(DialogActivity.ERROR_INTERNET_CONNECTION, HttpConstants.REQUESTED_HOST_UNAVAILABLE);
                    result = false;
                }
            }
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
            // A parse failure moves the step to STEP_ERROR_HUB and reports the hub as offline.
            mPrefs.setStep(MainActivity.STEP_ERROR_HUB);
            sendJsonError(DialogActivity.ERROR_HUB_OFFLINE, HttpConstants.TIMEOUT);
        }
        return result;
    }

    /**
     * The reply's data maps category names to objects keyed by device id. The "scenes" category
     * becomes Scene objects. Other categories keep only lamp, plug, covering and thermostat
     * devices. Endpoints and scenes with stale or missing stored state get a state request, then
     * both lists are saved and the step becomes STEP_SUCCESS.
     */
    private void handleActionGetEndpoints(String hubId, String accessToken) {
        try {
            final JSONObject response = new JSONObject(ServerManager.getEndpoints(hubId, accessToken));
            if (response.has("data")) {
                Iterator<String> categories = response.optJSONObject("data").keys();
                ArrayList<Endpoint> endpoints = new ArrayList<>();
                ArrayList<Scene> scenes = new ArrayList<>();
                String category, devId, devType, deviceName;
                while (categories.hasNext()) {
                    category = categories.next(); // category name
                    JSONObject devices = response.optJSONObject("data").optJSONObject(category);
                    Iterator<String> devKeys = devices.keys();
                    while (devKeys.hasNext()) {
                        devId = devKeys.next();
                        JSONObject extDevice = devices.optJSONObject(devId);
                        if (category.equalsIgnoreCase("scenes")) {
                            Scene scene = new Scene.Builder()
                                    .setId(devId).setName(extDevice.optString("name").trim())
                                    .setImage(extDevice.optString("image"))
                                    .setEndpointType(extDevice.optString("endpointType"))
                                    .build();
                            scenes.add(scene);
                        } else {
                            devType = extDevice.optString("type");
                            if ("lamp".equals(devType)
                                    || "plug".equals(devType) || "covering".equals(devType)
                                    || "thermostat".equals(devType)) {
                                deviceName = extDevice.optString("name").trim();
                                final Endpoint.Builder builder = new Endpoint.Builder()
                                        .setId(devId).setName(deviceName)
                                        .setType(devType)
                                        .setEndpoints(extDevice.optJSONArray("endpoints"))
                                        .setCategory(category);
                                // Capability flags are read only for lamps that carry a "caps"
                                // object. Other devices keep the builder's defaults.
                                if ("lamp".equalsIgnoreCase(builder.getType())
                                        && extDevice.has("caps")) {
                                    JSONObject caps = extDevice.optJSONObject("caps");
                                    builder.setXY(caps.optBoolean("xy"));
                                    builder.setDimLevel(caps.optBoolean("dimLevel"));
                                    builder.setDimUpDown(caps.optBoolean("dimUpDown"));
                                    builder.setTemp(caps.optBoolean("temp"));
                                    builder.setBattery(caps.optBoolean("battery"));
                                    builder.setHueSat(caps.optBoolean("hueSat"));
                                }
                                final Endpoint endpoint = builder.build();
                                endpoints.add(endpoint);
								// A group first pushes its own type onto its member endpoints. A
								// lamp group then merges its members' caps. Both lookups only find
								// members already in the list, meaning those parsed before the
								// group.
								if("groups".equals(category)) {
									changeTypeForEndpoints(endpoint.getType(), endpoint.getEndpoints(), endpoints);
									if("lamp".equalsIgnoreCase(endpoint.getType())) {
										updateGroupEndpoint(endpoint, endpoints);
									}
									// groups with fewer than two members are dropped
									if(endpoint.getEndpoints() == null || endpoint.getEndpoints().length < 2) {
										endpoints.remove(endpoint);
									}
								}
                            }
                        }
                    }
                }
				// A state request goes out when nothing is stored, or the stored state is more
				// than 180000 ms (three minutes) old. Groups are skipped. Example: a lamp last
				// updated four minutes ago is refreshed.
				for (Endpoint endpoint : endpoints) {
					EndPointState state = DatabaseManager.getInstance(HarmonyService.this).getEndpointStateById(endpoint.getId(), endpoint.getType());
					if ((state == null
							|| (System.currentTimeMillis() - state.getLastUpdate()) > 180000)
							&& !"groups".equals(endpoint.getCategory())) {
						EndpointStateService.startActionGetStateEndpoint(HarmonyService.this, accessToken, hubId, endpoint.getId(),
								endpoint.getType(), 0);
					}
				}
                // Scenes use the same three-minute rule, keyed by scene id and endpointType, and
                // are never skipped.
                for (Scene scene : scenes) {
                    EndPointState state = DatabaseManager.getInstance(HarmonyService.this).getEndpointStateById(scene.getId(), scene.getEndpointType());
                    if (state == null
                            || (System.currentTimeMillis() - state.getLastUpdate()) > 180000) {
                        EndpointStateService.startActionGetStateEndpoint(HarmonyService.this, accessToken, hubId, scene.getId(),
                                scene.getEndpointType(), 0);
                    }
                }
                // Both lists are saved before the step changes and the card broadcast goes out, so
                // receivers read fresh data.
                DatabaseManager.getInstance(HarmonyService.this).saveGroups(endpoints);
                DatabaseManager.getInstance(HarmonyService.this).saveScenes(scenes);
                mPrefs.setStep(MainActivity.STEP_SUCCESS);

                Utils.sendBroadcastUpdateCard(HarmonyService.this);
                
            } else if (response.has("code")) {
                if (HttpConstants.UNAUTHORIZED == response.getInt("code")) {
                    Utils.signOut(HarmonyService.this, true);
                } else if (HttpConstants.REQUESTED_HOST_UNAVAILABLE == response.optInt("code")) {
                    sendJsonError(DialogActivity.ERROR_INTERNET_CONNECTION, HttpConstants.REQUESTED_HOST_UNAVAILABLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mPrefs.setStep(MainActivity.STEP_ERROR_HUB);
            sendJsonError(DialogActivity.ERROR_HUB_OFFLINE, HttpConstants.TIMEOUT);
        }
    }

    /**
     * ORs each member's caps bits into the group's caps. For example, group caps 0b0001 and member
     * caps 0b0110 give 0b0111. Member ids that match no endpoint in the list are skipped, and the
     * break stops at the first endpoint with that id.
     */
    private void updateGroupEndpoint(Endpoint endpoint, ArrayList<Endpoint> endpoints) {
        if (endpoint.getEndpoints() != null && endpoint.getEndpoints().length > 0) {
            for (String epId : endpoint.getEndpoints()) {
                for (Endpoint e : endpoints) {
                    if (e.getId().equals(epId)) {
                        endpoint.setCaps((short) (endpoint.getCaps() | e.getCaps()));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the given type on every listed member found in endpointList. Only the first endpoint
     * with a matching id is changed.
     */
    private void changeTypeForEndpoints(String type, String[] endpoints, List<Endpoint> endpointList) {
        for (String epId : endpoints) {
            for (Endpoint endpoint : endpointList) {
                if (endpoint.getId().equals(epId)) {
                    endpoint.setType(type);
                    break;
                }
            }
        }
    }

    /**
     * Reads hub state and refuses while activityStatus is 1 or 3. It then either shows a relaunch
     * dialog or sends the start or end rule. The code of whichever reply remains decides the
     * result, and the method returns true unless a handled error code is found.
     */
    private boolean handleActionRuleActivity(String accessToken, String hubId, String activityId, boolean start, boolean isImmediately) {
        try {
            JSONObject stateResponse = new JSONObject(ServerManager.getHubState(hubId, accessToken));
            JSONObject jsonResponse = stateResponse;
            if (!TextUtils.isEmpty(hubId)) {
                Hub hub = HubManager.getInstance().getHub();
                if (hub == null) {
                    hub = new Hub();
                }

                JSONObject dataObj = stateResponse.optJSONObject("data");
                if (dataObj != null) {
                    hub.setCurrentAvActivity(dataObj.optString("currentAvActivity"));
                    hub.setRunningActivities(dataObj.optJSONArray("currentActivities"));
                    if (dataObj.optInt("activityStatus") == 1 || dataObj.optInt("activityStatus") == 3) {
                        sendJsonError(DialogActivity.ERROR_START_MULTIPLE_ACTIVITY, HttpConstants.MULTIPLE_START_ACTIVITY);
                        return false;
                    }
                    // A start for an already running activity, without isImmediately, asks the
                    // user through a dialog. jsonResponse then remains the hub state reply, and
                    // its code is what gets checked below.
                    if (hub.getRunningActivities() != null && hub.getRunningActivities().contains(activityId) && start && !isImmediately) {
                        Intent dialogIntent = new Intent(this, DialogActivity.class);
                        dialogIntent.putExtra("error_type", DialogActivity.MESSAGE_RELAUNCH_ACTIVITY);
                        dialogIntent.putExtra("activity_id", activityId);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                    } else {
                        jsonResponse = new JSONObject(ServerManager.ruleHarmonyActivity(accessToken, activityId, hubId, start));
                    }
                }
            }

            // The code is read as a double and compared with the integer constants. A missing code
            // throws JSONException, and the catch sends an activity-fail error before falling
            // through to return true.
            final double code = jsonResponse.getDouble("code");
            final String msg = jsonResponse.optString("msg");

            // No sign-out happens here. A toast is shown only when the reply has a message and at
            // least one activity has been started.
            if (HttpConstants.UNAUTHORIZED == code) {
                if (!TextUtils.isEmpty(msg) && Harmony.getInstance().getCountActivitiesStarted() > 0) {
                    // A Toast needs a Looper thread, and this worker thread has none, so the toast
                    // is posted to the main looper.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HarmonyService.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
                return false;
            } else if (HttpConstants.REQUESTED_HOST_UNAVAILABLE == code) {
                sendJsonError(DialogActivity.ERROR_INTERNET_CONNECTION, HttpConstants.REQUESTED_HOST_UNAVAILABLE);
                return false;
            } else if (HttpConstants.UNSUPPORTING_CONTROL == code) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("error_type", DialogActivity.MESSAGE_ACTIVITY_LAUNCH_FAILURE);
                // The code is put as a double, because it was read with getDouble.
                intent.putExtra("code", code);
                HarmonyActivity ha = DatabaseManager.getInstance(this).getActivityById(activityId);
                if (ha != null) {
                    intent.putExtra("device_name", ha.getName());
                }
                startActivity(intent);
                return false;
            } else if (jsonResponse.optInt("code") > HttpConstants.OK) {
                sendJsonError(DialogActivity.ERROR_ACTIVITY_FAIL, HttpConstants.TIMEOUT);
                mPrefs.setStep(MainActivity.STEP_ERROR_ACTIVITY);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonError(DialogActivity.ERROR_ACTIVITY_FAIL, HttpConstants.TIMEOUT);
            mPrefs.setStep(MainActivity.STEP_ERROR_ACTIVITY);
        }
        return true;
    }

    /**
     * The reply is only acted on while an access token is saved in preferences, so a reply that
     * arrives after sign-out is ignored. A reply with a code is an error. Without a code, the
     * reply is parsed by Gson into DiscoveredHubs.
     */
    private void handleActionUpdateHubs(String accessToken) {
        try {
            final JSONObject response = new JSONObject(ServerManager.discoverHubs(accessToken));
            if (!TextUtils.isEmpty(mPrefs.getAccessToken())) {
                if (response.has("code")) {
                    if (HttpConstants.UNAUTHORIZED == response.getInt("code")) {
                        Utils.signOut(HarmonyService.this, true);
                    } else if (HttpConstants.REQUESTED_HOST_UNAVAILABLE == response.optInt("code")) {
                        sendJsonError(DialogActivity.ERROR_INTERNET_CONNECTION, HttpConstants.REQUESTED_HOST_UNAVAILABLE);
                    } else {
                        Intent intent = new Intent("com.jalnovia.harmony.UPDATE_HUBS");
                        intent.putExtra("code", response.getInt("code"));
                        // getString throws when "msg" is missing. The catch then sends a server
                        // timeout error instead of this broadcast.
                        intent.putExtra("msg", response.getString("msg"));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                } else {
                    final GsonBuilder gsonBuilder = new GsonBuilder();
                    final Gson gson = gsonBuilder.create();
                    final DiscoveredHubs discoveredHubs = gson.fromJson(response.toString(), DiscoveredHubs.class);
                    ArrayList<Hub> hubs = new ArrayList<>(discoveredHubs.getHubs().size());
                    // Each hub gets its id from the map key. A hub without a response object is
                    // marked "offline". Otherwise its name and account email come from the
                    // response data.
                    for (Map.Entry<String,Hub> h : discoveredHubs.getHubs().entrySet()){
                        String id = h.getKey();
                        Hub hub = h.getValue();
                        hub.setId(id);
                        Response hubResp = hub.getResponse();
                        if (hubResp == null) {
                            hub.setStatus("offline");
                        } else {
                            String name = hubResp.getData().getName();
                            String accountEmail = hubResp.getData().getUser();
                            hub.setEmail(accountEmail);
                            hub.setName(name);
                        }
                        hubs.add(hub);
                    }
                    DatabaseManager.getInstance(HarmonyService.this).saveHubs(hubs);
                    Intent intent = new Intent("com.jalnovia.harmony.UPDATE_HUBS");
                    intent.putExtra("code", HttpConstants.OK);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonError(DialogActivity.ERROR_SERVER_TIMEOUT, HttpConstants.TIMEOUT);
        }
    }

    /**
     * Updates the hub's current and running activities from the reply. It returns false only for
     * an UNAUTHORIZED code or a parse failure. After a host-unavailable error it still returns
     * true, so the chain goes on to the activity update.
     */
    private boolean handleActionGetStateHub(String hubId, String accessToken) {
        boolean result = false;
        try {
            final JSONObject jsonResponse = new JSONObject(ServerManager.getHubState(hubId, accessToken));
            if (!TextUtils.isEmpty(hubId)) {
                Hub hub = HubManager.getInstance().getHub();
                if (hub == null) {
                    hub = new Hub();
                }

                JSONObject dataObj = jsonResponse.optJSONObject("data");
                if (dataObj != null) {
                    hub.setCurrentAvActivity(dataObj.optString("currentAvActivity"));
                    hub.setRunningActivities(dataObj.optJSONArray("currentActivities"));
                }
            }

            if (HttpConstants.UNAUTHORIZED == jsonResponse.getInt("code")) {
                Utils.signOut(HarmonyService.this, true);
            } else {
                if (HttpConstants.REQUESTED_HOST_UNAVAILABLE == jsonResponse.optInt("code")) {
                    sendJsonError(DialogActivity.ERROR_INTERNET_CONNECTION, HttpConstants.REQUESTED_HOST_UNAVAILABLE);
                }
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mPrefs.setStep(MainActivity.STEP_ERROR_HUB);
            sendJsonError(DialogActivity.ERROR_HUB_OFFLINE, HttpConstants.TIMEOUT);
        }
        return result;
    }

    /**
     * Sends the new state for the given device ids and reacts to the reply code. SET_AUTO_STATE
     * and RETRY_AUTO_STATE open the device-status dialog. Any other code except OK is sent as a
     * global error broadcast with "only_ok" set.
     */
    private void handleActionSetEndpoint(String accessToken, String hubId, String[] deviceId, EndPointState state) {
        try {
            final JSONObject response = new JSONObject(ServerManager.setEndpointState(accessToken, hubId, deviceId, state));
            final double code = response.getDouble("code");
            if (HttpConstants.UNAUTHORIZED == code) {
                Utils.signOut(HarmonyService.this, true);
            } else if (HttpConstants.REQUESTED_HOST_UNAVAILABLE == code) {
                sendJsonError(DialogActivity.ERROR_INTERNET_CONNECTION, HttpConstants.REQUESTED_HOST_UNAVAILABLE);
            } else if (HttpConstants.SET_AUTO_STATE == code || HttpConstants.RETRY_AUTO_STATE == code) {
                Intent intent = new Intent(this, DialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("error_type", DialogActivity.ERROR_UNABLE_GET_DEVICE_STATUS);
                intent.putExtra("code", code);
                // The device name for the dialog is looked up by the id of the state object, not
                // by deviceId.
                Endpoint endpoint = DatabaseManager.getInstance(this).getEndpointById(state.getId());
                if (endpoint != null) {
                    intent.putExtra("device_name", endpoint.getName());
                }
                startActivity(intent);
            } else {
                if(code != HttpConstants.OK) {
                    final Intent intent = new Intent("com.jalnovia.harmony.ERROR");
                    intent.putExtra("error_type", DialogActivity.ERROR_ACTIVITY_FAIL);
                    intent.putExtra("only_ok", true);
                    intent.putExtra("code", code);
                    sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            // A parse failure is reported as the hub being offline, with code TIMEOUT.
            e.printStackTrace();
            final Intent intent = new Intent("com.jalnovia.harmony.ERROR");
            intent.putExtra("error_type", DialogActivity.ERROR_HUB_OFFLINE);
            intent.putExtra("only_ok", true);
            intent.putExtra("code", HttpConstants.TIMEOUT);
            sendBroadcast(intent);
        }
    }

    /**
     * Sends a global broadcast through Context.sendBroadcast rather than LocalBroadcastManager. It
     * has no "only_ok" extra, unlike the broadcasts in handleActionSetEndpoint.
     */
    private void sendJsonError(int errorType, int responseCode) {
        Intent intent = new Intent("com.jalnovia.harmony.ERROR");
        intent.putExtra("error_type", errorType);
        intent.putExtra("code", responseCode);
        sendBroadcast(intent);
    }
}

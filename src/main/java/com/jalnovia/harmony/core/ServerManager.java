/*
 * Makes blocking HTTP calls to the backend, whose host, and for login the domain, is read from
 * BackendChannel on each call. Each public method builds its URL, logs it, replaces the shared
 * static OkHttpClient with a newly built one, executes the request synchronously and returns the
 * response body as a String, so callers must run it off the main thread. All calls except login
 * send the access token as a Bearer header. A non-2xx status is reported to Flurry, and every
 * method but validateCredentials then swaps the body for a small JSON object holding the status
 * code and message; an unresolvable host yields {"code":434}.
 */
package com.jalnovia.harmony.core;

import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.jalnovia.harmony.log.Logger;
import com.jalnovia.harmony.model.EndPointState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager {

    private static final String TAG = "ServerManager";
    private static Logger logger = Logger.getInstance();
    /**
     * Content type for the JSON body sent by setEndpointState; the other POSTs send a form body or
     * an empty body with no media type.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Initial client with 60-second timeouts; every public method overwrites this field before its
     * request, so it holds whichever client the most recent call built.
     */
    static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build();

    /**
     * Requests an OAuth2 password-grant token: scope, domain, client id and the URL-encoded email
     * go in the query string, while the password travels only in the form body. Unlike the other
     * methods, a non-2xx response returns the server's body unchanged after reporting it, so
     * callers must read any error from that body.
     */
    public static String validateCredentials(String email,
                                             String password) {
        String outputResponse = "";
        BackendChannel backendChannel = BackendChannel.getInstance();
        // Host and domain are read at call time, so values changed in BackendChannel apply to the
        // next login.
        String host = backendChannel.getHostName();
        String domain = backendChannel.getDomain();
        // The URL for logging and reporting, with a masked password; the real one goes in the body
        String urlWithoutPassword = String.format("%s/oauth2/token?scope=remote&password=xxxx" +
                        "&logitech_domain=%s&client_id=YOUR_CLIENT_ID&username=%s&grant_type=password",
                host,
                domain,
                email);
        String url = "";
        try {
            url = String.format("%s/oauth2/token?scope=remote" +
                            "&logitech_domain=%s&client_id=YOUR_CLIENT_ID&username=%s&grant_type=password",
                    host,
                    domain,
                    URLEncoder.encode(email, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the attempt is logged even if encoding throws; the log shows
            // the email but not the password.
            logger.log(String.format("%s %s %s", TAG, "validateCredentials", "email: " + email), Logger.INFO);
        }
        Log.d(TAG, "Url: " + urlWithoutPassword);

        // Rebuilds the shared client with 60-second connect, read and write timeouts and without
        // retries on connection failure, so a failed request is not sent again.
        client = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        // The password is added as a form field, so it is sent form-encoded in the POST body
        // rather than in the URL.
        Request request = new Request.Builder()
                .post(new FormBody.Builder().add("password", password).build())
                .url(url)
                .build();
        try {
            // execute blocks until the response arrives or a timeout fires; string() then reads
            // the whole body.
            Response response = client.newCall(request).execute();
            outputResponse = response.body().string();
            if (!response.isSuccessful()) {
                int code = response.code();
                sendReport2Flurry(code, urlWithoutPassword);
                Log.e(TAG, "Error: " + code + " " + response.message());
            }
        } catch (UnknownHostException e) {
            // UnknownHostException must be caught before IOException, its superclass, or this
            // branch would not compile; it turns a host lookup failure into {"code":434}.
            outputResponse = "{\"code\":434}";
            Log.e(TAG, "Error: 434 ");
        } catch (IOException e) {
            // Other I/O failures, such as a timeout, leave outputResponse as the empty string it
            // started with.
            e.printStackTrace();
        }
        return outputResponse;
    }

    public static String discoverHubs(String accessToken) {
        String outputResponse = "";
        String host = BackendChannel.getInstance().getHostName();
        String url = String.format("%s/cloudapi/discover",
                host);
        Log.d(TAG, "Url: " + url);
        logger.log(String.format("%s %s %s", TAG, "discoverHubs", "uri: " + url), Logger.INFO);

        // Uses the same 60-second connect, read and write timeouts as login; the later methods set
        // only a 30-second connect timeout.
        client = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        // GET with the token sent as "Bearer <token>"; a null token is sent as the literal text
        // Bearer null.
        Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", String.format("Bearer %s",
                        accessToken))
                .build();
        try {
            Response response = client.newCall(request).execute();
            // The body is read before the status check so that it is logged even when the request
            // failed.
            outputResponse = response.body().string();
            Log.d(TAG, outputResponse);
            if (!response.isSuccessful()) {
                int code = response.code();
                // On failure the body is replaced by a synthesized object. For example, a 401 with
                // message Unauthorized gives {"code":401, "msg":"Unauthorized"}.
                outputResponse = "{\"code\":" + code + ", \"msg\":\"" + response.message() + "\"}";
                sendReport2Flurry(code, url);
                Log.e(TAG, "Error: " + code + " " + response.message());
            }
        } catch (UnknownHostException e) {

            outputResponse = "{\"code\":434}";
            Log.e(TAG, "Error: 434 ");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputResponse;
    }

    /**
     * Fetches every activity of one hub: hubId 42 gives host/cloudapi/hub/42/activity/all.
     */
    public static String retrieveHarmonyActivities(String accessToken, String hubId) {

        String outputResponse = "";
        String host = BackendChannel.getInstance().getHostName();
        String url = String.format("%s/cloudapi/hub/%s/activity/all",
                host,
                hubId);

        logger.log(String.format("%s %s %s", TAG, "retrieveHarmonyActivities", "uri: " + url), Logger.INFO);

        Log.d(TAG, "Url: " + url);

        // Only the connect timeout is set here, to 30 seconds; read and write timeouts keep
        // OkHttp's defaults.
        client = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", String.format("Bearer %s",
                        accessToken))
                .build();
        try {
            Response response = client.newCall(request).execute();
            outputResponse = response.body().string();
            Log.d(TAG, outputResponse);
            if (!response.isSuccessful()) {
                int code = response.code();
                outputResponse = "{\"code\":" + code + ", \"msg\":\"" + response.message() + "\"}";
                sendReport2Flurry(code, url);
                Log.e(TAG, "Error: " + code + " " + response.message());
            }
        } catch (UnknownHostException e) {

            outputResponse = "{\"code\":434}";
            Log.e(TAG, "Error: 434 ");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputResponse;

    }

    /**
     * Starts or ends one activity on a hub: isStart true posts to .../activity/<activityId>/start,
     * and false posts to .../end. A successful body is returned as is.
     */
    public static String ruleHarmonyActivity(String accessToken, String activityId, String hubId, boolean isStart) {

        // Starts as null, but each path below assigns it, so the method does not return null.
        String outputResponse = null;
        String host = BackendChannel.getInstance().getHostName();
        String url = String.format("%s/cloudapi/hub/%s/activity/%s/%s",
                host,
                hubId,
                activityId,
                isStart ? "start" : "end");
        Log.d(TAG, "Url: " + url);
        logger.log(String.format("%s %s %s", TAG, "ruleHarmonyActivity", "uri: " + url), Logger.INFO);
        client = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        // OkHttp requires a body for POST, so an empty one with no media type is sent.
        Request request = new Request.Builder()
                .method("POST", RequestBody.create(null, ""))
                .url(url)
                .header("Authorization", String.format("Bearer %s", accessToken))
                .build();
        try {
            Response response = client.newCall(request).execute();
            outputResponse = response.body().string();
            // Logs the activity id next to the body so start and end results can be matched in
            // logcat.
            Log.d(TAG, "activity id = " + activityId + " response " + outputResponse);
            if (!response.isSuccessful()) {
                int code = response.code();
                outputResponse = "{\"code\":" + code + ", \"msg\":\"" + response.message() + "\"}";
                sendReport2Flurry(code, url);
                Log.e(TAG, "Error: " + code + " " + response.message());
            }
        } catch (UnknownHostException e) {

            outputResponse = "{\"code\":434}";
            Log.e(TAG, "Error: 434 ");

        } catch (Exception e) {
            e.printStackTrace();
            // Catches any Exception, not only I/O. This fallback stores the code as the string
            // "408", unlike the numeric codes elsewhere, so parsers must accept both forms.
            outputResponse = "{\"code\":\"408\", \"msg\":\"" + e.getMessage() + "\"}";
        }
        return outputResponse;

    }

    /**
     * Reads the state of one hub, or the account-level state when hubId is null or empty. For
     * example, hubId 7 gives host/cloudapi/hub/7/state, and an empty hubId gives
     * host/cloudapi/state.
     */
    public static String getHubState(String hubId, String accessToken) {
        String outputResponse = "";
        String host = BackendChannel.getInstance().getHostName();
        String url = String.format("%s/cloudapi%s/state",
                host,
                TextUtils.isEmpty(hubId) ? "" : "/hub/" + hubId);

        logger.log(String.format("%s %s %s", TAG, "getHubState", "uri: " + url), Logger.INFO);
        Log.d(TAG, "Url: " + url);
        client = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", String.format("Bearer %s", accessToken))
                .build();
        try {
            Response response = client.newCall(request).execute();
            outputResponse = response.body().string();
            Log.d(TAG, outputResponse);
            if (!response.isSuccessful()) {
                int code = response.code();
                outputResponse = "{\"code\":" + code + ", \"msg\":\"" + response.message() + "\"}";
                sendReport2Flurry(code, url);
                Log.e(TAG, "Error: " + code + " " + response.message());
            }
        } catch (UnknownHostException e) {
            outputResponse = "{\"code\":434}";
            Log.e(TAG, "Error: 434 ");

        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputResponse;
    }

    public static String getEndpoints(String hubId, String accessToken) {
        String outputResponse = "";
        String host = BackendChannel.getInstance().getHostName();
        // Follows the same hub-or-account choice as getHubState: an empty hubId lists endpoints at
        // host/cloudapi/endpoint/all.
        String url = String.format("%s/cloudapi%s/endpoint/all",
                host,
                TextUtils.isEmpty(hubId) ? "" : "/hub/" + hubId);

        logger.log(String.format("%s %s %s", TAG, "getEndpoints", "uri: " + url), Logger.INFO);
        Log.d(TAG, "Url: " + url);
        client = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", String.format("Bearer %s", accessToken))
                .build();
        try {
            Response response = client.newCall(request).execute();
            outputResponse = response.body().string();
            Log.d(TAG, outputResponse);
            if (!response.isSuccessful()) {
                int code = response.code();
                outputResponse = "{\"code\":" + code + ", \"msg\":\"" + response.message() + "\"}";
                sendReport2Flurry(code, url);
                Log.e(TAG, "Error: " + code + " " + response.message());
            }
        } catch (UnknownHostException e) {
            outputResponse = "{\"code\":434}";
            Log.e(TAG, "Error: 434 ");

        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputResponse;
    }

    /**
     * Logs one Flurry error event carrying the URL and the status code as text, so each non-2xx
     * response is counted by endpoint and code.
     */
    private static void sendReport2Flurry(int code, String uri) {

        Map<String, String> map = new HashMap<>(2);
        map.put(EventConstants.KeysOfEvents.URL, uri);
        map.put(EventConstants.KeysOfEvents.CODE, String.valueOf(code));
        FlurryAgent.logEvent(EventConstants.Events.ERROR_EVENT, map);
    }

    /**
     * Reads one endpoint's state, with the urn inserted into the path unencoded. For example, hub
     * 7 and urn abc give host/cloudapi/hub/7/endpoint/abc/state.
     */
    public static String getEndpointState(String accessToken, String urn, String hubId) {
        String outputResponse = "";
        String host = BackendChannel.getInstance().getHostName();
        String url = String.format("%s/cloudapi/hub/%s/endpoint/%s/state",
                host,
                hubId,
                urn);

        logger.log(String.format("%s %s %s", TAG, "getEndpointState", "uri: " + url), Logger.INFO);
        Log.d(TAG, "Url: " + url);
        client = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", String.format("Bearer %s", accessToken))
                .build();
        try {
            Response response = client.newCall(request).execute();
            outputResponse = response.body().string();
            Log.d(TAG, outputResponse);
            if (!response.isSuccessful()) {
                int code = response.code();
                outputResponse = "{\"code\":" + code + ", \"msg\":\"" + response.message() + "\"}";
                sendReport2Flurry(code, url);
                Log.e(TAG, "Error: " + code + " " + response.message());
            }
        } catch (UnknownHostException e) {
            outputResponse = "{\"code\":434}";
            Log.e(TAG, "Error: 434 ");

        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputResponse;
    }

    /**
     * Sets one state on several endpoints with a single JSON POST. A JSONException from building
     * the body propagates to the caller, while network failures are handled as in the GET methods.
     */
    public static String setEndpointState(String accessToken, String hubId,
                                          String[] deviceUrnList, EndPointState state) throws JSONException {

        String outputResponse = "";
        String host = BackendChannel.getInstance().getHostName();
        String url = String.format("%s/cloudapi/hub/%s/endpoint/state",
                host,
                hubId);

        logger.log(String.format("%s %s %s", TAG, "getEndpointState", "uri: " + url), Logger.INFO);
        Log.d(TAG, "Url: " + url);
        client = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        // Maps each URN to the same state object, so urns a and b give {"a":{...},"b":{...}}. A
        // duplicate URN overwrites its own key, and an empty array sends {}.
        JSONObject jsonMap = new JSONObject();
        // generateJsonForRequest runs once, before the loop, so a null state throws
        // NullPointerException here before any request is made.
        JSONObject stateJson = state.generateJsonForRequest();
        for (String urn : deviceUrnList) {
            jsonMap.put(urn, stateJson);
        }
        Log.d(TAG, " request = " + jsonMap.toString());
        // The body carries the JSON media type, so the server receives Content-Type
        // application/json; charset=utf-8.
        RequestBody body = RequestBody.create(JSON, jsonMap.toString());
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .header("Authorization", String.format("Bearer %s", accessToken))
                .build();
        try {
            Response response = client.newCall(request).execute();
            outputResponse = response.body().string();
            Log.d(TAG, outputResponse);
            if (!response.isSuccessful()) {
                int code = response.code();
                outputResponse = "{\"code\":" + code + ", \"msg\":\"" + response.message() + "\"}";
                sendReport2Flurry(code, url);
                Log.e(TAG, "Error: " + code + " " + response.message());
            }
        } catch (UnknownHostException e) {
            outputResponse = "{\"code\":434}";
            Log.e(TAG, "Error: 434 ");

        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputResponse;
    }

    /**
     * Starts or ends a scene the way ruleHarmonyActivity does for activities, but only IOException
     * is caught. Any other I/O failure returns {"code":"408", ...} with the exception message,
     * while a runtime exception reaches the caller.
     */
    public static String updateSceneState(String accessToken, String sceneId, String hubId, boolean stateScene) {
        String outputResponse = null;
        String host = BackendChannel.getInstance().getHostName();
        String url = String.format("%s/cloudapi/hub/%s/scene/%s/%s",
                host,
                hubId,
                sceneId,
                stateScene ? "start" : "end");
        Log.d(TAG, "Url: " + url);
        logger.log(String.format("%s %s %s", TAG, "updateSceneState", "uri: " + url), Logger.INFO);
        client = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        // Sends an empty body with no media type, as in ruleHarmonyActivity.
        Request request = new Request.Builder()
                .method("POST", RequestBody.create(null, ""))
                .url(url)
                .header("Authorization", String.format("Bearer %s", accessToken))
                .build();
        try {
            Response response = client.newCall(request).execute();
            outputResponse = response.body().string();
            Log.d(TAG, "scene id = " + sceneId + " response " + outputResponse);
            if (!response.isSuccessful()) {
                int code = response.code();
                outputResponse = "{\"code\":" + code + ", \"msg\":\"" + response.message() + "\"}";
                sendReport2Flurry(code, url);
                Log.e(TAG, "Error: " + code + " " + response.message());
            }
        } catch (UnknownHostException e) {

            // UnknownHostException is caught first, so a host lookup failure gives the numeric 434
            // object rather than the 408 fallback.
            outputResponse = "{\"code\":434}";
            Log.e(TAG, "Error: 434 ");

        } catch (IOException e) {
            e.printStackTrace();
            outputResponse = "{\"code\":\"408\", \"msg\":\"" + e.getMessage() + "\"}";
        }
        return outputResponse;
    }


}

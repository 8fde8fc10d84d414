/*
 * A single background thread that runs this app's backend HTTP requests one at a time and reports
 * each result through a callback interface. Most public request methods wrap their work in an
 * ExplosiveRunnable. enqueueCommand pairs that work with its callback on a blocking queue, and
 * run() takes and executes each Command in order, so every callback fires on this worker thread.
 * JSON calls go through doJsonPost or doGet, which use wrapWithCookies to attach the shared cookie
 * store and any OAuth bearer token. wrapWithCookies then tells the LoginSessionManager whether a
 * session that existed before the call is still alive. A 401 on a POST triggers one token refresh
 * and one retry. Cookies persist across restarts through saveState and loadState, and queued
 * commands only run once the thread has been started.
 */
package com.melvotix.vivokeyapp;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.melvotix.vivokeyapp.HttpWrapper.ConnectionFactory;
import com.melvotix.vivokeyapp.HttpWrapper.FormDataElement;
import com.melvotix.vivokeyapp.HttpWrapper.HttpError;
import com.melvotix.vivokeyapp.HttpWrapper.MultipartFormData;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commands are taken from a FIFO queue by this one thread and run to completion one after another,
 * so a later request never starts before an earlier one has finished.
 */
public class BackendWorker extends Thread implements BackendComms {
    public static final String MELVOTIX_REQUESTOR_ID = "VIVOVIVOVIVOVIVOVIVOVIVOVIVOVIVO";
    public static final String MELVOTIX_REQUESTOR_NAME = "Acme";
    /**
     * Sent as "messaging_version" by registerFcmDeviceId and registerAppForChipWithPin.
     */
    private static final int APP_MESSAGING_VERSION = 2;

    private static final String DEFAULT_SERVER_URL_PROD = "https://api.service.example";

    public static final String DEFAULT_SERVER_URL = DEFAULT_SERVER_URL_PROD;
    public static final String DEFAULT_SERVER_URL_DEV = "http://192.168.1.5:8000";

    /**
     * Prefixed to most JSON endpoints. The user-image, requestor-logo and avatar-upload paths, and
     * pushCustomApp's "/setup", are sent without it.
     */
    private static final String BACKEND_API_PATH = "/v1.0";
    private static final String TAG = "BackendWorker";
    private static final String REQUESTOR_LOGO_PATH_PREFIX = "/requestor_logo/";
    /**
     * isLoggedIn looks for an unexpired cookie with this name to decide whether a session exists.
     */
    private static final String SESSION_COOKIE_NAME = "sessionid";
    /**
     * Set from the deviceId constructor argument. It is sent as "app_id" in auth responses and as
     * "device_id" in challenge requests, and it forms part of the /app/<id>/register paths.
     */
    private final String appId;

    private AuthInitiatorDelegate authInitiatorDelegate = null;
    private LoginSessionManager loginSessionManager = null;
    /**
     * Shared by every HttpWrapper built here except pushCustomApp's, so a session cookie set by
     * one request is available to the next. clearCookies, saveState and loadState act on its
     * store.
     */
    private CookieManager cookieManager = new CookieManager();
    private ProfileUploadListener profileUploadListener = null;
    /**
     * Holds the last value given to notifyProfileUploadProgress, so a listener attached later can
     * be told the current state at once.
     */
    private boolean profileUploadInProgress = false;
    private String server;
    /**
     * Supplies the bearer token read by wrapWithCookies and performs token refreshes through the
     * current connectionFactory.
     */
    private OAuthManager oaManager;
    /**
     * Replaced on every useServer call. Every request built afterwards uses the new factory, and
     * so the new server.
     */
    private ConnectionFactory connectionFactory;
    private boolean requestExit = false;
    /**
     * A LinkedBlockingQueue created without a capacity is bounded only by Integer.MAX_VALUE, so
     * put does not wait for space in practice.
     */
    private LinkedBlockingQueue<Command> queue = new LinkedBlockingQueue<>();

    /**
     * The constructor does not start the thread; the caller must call start() before any queued
     * command can run.
     */
    BackendWorker(Context context, String server, boolean allowSelfSigned, String deviceId) {
        super();
        useServer(server, allowSelfSigned);
        this.appId = deviceId;
        oaManager = new OAuthManager(context);
    }

    // TODO: use a handler with messages for thread-safety
    public void setProfileUploadListener(ProfileUploadListener listener){
        // Reports the current upload state straight away, so a listener attached mid-upload still
        // learns an upload is running. Passing null throws here; use clearProfileUploadListener to
        // detach.
        profileUploadListener = listener;
        profileUploadListener.profileUploadInProgress(profileUploadInProgress);
    }
    public void clearProfileUploadListener(){
        profileUploadListener = null;
    }

    public void setLoginSessionManager(LoginSessionManager manager) {
        loginSessionManager = manager;
    }

    public void clearCookies() {
        // Removing the session cookie makes isLoggedIn false, so later requests send no session
        // cookie and report neither refresh nor expiry until a new session cookie arrives.
        cookieManager.getCookieStore().removeAll();
    }

    /**
     * Production always uses the default factory, which relies on the platform's own certificate
     * checks.
     */
    void useProdServer() {
        useServer(DEFAULT_SERVER_URL_PROD, false);
    }

    public void useServer(String server, boolean allowSelfSigned) {
        this.server = server;


        // Cleared first so the null check below can tell whether the debug factory was built. If
        // its construction throws, the stack trace is printed and the default factory is used
        // instead.
        connectionFactory = null;

        if (allowSelfSigned) {
            try {
                connectionFactory = new DebugConnectionFactory(server);
            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                e.printStackTrace();
            }
        }

        if (connectionFactory == null) {
            connectionFactory = new DefaultConnectionFactory(server);
        }
    }

    public String getServer() {
        return server;
    }

    public void setAuthInitiatorDelegate(AuthInitiatorDelegate authInitiatorDelegate) {
        this.authInitiatorDelegate = authInitiatorDelegate;
    }


    /**
     * Command.run calls failure with the exception message and the code "bad-response" when a
     * queued runnable throws IOException, HttpError or JSONException.
     */
    interface Response {
        void failure(String message, String code);
    }

    public interface ProfileUploadListener {
        void profileUploadInProgress(boolean inProgress);
    }

    public interface AuthInitiatorDelegate {
        /**
         * Must call either success or failure or don't call anything to nope out
         */
        void doChipAuth(Auth auth, AuthResponseResponse response);
    }

    public interface ClaimedResponse extends Response {
        void success(boolean claimed, String uid);
    }

    public interface GotUserResponse extends Response {
        void success();
    }

    public interface BooleanResponse extends Response {
        void success(String message);
    }

    public interface LoginWithTokenResponse extends Response {
        void success(String loginStatus);
    }

    public interface GotTokenResponse extends Response {
        void success(Auth auth, String token);

        void userCancelled();
    }

    public interface GotBitmapResponse extends Response {
        void success(byte[] bitmapBytes);
    }

    /**
     * Has two failure methods. postAuthResponse calls the three-argument one, carrying the chip
     * uid, when the server answers success=false. Exceptions thrown while the command runs reach
     * the inherited two-argument one through Command.
     */
    public interface AuthResponseResponse extends Response {
        void success(String uid, Auth auth, JSONObject response);

        /**
         * Won't have been shown error already
         */
        void failure(String uid, String message, String code);

        /**
         * This is called if the user taps 'Cancel' during the TAM1 auth process
         */
        void userCancelled();

        /**
         * UI can choose to show a visual response and return true to indicate so
         * else return false to allow other visuals such as toast to show
         */
        boolean showVisualFailureResponse(String errorCode);
    }

    public interface GetImplantsResponse extends Response {
        void success(JSONArray implants);
    }

    public interface AdvancedSettingsResponse extends Response {
        void success(JSONObject profile, JSONArray devices, JSONArray oauth_tokens, List<CustomApp> customApps);
    }

    public interface ProfileResponse extends Response {
        void success(JSONObject profile);
    }

    public interface UserContentResponse extends Response {
        void success(byte[] content);
    }

    public interface CustomAppResponse extends Response {
        void success(CustomApp customApp);
    }

    public interface AuthRequiredResponse extends Response {
        void authRequest(Auth auth);
    }

    public interface AddMelvoTixResponse extends Response {
        void success(String message, String melvotixId);
    }

    public interface RegisterAppForChipWithPinResponse extends Response {
        void success(String userId, String message);
    }

    /**
     * The uid bytes are turned into hex on the caller's thread before queueing, so later changes
     * to the array do not affect the request.
     */
    public void isMiniChipClaimed(final byte[] uid, final ClaimedResponse claimedResponse) {
        final String uidHex = VivoNfc.bytesToHexString(uid);
        enqueueCommand(claimedResponse, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                // Posts with no body and without cookies. wrapWithCookies still adds the bearer
                // token if one is held.
                JSONObject response = doJsonPostNoCookies(BACKEND_API_PATH + "/chip/" + uidHex + "/isclaimed/", null);

                String uidFromServer = null;
                // A JSON null "uid" gives a null uid in the callback. A missing "known" key throws
                // JSONException, which reaches the callback as a "bad-response" failure.
                if (!response.isNull("uid")) {
                    uidFromServer = response.getString("uid");
                }
                claimedResponse.success(response.getBoolean("known"), uidFromServer);
            }
        });
    }

    public void createUserForChip(final String uid, final String pin, final String name, final String email, final GotUserResponse userResponse) {
        enqueueCommand(userResponse, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                JSONObject request = new JSONObject();
                request.put("pin", pin);
                request.put("name", name);
                request.put("email", email);

                // The response body is not read; success is reported whenever the POST returns
                // without throwing.
                doJsonPostNoCookies(BACKEND_API_PATH + "/chip/" + uid + "/newuser/", request);
                userResponse.success();
            }
        });
    }

    public void setUserDetails(final JSONObject details, final BooleanResponse userResponse) {
        enqueueCommand(userResponse, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                JSONObject request = new JSONObject();
                // The caller's object is sent nested under "profile".
                request.put("profile", details);

                JSONObject response = doJsonPost(BACKEND_API_PATH + "/user/", request);
                // optString yields "" when the server sends no message.
                userResponse.success(response.optString("message"));
            }
        });
    }

    public void getUserDetails(final ProfileResponse profileResponse){
        enqueueCommand(profileResponse, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                // The whole response object is handed back, not a nested field.
                JSONObject response = doGet(BACKEND_API_PATH + "/user/" );
                profileResponse.success(response);
            }
        });
    }

    /**
     * Builds the auth-response body used by both postAuthResponse and
     * addMelvoTixToExistingAccount; the latter adds "pin" and "auth_id" to it.
     */
    private JSONObject createAuthResponse(String authMethod, String chipType, String uid, String challenge) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("auth_type", authMethod);

        request.put("app_id", appId);
        request.put("uid", uid);
        request.put("chip_type", chipType);
        request.put("auth_response", challenge);

        return request;
    }

    public void postAuthResponse(final Auth auth, final String authMethod, final String chipTypeString, final String chipUidString,
                                 final String challengeResponseString, final AuthResponseResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject request = createAuthResponse(authMethod, chipTypeString, chipUidString, challengeResponseString);
                Log.d(TAG, "Request " + request.toString());

                JSONObject authResponse = doJsonPost(BACKEND_API_PATH + "/auth/" + auth.authId + "/", request);
                Log.d(TAG, "Response " + authResponse.toString());

                // "success" and, on failure, "message" are required and throw JSONException if
                // absent. "code" falls back to "".
                if (!authResponse.getBoolean("success")) {
                    response.failure(chipUidString, authResponse.getString("message"), authResponse.optString("code"));
                } else {
                    response.success(chipUidString, auth, authResponse);
                }
            }
        });
    }

    /**
     * Posts to the same /auth/<authId>/ endpoint as postAuthResponse, but sends the TAM1 challenge
     * with a cancel flag instead of a chip response.
     */
    public void postAuthCancel(final Auth auth, final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject request = new JSONObject();
                request.put("challenge", auth.tam1_challenge_hex);
                request.put("cancel", true);

                JSONObject authResponse = doJsonPost(BACKEND_API_PATH + "/auth/" + auth.authId + "/", request);
                if (!authResponse.getBoolean("success")) {
                    response.failure(authResponse.getString("message"), authResponse.optString("code"));
                } else {
                    response.success("Cancelled");
                }
            }
        });
    }

    public void registerFcmDeviceId(final String fcmDeviceId, final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                // The OAuth token is refreshed before registering. A refresh that throws ends the
                // command and reaches the callback as a failure, with nothing posted.
                oaManager.refreshToken(connectionFactory);

                JSONObject request = new JSONObject();
                request.put("action", "fcm");
                request.put("token", fcmDeviceId);
                request.put("messaging_version", APP_MESSAGING_VERSION);
                request.put("fcm_news", true);
                JSONObject registerResponse = doJsonPost(BACKEND_API_PATH + "/app/" + appId + "/register/", request);

                if (registerResponse.getBoolean("success")) {
                    response.success(registerResponse.getString("message"));
                } else {
                    response.failure(registerResponse.getString("message"), registerResponse.optString("code"));
                }
            }
        });
    }

    public void registerApp(final BooleanResponse booleanResponse) {
        enqueueCommand(booleanResponse, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                JSONObject request = new JSONObject();
                request.put("action", "app");
                // The device model string is what the server stores as this app's name.
                request.put("name", Build.MODEL);

                JSONObject registerResponse = doJsonPost(BACKEND_API_PATH + "/app/" + appId + "/register/", request);

                if (registerResponse.getBoolean("success")) {
                    booleanResponse.success(registerResponse.getString("message"));
                } else {
                    booleanResponse.failure(registerResponse.getString("message"), registerResponse.optString("code"));
                }
            }
        });
    }

    public void registerAppForChipWithPin(final String pin, final String chipUid, final RegisterAppForChipWithPinResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {


                JSONObject request = new JSONObject();
                request.put("pin", pin);
                request.put("chip_uid", chipUid);
                request.put("name", Build.MODEL);
                request.put("messaging_version", APP_MESSAGING_VERSION);
                JSONObject registerResponse = doJsonPost(BACKEND_API_PATH + "/app/" + appId + "/register-with-pin/", request);

                if (registerResponse.getBoolean("success")) {
                    // A successful answer must include both "user_id" and "message", or
                    // JSONException turns it into a failure.
                    response.success(registerResponse.getString("user_id"), registerResponse.getString("message"));
                } else {
                    response.failure(registerResponse.getString("message"), registerResponse.optString("code"));
                }
            }

        });
    }

    public void addMelvoTixToExistingAccount(final int authId, final String authMethod, final String chipTypeString,
                                     final String chipUidString, final String challengeResponseString, final String pin,
                                     final AddMelvoTixResponse addMelvoTixResponse) {
        enqueueCommand(addMelvoTixResponse, new ExplosiveRunnable() {

            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject request = createAuthResponse(authMethod, chipTypeString, chipUidString, challengeResponseString);
                request.put("pin", pin);
                request.put("auth_id", authId);

                JSONObject response = doJsonPost(BACKEND_API_PATH + "/app/add-melvotix/", request);

                if (response.getBoolean("success")) {
                    // The new id is read from the hyphenated key "implant-id"; if it is missing,
                    // the callback gets a "bad-response" failure.
                    addMelvoTixResponse.success(response.getString("message"), response.getString("implant-id"));
                } else {
                    addMelvoTixResponse.failure(response.getString("message"), response.optString("code", ""));
                }
            }

        });
    }

    public void deleteUserForChip(final String uid, final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                // An empty JSON object is sent as the body, whereas removeDevice and similar calls
                // pass null.
                JSONObject request = new JSONObject();

                JSONObject deleteResponse = doJsonPost(BACKEND_API_PATH + "/chip/" + uid + "/developer/delete_user/", request);
                if (deleteResponse.getBoolean("success")) {
                    response.success("Deleted");
                } else {
                    response.failure(deleteResponse.getString("message"), deleteResponse.optString("code"));
                }
            }
        });
    }

    public void getUserImplants(final GetImplantsResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {

            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject listResponse = doGet(BACKEND_API_PATH + "/user/implants/");

                // Needs "implants" as an array when success is true; anything else throws
                // JSONException.
                if (listResponse.getBoolean("success")) {
                    response.success(listResponse.getJSONArray("implants"));
                } else {
                    response.failure(listResponse.getString("message"), listResponse.optString("code"));
                }
            }

        });
    }

    public void updateImplant(final String uid, final String name, final String scan_action, final String url, final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {

            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject request = new JSONObject();
                request.put("name", name);
                request.put("scan_action", scan_action);
                request.put("url", url);
                JSONObject updateResponse = doJsonPost(BACKEND_API_PATH + "/user/implants/" + uid + "/", request);
                handleStandardBooleanResponse(updateResponse, response);
            }

        });
    }

    public void setChipScanAction(final String chipUid, final String scanAction, final String url, final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {

            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject request = new JSONObject();
                // The scan action travels under the key "action", not "scan_action" as in
                // updateImplant.
                request.put("action", scanAction);
                request.put("url", url);
                JSONObject updateResponse = doJsonPost(BACKEND_API_PATH + "/chip/" + chipUid + "/set_scan_action/", request);
                handleStandardBooleanResponse(updateResponse, response);
            }

        });
    }

    /**
     * An empty array gives an empty list. Any element that is not a JSON object throws
     * JSONException and aborts the whole conversion.
     */
    private List<CustomApp> getCustomAppsFromJson(JSONArray jsonCustomApps) throws JSONException {
        List<CustomApp> customApps = new ArrayList<>();

        for (int i = 0; i < jsonCustomApps.length(); i++) {
            customApps.add(new CustomApp(jsonCustomApps.getJSONObject(i)));
        }

        return customApps;
    }

    public void getAdvancedSettings(final AdvancedSettingsResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {

            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject allResponse = doGet(BACKEND_API_PATH + "/user/advanced_settings/");

                // apps, profile, devices and tokens are all read before success is called, so one
                // missing key turns the whole call into a failure and the callback never gets
                // partial data.
                if (allResponse.getBoolean("success")) {
                    List<CustomApp> customApps = getCustomAppsFromJson(allResponse.getJSONArray("apps"));
                    response.success(allResponse.getJSONObject("profile"),
                            allResponse.getJSONArray("devices"),
                            allResponse.getJSONArray("tokens"),
                            customApps);

                } else {
                    response.failure(allResponse.getString("message"), allResponse.optString("code"));
                }
            }

        });
    }

    public void getUserContent(final String hash, final UserContentResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                // Hits the server directly, outside wrapWithCookies. There is no bearer token, no
                // session-expiry check and no 401 retry, though the shared cookie manager is used.
                String path = "/userimage/" + hash + "/";
                HttpWrapper wrapper = new HttpWrapper(cookieManager, connectionFactory);
                byte[] content = wrapper.doGet(path).data;
                response.success(content);
            }
        });
    }

    public void removeDevice(final String id, final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject deleteResponse = doJsonPost(BACKEND_API_PATH + "/app/" + id + "/delete/", null);
                handleStandardBooleanResponse(deleteResponse, response);
            }
        });
    }

    public void addOrUpdateCustomApp(final CustomApp app, final CustomAppResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject request = new JSONObject();
                request.put("app", app.toJson());
                request.put("action", "update");

                JSONObject updateResponse = doJsonPost(BACKEND_API_PATH + "/app/customapp/", request);
                if (updateResponse.getBoolean("success")) {
                    // The app object returned by the server is delivered, not the one passed in,
                    // so server-assigned fields come through.
                    CustomApp responseApp = new CustomApp(updateResponse.getJSONObject("app"));
                    response.success(responseApp);
                } else {
                    response.failure(updateResponse.optString("message"), updateResponse.optString("code"));
                }
            }
        });
    }

    public void removeCustomApp(final CustomApp app, final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject request = new JSONObject();
                request.put("app", app.toJson());
                request.put("action", "delete");

                JSONObject updateResponse = doJsonPost(BACKEND_API_PATH + "/app/customapp/", request);
                handleStandardBooleanResponse(updateResponse, response);
            }
        });
    }

    /**
     * Talks to the app's own redirectUrl rather than the backend.
     */
    public void pushCustomApp(final CustomApp app, final BooleanResponse response) {
        //ToDo: automatically choose between prod, dev and localhost depending on endpoint client_id/client secret

        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                // This wrapper gets no cookie manager and the default factory, so backend cookies,
                // the bearer token and any self-signed setting do not apply here.
                HttpWrapper wrapper = new HttpWrapper(null, new DefaultConnectionFactory(app.redirectUrl)); //null cookiemanager

                JSONObject request = new JSONObject();
                request.put("client_id", app.client_id);
                request.put("client_secret", app.client_secret);

                JSONObject registerResponse = wrapper.doJsonPost("/setup", request, false);
                Log.d(TAG, registerResponse.toString());

                // Only a "success" that reads as the string "false" counts as failure. For
                // example, {"success":false} gives optString "false", so failure is called. A
                // missing key gives "", which is treated as success.
                if (registerResponse.optString("success").equals("false")) {
                    response.failure(registerResponse.optString("message"), registerResponse.optString("code"));
                } else {
                    response.success("Client Setup Completed!");
                }
            }
        });
    }

    public void requestEmailVerification(final BooleanResponse response){
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject verifyResponse = doJsonPost(BACKEND_API_PATH + "/user/email_verification/", null);
                handleStandardBooleanResponse(verifyResponse, response);
            }
        });
    }

    public void changePin(final String currentPin, final String newPin, final BooleanResponse response){
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject request = new JSONObject();
                request.put("current_pin", currentPin);
                request.put("new_pin", newPin);
                JSONObject verifyResponse = doJsonPost(BACKEND_API_PATH + "/user/pin/", request);
                handleStandardBooleanResponse(verifyResponse, response);
            }
        });
    }

    /**
     * Only "success" is required. "message" and "code" default to "", so {"success":true} calls
     * success("").
     */
    private void handleStandardBooleanResponse(JSONObject jsonResponse, BooleanResponse appResponse) throws JSONException {
        if (jsonResponse.getBoolean("success")) {
            appResponse.success(jsonResponse.optString("message"));
        } else {
            appResponse.failure(jsonResponse.optString("message"), jsonResponse.optString("code"));
        }
    }

    public void removeOAuthToken(final String id, final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject deleteResponse = doJsonPost(BACKEND_API_PATH + "/oauthconsent/" + id + "/delete/", null);
                if (deleteResponse.getBoolean("success")) {
                    // Unlike handleStandardBooleanResponse, "message" is required here even on
                    // success.
                    response.success(deleteResponse.getString("message"));
                } else {
                    response.failure(deleteResponse.getString("message"), deleteResponse.optString("code"));
                }
            }
        });
    }

    public void getLoginTokenChallenge(final AuthRequiredResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject params = new JSONObject();
                params.put("device_id", appId);

                // The challenge comes back inside an "auth" object. constructAuthFromResponse
                // throws JSONException if it is missing, and the caller then gets a failure.
                JSONObject tokenResponse = doJsonPost(BACKEND_API_PATH + "/token/", params);
                Auth auth = constructAuthFromResponse(tokenResponse);

                response.authRequest(auth);
            }
        });
    }

    public void getAddMelvotixChallenge(final AuthRequiredResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {

                JSONObject params = new JSONObject();
                params.put("device_id", appId);

                // Same flow as getLoginTokenChallenge, against the add-to-existing-account token
                // endpoint.
                JSONObject getTokenResponse = doJsonPost(BACKEND_API_PATH + "/app/add-melvotix/token/", params);
                Auth auth = constructAuthFromResponse(getTokenResponse);

                response.authRequest(auth);
            }
        });
    }

    public void refreshOauthToken(final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                // No server reply is inspected; success means the refresh returned without
                // throwing.
                oaManager.refreshToken(connectionFactory);
                response.success("Token refreshed");
            }
        });
    }

    public void loginWithToken(String verifyToken, LoginWithTokenResponse loginWithTokenResponse) {

    }

    public void requestLoginStatus(final BooleanResponse booleanResponse) {
        enqueueCommand(booleanResponse, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                JSONObject statusResponse = doJsonPost(BACKEND_API_PATH + "/login_status/", null);
                handleStandardBooleanResponse(statusResponse, booleanResponse);
            }
        });
    }

    public void downloadAuthRequestorBitmap(final String imageName, final GotBitmapResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                // The image name goes between the prefix and a trailing slash; "logo.png" becomes
                // "/requestor_logo/logo.png/". As with getUserContent, this path skips
                // wrapWithCookies.
                String path = REQUESTOR_LOGO_PATH_PREFIX + imageName + "/";
                HttpWrapper wrapper = new HttpWrapper(cookieManager, connectionFactory);
                byte[] bitmap = wrapper.doGet(path).data;
                response.success(bitmap);
            }
        });
    }

    public void sendNewsNotification(final String title, final String message, final String url, final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                JSONObject params = new JSONObject();
                params.put("title", title);
                params.put("message", message);
                params.put("url", url);
                params.put("type", "news");

                JSONObject notifyResponse = doJsonPost(BACKEND_API_PATH + "/notification/send/", params);
                handleStandardBooleanResponse(notifyResponse, response);

            }
        });
    }

    /**
     * Upload file data
     */
    public void uploadAvatar(final String ext, final byte[] file, final BooleanResponse response) {
        enqueueCommand(response, new ExplosiveRunnable() {
            @Override
            public void run() throws IOException, HttpWrapper.HttpError, JSONException {
                // Set before the upload and cleared in finally, so the listener sees false even
                // when the upload throws. The exception still propagates to Command and reaches
                // the callback as a failure.
                notifyProfileUploadProgress(true);
                try {
                    MultipartFormData formData = new MultipartFormData();
                    FormDataElement fileFormData = FormDataElement.fileElement("file", "avatar", ext, file);
                    formData.add(fileFormData);
                    HttpWrapper wrapper = new HttpWrapper(cookieManager, connectionFactory);
                    JSONObject avatarResponse = wrapper.doMultiPartPost("/set_userimage/", formData);

                    // optString with a null default passes null to success when the server sends
                    // no "hash".
                    String hash = avatarResponse.optString("hash", null);
                    response.success(hash);
                } finally {
                    notifyProfileUploadProgress(false);
                }
            }
        });

    }

    /**
     * Runs on the worker thread, so the listener is called on that thread, not on the thread that
     * set it.
     */
    private void notifyProfileUploadProgress(boolean inProgress){
        profileUploadInProgress = inProgress;
        if(profileUploadListener != null){
            profileUploadListener.profileUploadInProgress(inProgress);
        }
    }

    /**
     * description, requestedByName, requestedByLogo and user_app are optional and stay null when
     * absent. id, tam1 and tam1_key are required, and a missing one throws JSONException.
     */
    private Auth constructAuthFromResponse(JSONObject response) throws JSONException {

        JSONObject authObject = response.getJSONObject("auth");

        String description = null;
        if (authObject.has("description")) {
            description = authObject.getString("description");
        }
        String requestedByName = null;
        if (authObject.has("requestedByName")) {
            requestedByName = authObject.getString("requestedByName");
        }
        String requestedByLogo = null;
        if (authObject.has("requestedByLogo")) {
            requestedByLogo = authObject.getString("requestedByLogo");
        }
        String userapp = null;
        if (authObject.has("user_app")) {
            userapp = authObject.getString("user_app");
        }

        // The fourth argument is always an empty string. The flag is true only for exactly "t":
        // "t" gives true, while "true" or a missing user_app gives false.
        return new Auth(
                authObject.getInt("id"),
                authObject.getString("tam1"),
                authObject.getInt("tam1_key"),
                "",
                description,
                requestedByName,
                requestedByLogo,
                "t".equals(userapp)
        );
    }

    /**
     * Throws HttpError with code 0 when "success" is absent. It returns true only when success is
     * false and an "auth" object is present.
     */
    private boolean authRequired(JSONObject response) throws HttpWrapper.HttpError, JSONException {
        if (!response.has("success")) {

            throw new HttpWrapper.HttpError(0, "No success key in response");
        }

        if (response.getBoolean("success")) {
            // we're authenticated
            return false;
        } else if (!response.has("auth")) {
            // No auth object, so nothing to authenticate with
            return false;
        }

        return true;
    }

    private void enqueueCommand(Response response, ExplosiveRunnable runnable) {

        // A null callback is replaced by one that only logs, so Command.run always has a failure
        // target.
        if (response == null) {
            response = new Response() {
                @Override
                public void failure(String message, String code) {
                    Log.d(TAG, "Command failed: " + message);
                }
            };
        }
        try {
            queue.put(new Command(runnable, response));
        } catch (InterruptedException e) {
            // If the calling thread is interrupted during put, the command is not queued and no
            // callback runs for it.
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
        // The loop has no exit. An interrupt while waiting is logged and waiting resumes, so
        // interrupt() does not stop the thread.
        while (true) {
            Command command;
            try {
                command = queue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            command.run();
        }
    }


    /**
     * @see HttpWrapper#doJsonPost(String, JSONObject, boolean)
     */
    @Override
    public JSONObject doJsonPost(final String path, final JSONObject params) throws IOException, HttpError {
        // The two-argument form sends cookies; doJsonPostNoCookies is the same call without them.
        return doJsonPost(path, params, true);
    }

    public JSONObject doJsonPostNoCookies(final String path, final JSONObject params) throws IOException, HttpError {
        return doJsonPost(path, params, false);
    }


    /**
     * A 401 triggers one unconditional OAuth refresh and one retry. A second 401, or any other
     * HttpError or IOException, propagates to the caller.
     */
    public JSONObject doJsonPost(final String path, final JSONObject request, final boolean sendCookies) throws IOException, HttpError {
        try {
            // First attempt, assuming we're authenticated
            return (JSONObject) wrapWithCookies(path, new HttpTransaction() {
                @Override
                public Object transact(HttpWrapper web, String path) throws IOException, HttpError {
                    return web.doJsonPost(path, request, sendCookies);
                }
            });
        } catch (HttpError e) {
            if (e.code != HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Some other problem
                throw e;
            }

            // Unauthorized - we need to login

            // Login with OAuth if possible
            try {
                // If the refresh fails with JSONException, the original 401 error is rethrown.
                // IOException or HttpError from the refresh propagate as they are.
                oaManager.refreshTokenUnconditionally(connectionFactory);
            } catch (JSONException e1) {
                e1.printStackTrace();
                // Don't continue if something went wrong logging in
                throw e;
            }

            // Try again
            return (JSONObject) wrapWithCookies(path, new HttpTransaction() {
                @Override
                public Object transact(HttpWrapper web, String path) throws IOException, HttpError {
                    return web.doJsonPost(path, request, sendCookies);
                }
            });
        }
    }

    /**
     * Builds a new HttpWrapper for every call. The bearer header is set only when a token is held,
     * and the transaction's result is returned unchanged.
     */
    private Object wrapWithCookies(String path, HttpTransaction transaction) throws IOException, HttpError {
        // Read before the request so the session state can be compared with the state after the
        // response's cookies are stored.
        boolean loggedInBefore = isLoggedIn();


        HttpWrapper web = new HttpWrapper(cookieManager, connectionFactory);
        String token = oaManager.getToken();
        if (token != null) {
            web.setAuthorisationBearer(token);
        }
        Object returnObject = transaction.transact(web, path);

        // Figure out if we've logged out
        if (loggedInBefore) {
            boolean loggedInAfter = isLoggedIn();
            if (loggedInAfter) {
                loginSessionManager.sessionWasRefreshed();
            } else {
                loginSessionManager.sessionHasExpired();
            }
        }

        return returnObject;
    }

    /**
     * @see HttpWrapper#doJsonGet(String)
     */
    private JSONObject doGet(final String path) throws IOException, HttpError {
        // Unlike doJsonPost, a GET gets no 401 refresh-and-retry; the HttpError goes straight to
        // the caller.
        return (JSONObject) wrapWithCookies(path, new HttpTransaction() {
            @Override
            public Object transact(HttpWrapper web, String path) throws HttpError, IOException {
                return web.doJsonGet(path);
            }
        });
    }

    /**
     * True if any unexpired cookie named sessionid exists in the store, whatever its domain or
     * path.
     */
    private boolean isLoggedIn() {
        boolean loggedIn = false;
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equals(SESSION_COOKIE_NAME) && !cookie.hasExpired()) {
                loggedIn = true;
            }
        }
        return loggedIn;
    }

    public List<HttpCookie> getCookies() {
        return cookieManager == null ? null : cookieManager.getCookieStore().getCookies();
    }

    /**
     * Trusts what the system trusts and, beyond that, a certificate that signs itself.
     */
    static class ExcessiveTrustManager implements X509TrustManager {
        /**
         * The platform's default X509 trust manager; all checks are delegated to it first.
         */
        private final X509TrustManager system;

        ExcessiveTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
            // init with a null KeyStore loads the platform's default trust anchors. The first
            // manager returned is taken as the X509 one.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            system = (X509TrustManager) factory.getTrustManagers()[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // If the platform accepts the chain, nothing more is checked.
            try {
                system.checkServerTrusted(chain, authType);
            } catch (CertificateException untrusted) {
                // Fallback applies only to a single-certificate chain that is within its validity
                // dates and verifies with its own public key. For example, a two-certificate chain
                // the platform rejects is refused with the original exception. An expired lone
                // certificate fails in checkValidity with that method's own exception.
                if (chain.length != 1) throw untrusted;
                chain[0].checkValidity();
                try {
                    chain[0].verify(chain[0].getPublicKey());
                } catch (GeneralSecurityException notSelfSigned) {
                    throw untrusted;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return system.getAcceptedIssuers();
        }
    }

    /**
     * Builds connections whose TLS layer trusts through ExcessiveTrustManager, while keeping the
     * default hostname check.
     */
    static class DebugConnectionFactory implements ConnectionFactory {
        private final String server;
        private final SSLContext context;
        private HostnameVerifier hostnameVerifier;

        DebugConnectionFactory(String server) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
            this.server = server;

            context = SSLContext.getInstance("TLS");
            // An empty KeyManager array means no client certificate is offered.
            context.init(new KeyManager[0], new TrustManager[]{new ExcessiveTrustManager()}, new SecureRandom());
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }


        /**
         * From base connection
         */
        @Override
        public HttpURLConnection get(String path) throws IOException {
            // The server string and path are joined as they are, so the server should have no
            // trailing slash and the path should start with one.
            URL url = new URL(server + path);
            Log.d(TAG, "connect to " + url.toString());

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Plain-HTTP connections skip this block, so the custom TLS settings apply only to
            // HTTPS.
            if (urlConnection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
                httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
                httpsURLConnection.setHostnameVerifier(hostnameVerifier);
            }
            return urlConnection;
        }

        @Override
        public String getServer() {
            return server;
        }
    }


    static class DefaultConnectionFactory implements ConnectionFactory {
        final private String server;
        private final SSLContext context;

        /**
         * Fails with a RuntimeException if the platform offers no default SSLContext.
         */
        DefaultConnectionFactory(String server) {
            this.server = server;
            try {
                context = SSLContext.getDefault();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                throw new RuntimeException("Couldn't get default SSL context");
            }
        }

        @Override
        public HttpURLConnection get(String path) throws IOException {
            URL url = new URL(server + path);
            Log.d(TAG, "connect to " + url.toString());
            // The connection uses the platform's default TLS configuration.
            return (HttpURLConnection) url.openConnection();
        }

        @Override
        public String getServer() {
            return server;
        }
    }

    /**
     * Pairs queued work with its callback. Any IOException, HttpError or JSONException becomes
     * failure(message, "bad-response"), where the message may be null.
     */
    class Command {
        private Response response;
        private ExplosiveRunnable runnable;

        public Command(ExplosiveRunnable runnable, Response response) {
            this.response = response;
            this.runnable = runnable;
        }

        public void run() {
            try {
                runnable.run();
            } catch (IOException | HttpError | JSONException e) {
                e.printStackTrace();
                response.failure(e.getMessage(), "bad-response");
            }
        }
    }

    /**
     * Lets GET and POST share the cookie, token and session handling in wrapWithCookies.
     */
    private interface HttpTransaction {
        Object transact(HttpWrapper web, String path) throws HttpError, IOException;
    }

    /**
     * A Runnable that may throw the three checked exceptions Command.run turns into failures.
     */
    private interface ExplosiveRunnable {
        void run() throws IOException, HttpError, JSONException;
    }

    public void loadState(VivoPrefs vivoPrefs) {
        // A null saved state leaves the current cookies untouched.
        if (cookieManager == null) return;
        CookieStore cookieStore = cookieManager.getCookieStore();
        String cookieState = vivoPrefs.getServerState();
        if (cookieState == null) return;
        try {
            // The string is parsed before removeAll, so unreadable saved state leaves existing
            // cookies in place. A bad element partway through leaves only the cookies added before
            // it.
            JSONArray jsonCookies = new JSONArray(cookieState);
            cookieStore.removeAll();
            for (int ind = 0; ind < jsonCookies.length(); ind++) {
                String cookie = jsonCookies.getString(ind);
                // Cookies are stored with a null URI, so they are not tied to any host-specific
                // entry in the store.
                cookieStore.add(null, deserialiseCookie(cookie));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveState(VivoPrefs vivoPrefs) {
        if (cookieManager == null) return;
        CookieStore cookieStore = cookieManager.getCookieStore();
        // The URI and cookie counts are logged before saving.
        Log.d(TAG, "saveState: URIs " + cookieStore.getURIs().size());
        Log.d(TAG, "saveState: Cookies " + cookieStore.getCookies().size());
        JSONArray jsonCookies = new JSONArray();
        for (HttpCookie cookie : cookieStore.getCookies()) {
            String serialised = serialiseCookie(cookie);
            jsonCookies.put(serialised);
        }
        // Stored as a JSON array of strings; loadState reads back this exact format.
        vivoPrefs.setServerState(jsonCookies.toString());
    }

    /**
     * Kept in Set-Cookie form with its path and domain, so the restored cookie is sent back as
     * name=value, and an expiry that the server sends for that path replaces it.
     */
    private String serialiseCookie(HttpCookie cookie) {
        // For example, a cookie sessionid=abc with path "/" becomes "sessionid=abc; Path=/".
        // Expiry is not written, so a restored cookie has no max-age and hasExpired reports false
        // until a server update replaces it.
        String serialised = cookie.getName() + "=" + cookie.getValue();
        if (cookie.getPath() != null) serialised += "; Path=" + cookie.getPath();
        if (cookie.getDomain() != null) serialised += "; Domain=" + cookie.getDomain();
        return serialised;
    }

    private HttpCookie deserialiseCookie(String serialised) {
        // Only the first cookie parsed from the string is used; serialiseCookie writes one per
        // string.
        return HttpCookie.parse(serialised).get(0);
    }
}

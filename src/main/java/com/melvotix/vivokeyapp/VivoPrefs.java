/*
 * Stores the app's persistent settings and session data in the default SharedPreferences, with one
 * string key per value and a typed getter and setter around each. A single instance comes from
 * get(Context), which builds it on the first call; every method then works on the same preferences
 * object. Most writes go through apply(), so later reads in the process see the new value at once
 * while the disk write finishes in the background. Some values are coupled: changing the user id
 * clears the stored profile, and clearing the profile also drops the cached avatar hash.
 */
package com.melvotix.vivokeyapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VivoPrefs {
    private static final String TAG = "VivoPrefs";

    /**
     * Set once in the constructor from the context given to the first get() call.
     */
    private SharedPreferences prefs;

    public void deleteChipAssociations() {
        prefs.edit().commit();
    }

    private static final String KEY_MOST_RECENT_AUTH = "most.recent.auth";

    /**
     * True only when the stored string equals auth.toString(). With nothing stored, the comparison
     * is against null and gives false. Only the latest auth is remembered, so marking a second one
     * as complete forgets the first.
     */
    public boolean authWasCompleted(Auth auth) {
        return auth.toString().equals(prefs.getString(KEY_MOST_RECENT_AUTH, null));
    }

    public void setAuthComplete(Auth auth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_MOST_RECENT_AUTH, auth.toString());
        editor.apply();
    }

    public String getServerFcmToken() {
        return prefs.getString(KEY_SERVER_FCM_TOKEN, null);
    }

    public void setServerFcmToken(String fcmToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SERVER_FCM_TOKEN, fcmToken);
        editor.apply();
    }

    private static final String KEY_SERVER_FCM_TOKEN = "server.fcm.token";
    private static final String KEY_OAUTH_TOKEN = "oauth.token";
    private static final String KEY_OAUTH_TOKEN_EXPIRY = "oauth.token.expiry";

    /**
     * Returns the token only while it is unexpired, comparing in whole seconds. With no saved
     * expiry, the -1 default is never greater than now, so the result is null. Example: a token
     * saved at now 1000 with 3600 seconds gets expiry 4600; a read at 4599 returns the token, and
     * a read at 4600 returns null.
     */
    public String getOAuthToken() {
        String token = prefs.getString(KEY_OAUTH_TOKEN, null);
        long expiry = prefs.getLong(KEY_OAUTH_TOKEN_EXPIRY, -1);
        long now = System.currentTimeMillis() / 1000;
        return expiry > now ? token : null;
    }

    public void setOAuthToken(String token, long expiringSecs) {
        long now = System.currentTimeMillis() / 1000;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OAUTH_TOKEN, token);
        // Expiry is stored as an absolute time in seconds, not milliseconds, to match the check in
        // getOAuthToken.
        editor.putLong(KEY_OAUTH_TOKEN_EXPIRY, now + expiringSecs);
        editor.apply();
    }

    private static final String KEY_SERVER = "server";

    /**
     * Falls back to BackendWorker.DEFAULT_SERVER_URL until setServer has stored a value.
     */
    public String getServer() {
        return prefs.getString(KEY_SERVER, BackendWorker.DEFAULT_SERVER_URL);
    }

    private static final String KEY_TRUST_ALL_CERTS = "server.trust.all.certs";
    /**
     * Defaults to false when never set.
     */
    public boolean getTrustAllCerts() { return prefs.getBoolean(KEY_TRUST_ALL_CERTS, false); }
    public void setTrustAllCerts(boolean trust) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_TRUST_ALL_CERTS, trust);
        editor.apply();
    }

    private static final String KEY_LAST_CUSTOM_SERVER = "last_custom_server";
    public void setServer(String server) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SERVER, server);
        // Any server other than the default is also remembered, so switching back to the default
        // keeps the last custom address for getLastCustomServer.
        if (!server.equals(BackendWorker.DEFAULT_SERVER_URL)) {
            editor.putString(KEY_LAST_CUSTOM_SERVER, server);
        }
        editor.apply();
    }

    public String getLastCustomServer() {
        // Before any custom server has been set, this falls back to the development URL, not the
        // production default.
        return prefs.getString(KEY_LAST_CUSTOM_SERVER, BackendWorker.DEFAULT_SERVER_URL_DEV);
    }

    private static final String KEY_APP_ID = "app.id";

    public String getAppId() {
        return prefs.getString(KEY_APP_ID, null);
    }

    /**
     * Generates a random UUID on the first call and stores it, so later calls return the same id.
     * getAppId alone returns null until this has run.
     */
    public String getOrCreateAppId() {
        String result = getAppId();
        if (result == null) {
            result = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_APP_ID, result);
            editor.apply();
        }

        return result;
    }

    private static final String KEY_CURRENT_AUTH_NOTIFICATION = "current.auth.notification";

    public void setCurrentAuthNotification(long authId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_CURRENT_AUTH_NOTIFICATION, authId);
        editor.apply();
    }

    public void clearCurrentAuthNotification() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_CURRENT_AUTH_NOTIFICATION);
        editor.apply();
    }

    public boolean authIsCurrentNotification(Auth auth) {
        // -1 stands for no current notification, which holds before any id is stored and after
        // clearCurrentAuthNotification.
        long currentId = prefs.getLong(KEY_CURRENT_AUTH_NOTIFICATION, -1);
        return auth.authId == currentId;
    }

    private static final String KEY_USER_PROFILE = "user.profile";
    private static final String KEY_USER_PROFILE_INCOMING = "user.profile.incoming";

    /**
     * A null object removes the key rather than storing text, so readers going through jsonOrNew
     * then get an empty object.
     */
    private void setJson(String keyName, JSONObject object) {
        SharedPreferences.Editor editor = prefs.edit();
        if (object == null) {
            editor.remove(keyName);
        } else {
            editor.putString(keyName, object.toString());
        }
        editor.apply();
    }

    public void setUserDetails(JSONObject userProfile) {
        setJson(KEY_USER_PROFILE, userProfile);
    }

    public void setUserDetailsIncoming(JSONObject userProfile) {
        setJson(KEY_USER_PROFILE_INCOMING, userProfile);
    }

    /**
     * Any JSONException or NullPointerException while reading or parsing yields a new empty
     * object, so callers never get null and can add fields directly.
     */
    private JSONObject jsonOrNew(String keyName) {
        try {
            return new JSONObject(prefs.getString(keyName, null));
        } catch (JSONException|NullPointerException e) {
            return new JSONObject();
        }
    }

    public JSONObject getUserDetails() {
        return jsonOrNew(KEY_USER_PROFILE);
    }

    /**
     * Reads the stored profile, merges the incoming fields into it through UserDetailsUtils, then
     * saves the result. If the merge throws JSONException, nothing is saved.
     */
    public void updateUserDetails(JSONObject incomingDetails) throws JSONException {
        JSONObject userDetails = getUserDetails();
        UserDetailsUtils.updateProfile(userDetails, incomingDetails);
        setUserDetails(userDetails);
    }

    public JSONObject getUserDetailsIncoming() {
        return jsonOrNew(KEY_USER_PROFILE_INCOMING);
    }

    public void clearUserDetailsIncoming() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_USER_PROFILE_INCOMING);
        editor.apply();
    }

    /**
     * Also drops the cached avatar hash, so no hash stays tied to the removed profile.
     */
    public void clearUserDetails() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_USER_PROFILE);
        editor.remove(KEY_CACHED_AVATAR_HASH);
        editor.apply();
    }

    private static final String KEY_AVATAR_CONTENT_TYPE = "avatar.content.type";

    public void setAvatarContentType(String contentType) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_AVATAR_CONTENT_TYPE, contentType);
        editor.apply();
    }

    public void setAvatarContentTypeIncoming(String contentType) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_AVATAR_CONTENT_TYPE_INCOMING, contentType);
        editor.apply();
    }

    private static final String KEY_AVATAR_CONTENT_TYPE_INCOMING = "avatar.content.type.incoming";
    public String getAvatarContentTypeIncoming() {
        return prefs.getString(KEY_AVATAR_CONTENT_TYPE_INCOMING, null);
    }

    public String getAvatarContentType() {
        return prefs.getString(KEY_AVATAR_CONTENT_TYPE, null);
    }

    private static final String KEY_RECENT_CHIP_UID = "recent.chip.uid";

    public void setRecentlyScannedChipUid(String chipUid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RECENT_CHIP_UID, chipUid);
        editor.apply();
    }

    public String getRecentlyScannedChipUid() {
        return prefs.getString(KEY_RECENT_CHIP_UID, null);
    }


    private static final String KEY_LOGIN_THREAD_STATE = "login.thread.state";

    public void setLoginThreadState(String state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LOGIN_THREAD_STATE, state);
        editor.apply();
    }

    public String getLoginThreadState() {
        return prefs.getString(KEY_LOGIN_THREAD_STATE, null);
    }

    private static final String KEY_BACKEND_STATE = "backend.state";

    public void setServerState(String state) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_BACKEND_STATE, state);
        editor.apply();
    }

    public String getServerState() {
        return prefs.getString(KEY_BACKEND_STATE, null);
    }

    private static final String KEY_USER_ID = "user.id";

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    /**
     * Saves the new id, then clears the stored profile when the id is null or differs from the
     * previous one. Setting the same id again keeps the profile. Unlike clearUserDetails, this
     * path does not remove the avatar hash.
     */
    public void setUserId(String userId) {
        String prevUserId = getUserId();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_USER_ID, userId);
        editor.apply();

        if (userId == null || !userId.equals(prevUserId)) {
            setUserDetails(null);
        }
    }

    private static final String KEY_CACHED_AVATAR_HASH = "avatar.hash";

    public String getCachedAvatarHash() {
        return prefs.getString(KEY_CACHED_AVATAR_HASH, null);
    }

    public void setCachedAvatarHash(String hash) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_CACHED_AVATAR_HASH, hash);
        editor.apply();
    }

    private static final String KEY_DEBUG_MENU_ENABLED = "debug.menu.enabled";

    public boolean getDebugMenuEnabled() {
        return prefs.getBoolean(KEY_DEBUG_MENU_ENABLED, false);
    }

    public void setDebugMenuEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_DEBUG_MENU_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Shared instance, created lazily by get().
     */
    private static VivoPrefs instance = null;

    private VivoPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized, so concurrent first calls build only one instance. Only the context from the
     * first call is used; contexts passed later are ignored.
     */
    public synchronized static VivoPrefs get(Context context) {
        if (instance == null) {
            instance = new VivoPrefs(context);
        }
        return instance;
    }

}

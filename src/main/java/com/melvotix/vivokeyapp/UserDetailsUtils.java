/*
 * Gives screens one place to read and write the user profile JSON by key. Setters change the
 * object passed in, and updateProfile merges another object into it key by key. Apart from
 * updateProfile, no method here throws for a missing, null or wrongly typed value.
 */
package com.melvotix.vivokeyapp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The keys of the user profile JSON, in one place. Getters return null (or an empty collection)
 * for a missing key; setters ignore the JSONException that org.json declares for its puts.
 */
public class UserDetailsUtils {
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_VERIFIED_EMAIL = "verified_email";
    private static final String KEY_TEXT = "text";
    private static final String KEY_LINKS = "links";
    private static final String KEY_IMAGE_HASH = "image";
    private static final String KEY_ADMIN_CAPABILITIES = "admin_capabilities";

    private static String getString(JSONObject profile, String key) {
        // isNull is true both for a missing key and for a JSON null value, so each reads as Java
        // null rather than as text.
        return profile.isNull(key) ? null : profile.optString(key);
    }

    private static void put(JSONObject profile, String key, Object value) {
        try {
            profile.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getName(JSONObject profile) { return getString(profile, KEY_NAME); }
    public static void setName(JSONObject profile, String name) { put(profile, KEY_NAME, name); }

    public static String getEmail(JSONObject profile) { return getString(profile, KEY_EMAIL); }
    public static void setEmail(JSONObject profile, String email) { put(profile, KEY_EMAIL, email); }

    /**
     * A missing or non-boolean value reads as false.
     */
    public static boolean getVerifiedEmail(JSONObject profile) { return profile.optBoolean(KEY_VERIFIED_EMAIL); }

    public static String getText(JSONObject profile) { return getString(profile, KEY_TEXT); }
    public static void setText(JSONObject profile, String text) { put(profile, KEY_TEXT, text); }

    public static String getImageHash(JSONObject profile) { return getString(profile, KEY_IMAGE_HASH); }

    public static List<String> getLinks(JSONObject profile) {
        List<String> links = new ArrayList<>();
        JSONArray array = profile.optJSONArray(KEY_LINKS);
        // A missing or non-array value gives an empty list; entries that are not strings come back
        // as their text form from optString.
        for (int i = 0; array != null && i < array.length(); i++) {
            links.add(array.optString(i));
        }
        return links;
    }

    public static void setLinks(JSONObject profile, List<String> links) {
        // The new array replaces the whole stored links array.
        put(profile, KEY_LINKS, new JSONArray(links));
    }

    public static Set<String> getAdminCapabilities(JSONObject profile) {
        Set<String> capabilities = new HashSet<>();
        JSONArray array = profile.optJSONArray(KEY_ADMIN_CAPABILITIES);
        for (int i = 0; array != null && i < array.length(); i++) {
            // Duplicates collapse into one entry, and the array's order is not kept.
            capabilities.add(array.optString(i));
        }
        return capabilities;
    }

    /**
     * Copies every key of incoming into profile, replacing what was there.
     */
    public static void updateProfile(JSONObject profile, JSONObject incoming) throws JSONException {
        // Keys of profile that are absent from incoming are kept. Unlike the setters, a failed put
        // is thrown to the caller.
        Iterator<String> keys = incoming.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            profile.put(key, incoming.get(key));
        }
    }
}

/*
 * Holds an OAuth client app record. It is built empty, from a server JSON object, or from a
 * creation link, and written back out with toJson. The link form is matched against a fixed
 * pattern whose three groups are URL-decoded into the name, description and redirect URL; the
 * other fields stay null.
 */
package com.melvotix.vivokeyapp;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomApp {
    public String uid;
    public String name;
    public String description;
    public String challengeMessage;
    public String redirectUrl;
    public String callbackUrl;
    public String client_id;
    public String client_secret;
    public String date_created;

    /**
     * matches() needs the whole link to fit the pattern. Because each group is greedy, a literal
     * "&d=" or "&r=" inside a value moves the split to its last occurrence.
     */
    private static Pattern newCustomAppPattern = Pattern.compile("vivokey://oauth/app\\?n=(.*)&d=(.*)&r=(.*)");
    private static final String TAG = "CustomApp";

    static class UriDecodeError extends Exception {
        UriDecodeError(String desc) {
            super(desc);
        }
    }

    public CustomApp () {
    }

    CustomApp(JSONObject jsonApp) {
        // optString yields an empty string, not null, for a missing key.
        uid = jsonApp.optString("uid");
        name = jsonApp.optString("name");
        description = jsonApp.optString("description");
        challengeMessage = jsonApp.optString("challenge_message");
        redirectUrl = jsonApp.optString("redirect_url");
        callbackUrl = jsonApp.optString("callback_url");
        client_id = jsonApp.optString("client_id");
        client_secret = jsonApp.optString("client_secret");
        date_created = jsonApp.optString("date_created");
    }

    CustomApp(Uri appCreationUri) throws UriDecodeError {
        Matcher createAppMatcher = newCustomAppPattern.matcher(appCreationUri.toString());
        if (createAppMatcher.matches()) {
            // Decoded OK. Create the app object.
            try {
                name = URLDecoder.decode(createAppMatcher.group(1), "UTF-8");
                description = URLDecoder.decode(createAppMatcher.group(2), "UTF-8");
                redirectUrl = URLDecoder.decode(createAppMatcher.group(3), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Failed to decode oauth app redirect url.");
            }
        } else {
            throw new UriDecodeError("Unable to create custom app from supplied URI");
        }
    }

    /**
     * org.json drops a key whose value is null, so unset fields are left out rather than written
     * as null. date_created is not written.
     */
    JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("uid", uid);
        obj.put("name", name);
        obj.put("description", description);
        obj.put("challenge_message", challengeMessage);
        obj.put("redirect_url", redirectUrl);
        obj.put("callback_url", callbackUrl);
        obj.put("client_id", client_id);
        obj.put("client_secret", client_secret);
        return obj;
    }
}

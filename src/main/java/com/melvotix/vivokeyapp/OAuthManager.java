/*
 * Obtains an access token for API calls through the OAuth2 client credentials grant, and keeps the
 * token both in memory and in VivoPrefs. The constructor loads any saved token. refreshToken posts
 * to the token path only when no token is held, while refreshTokenUnconditionally always posts and
 * stores the new token.
 */
package com.melvotix.vivokeyapp;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage the OpenID/OAuth2 client credentials flow to authorise MelvoTix API calls without
 * the need for user credentials.
 */
public class OAuthManager {
    private static final String TAG = "OAuthManager";
    private static final String OAUTH_TOKEN_PATH = "/openid/token";

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private final VivoPrefs prefs;
    private String token;

    public OAuthManager(Context ctx) {
        prefs = VivoPrefs.get(ctx);
        token = prefs.getOAuthToken();
    }

    public String getToken() {
        return token;
    }

    public void refreshTokenUnconditionally(HttpWrapper.ConnectionFactory connectionFactory)
            throws IOException, HttpWrapper.HttpError, JSONException
    {
        Log.d(TAG, "Do post");
        String response = doFormPost(connectionFactory, OAUTH_TOKEN_PATH);

        JSONObject json = new JSONObject(response);
        String newToken = json.getString("access_token");
        int expiresIn = json.getInt("expires_in");
        // The token is saved together with its expires_in seconds before the field is updated. A
        // response without either key throws JSONException first, which leaves both the stored
        // token and the held token unchanged.
        prefs.setOAuthToken(newToken, expiresIn);
        token = newToken;
    }

    public void refreshToken(HttpWrapper.ConnectionFactory connectionFactory)
            throws IOException, HttpWrapper.HttpError, JSONException
    {
        Log.d(TAG, "Refresh token");
        if (getToken() == null) {
            refreshTokenUnconditionally(connectionFactory);
        }
    }

    /**
     * Sends HTTP Basic credentials built from the client id and secret, with a form body asking
     * for the client_credentials grant, and returns the raw response body for the caller to parse.
     */
    private String doFormPost(HttpWrapper.ConnectionFactory connectionFactory, String path)
            throws IOException, HttpWrapper.HttpError
    {
        HttpWrapper wrapper = new HttpWrapper(null, connectionFactory);
        wrapper.setAuthorizationBasic(CLIENT_ID, CLIENT_SECRET);
        return wrapper.doFormPost(path, "grant_type=client_credentials");
    }
}

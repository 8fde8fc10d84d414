/*
 * Turns an auth request, given as a hex code or as a link, into a value object that the chip-auth
 * flow reads. fromUri takes the display fields and request id from the query string, finds the
 * code by scheme, fills in default requester fields, then hands everything to fromHex. fromHex
 * checks the four-character header and keeps the rest as the challenge hex. Malformed input raises
 * the nested checked Error.
 */
package com.melvotix.vivokeyapp;

import android.net.Uri;
import android.util.Log;

public class Auth {
    public int authId;
    public String tam1_challenge_hex;
    /**
     * Key slot 0 to 3, taken from the fourth character of the code.
     */
    public int tam1_key;
    public String description;
    public String challengeMessage;
    public String requestedByName;
    public String requestedByLogo;
    public boolean isUserCustomApp;

    private static final String TAG = "Auth";

    public Auth(int authId, String tam1_challenge_hex, int tam1_key, String description, String challengeMessage, String requestedByName, String requestedByLogo, boolean isUserCustomApp) {
        this.authId = authId;
        this.tam1_challenge_hex = tam1_challenge_hex;
        this.tam1_key = tam1_key;
        this.description = description;
        this.challengeMessage = challengeMessage;
        this.requestedByName = requestedByName;
        this.requestedByLogo = requestedByLogo;
        this.isUserCustomApp = isUserCustomApp;
    }

    @Override
    public String toString() {
        return Integer.toString(authId);
    }

    /**
     * Inside this class the name Error means this checked exception, not java.lang.Error.
     */
    static class Error extends Exception {
        Error(String text) {
            super(text);
        }
    }

    /**
     * Header layout: a two-digit version that must be "01", challenge type 'A', then one key
     * digit. For "01A21a2b" the key is 2 and the challenge is "1a2b". A code shorter than four
     * characters throws StringIndexOutOfBoundsException rather than Error.
     */
    public static Auth fromHex(String code, int authId, String description, String challengeMessage, String requestedByName, String requestedByLogo, boolean isUserCustomApp) throws Error {
        String version = code.substring(0, 2);
        char challengeType = code.charAt(2);
        if (!version.equals("01")) {
            throw new Error("Unknown auth code version " + version);
        }
        if (challengeType != 'A') {
            throw new Error("Unknown auth challenge type");
        }
        char keyChar = code.charAt(3);
        if (keyChar < '0' || keyChar > '3') {
            throw new Error("Unexpected TAM1 key");
        }

        // Subtracting '0' turns the already checked digit character into its number, so '3' gives
        // 3.
        return new Auth(authId, code.substring(4), keyChar - '0', description, challengeMessage, requestedByName, requestedByLogo, isUserCustomApp);
    }

    public static Auth fromUri(Uri uri) throws Error {
        String challengeMessage = uri.getQueryParameter("name");
        String description = uri.getQueryParameter("description");
        String requestedByLogo = uri.getQueryParameter("requestedByLogo");
        String requestedByName = uri.getQueryParameter("requestedByName");
        // Only the exact value "t" marks a user custom app; a missing parameter or any other text
        // gives false.
        boolean isUserCustomApp = "t".equals(uri.getQueryParameter("user_app"));
        String requestIdStr = uri.getQueryParameter("id");
        String data;
        // For the melvotix scheme the code is the host, or the path without its leading slash when
        // the link has one. Other schemes carry it in the 'data' query parameter. A URI with no
        // scheme throws NullPointerException here.
        if (uri.getScheme().equals("melvotix")) {
            // melvotix://code
            data = uri.getPath();
            data = data.isEmpty() ? uri.getHost() : data.substring(1);
        } else {
            data = uri.getQueryParameter("data");
        }
        Log.i(TAG, "Auth URI " + uri.toString());
        if (challengeMessage == null) {
            throw new Error("Parameter 'name' not suppplied");
        }
        if (requestIdStr == null) {
            throw new Error("Parameter 'id' not supplied");
        }
        // A missing requester name or logo falls back to the built-in requester.
        if (requestedByName == null) {
            requestedByName = "MelvoTix";
        }
        if (requestedByLogo == null) {
            requestedByLogo = BackendWorker.MELVOTIX_REQUESTOR_ID;
        }

        // A non-numeric id throws NumberFormatException, which is not wrapped in Error.
        return fromHex(data, Integer.parseInt(requestIdStr), description, challengeMessage, requestedByName, requestedByLogo, isUserCustomApp);
    }
}

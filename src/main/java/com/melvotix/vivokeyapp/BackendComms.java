package com.melvotix.vivokeyapp;

import java.io.IOException;

import org.json.JSONObject;

/**
 * This helps the chip auth stuff communicate with the backend.
 */
public interface BackendComms {
    /**
     * Network failures and HTTP error responses are thrown as separate exception types.
     */
    JSONObject doJsonPost(String path, JSONObject params) throws IOException, HttpWrapper.HttpError;

}

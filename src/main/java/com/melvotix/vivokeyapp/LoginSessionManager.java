/*
 * Two callbacks signalling that a login session expired or was refreshed.
 */
package com.melvotix.vivokeyapp;

public interface LoginSessionManager {
    void sessionHasExpired();

    void sessionWasRefreshed();
}

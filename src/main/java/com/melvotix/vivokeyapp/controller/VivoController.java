/*
 * Shared contract by which each screen controller declares its relation to the login thread:
 * ENABLED, DISABLED or INHERIT.
 */
package com.melvotix.vivokeyapp.controller;

/**
 * Each controller reports a LoginThreadBehaviour.
 */
public interface VivoController {
    enum LoginThreadBehaviour {
        LOGIN_THREAD_ENABLED,
        LOGIN_THREAD_DISABLED,
        LOGIN_THREAD_INHERIT
    }

    LoginThreadBehaviour loginThreadBehaviour();
}

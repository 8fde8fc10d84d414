/*
 * Holds only a logging tag constant and has no behavior.
 */
package com.melvotix.vivokeyapp;

public class VivoQrCode {
    private final static String TAG = "VivoQrCode";
}

/*
 * Callbacks that the app's screens and helpers make into the host for navigation, login and chip
 * events, dialogs, NFC foreground-reader control and image picking, and for getting the shared
 * backend worker, login thread, preferences and context.
 */
package com.melvotix.vivokeyapp;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.view.View;

public interface AppEventsDelegate {

    void setDebugServer(String server);

    void showDashboardIfPossible();
    void scanQrCodeRequested();
    void loginStatusChanged(boolean logged_in_ok, String userId);
    void errorAcknowledged();
    void showDevMenu(View button);

    void setupFreshMelvoTix(final String chipUid);
    void chipWasRegistered(String uid);

    void addNewMelvoTixToAccount(String chipUid);

    void showDialog(final String title, final String message, final boolean preferred_only);

    void enableNfcForeground(NfcAdapter.ReaderCallback callback);
    void disableNfcForeground();
    void disableNfcForeground(NfcAdapter.ReaderCallback callback);


    BackendWorker getBackendWorker();
    LoginThread getLoginThread();
    VivoPrefs getPrefs();
    Context getContext();

    /**
     * Purpose codes for pickImage, so the picked image's result can be routed to new-user setup or
     * to profile editing.
     */
    int PICK_IMAGE_NEW_USER = 1;
    int PICK_IMAGE_EDIT_PROFILE = 2;

    void pickImage(final int purpose); // purpose is a value from above ^
}

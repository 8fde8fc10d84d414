/*
 * Holds the NFC foreground reader slot while ignoring scanned tags. It registers itself when
 * constructed, logs and discards each tag, and unregisters in finalize when it is
 * garbage-collected.
 */
package com.melvotix.vivokeyapp;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;

public class DummyNfcHandler implements NfcAdapter.ReaderCallback {
    private AppEventsDelegate appEventsDelegate;
    private static final String TAG = "DNH";

    public DummyNfcHandler(AppEventsDelegate appEventsDelegate) {
        this.appEventsDelegate = appEventsDelegate;
        appEventsDelegate.enableNfcForeground(this);
    }

    @Override
    public void finalize() {
        if (appEventsDelegate != null) {
            appEventsDelegate.disableNfcForeground(this);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        Log.d(TAG, "Ignoring NFC scan");
    }
}

package com.melvotix.vivokeyapp;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps reader callbacks as a stack. Each tag goes only to the top one, the most recently added.
 */
public class NfcReaderStack implements NfcAdapter.ReaderCallback {
    private static final String TAG = "NfcReaderStack";

    private List<NfcAdapter.ReaderCallback> callbacks = new ArrayList<>();

    NfcReaderStack() {
    }

    public synchronized void add(NfcAdapter.ReaderCallback callback) {
        // A callback that is already present is ignored. Adding it again does not move it to the
        // top.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void remove(NfcAdapter.ReaderCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Afterwards discovered tags are dropped until a callback is added.
     */
    public synchronized void clear() {
        callbacks.clear();
    }

    public synchronized boolean isEmpty() {
        return callbacks.isEmpty();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // The top callback is taken under the lock and called outside it, so a callback that
        // waits on the UI thread can't block add or remove there.
        NfcAdapter.ReaderCallback top;
        synchronized (this) {
            top = callbacks.isEmpty() ? null : callbacks.get(callbacks.size()-1);
        }
        if (top != null)
            top.onTagDiscovered(tag);

    }
}

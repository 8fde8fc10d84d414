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

    public boolean isEmpty() {
        return callbacks.isEmpty();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Not synchronized; the tag goes to the most recently added callback only.
        if (!callbacks.isEmpty())
            callbacks.get(callbacks.size()-1).onTagDiscovered(tag);

    }
}

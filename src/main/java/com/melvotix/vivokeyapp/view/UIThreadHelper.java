/*
 * Runs the runnable at once when called on the main thread; otherwise it posts the runnable to the
 * view's message queue so it runs later on the UI thread.
 */
package com.melvotix.vivokeyapp.view;

import android.os.Looper;
import android.view.View;

public class UIThreadHelper {
    public void uiAction(View view, Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            view.post(runnable);
        }
    }
}

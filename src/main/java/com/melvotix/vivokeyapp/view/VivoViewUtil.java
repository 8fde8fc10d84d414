/*
 * Small static helpers for views. Toasts are always posted through the view, so they can be
 * requested from any thread but appear only after the current main-thread work is done. Hiding the
 * keyboard uses the view's window token.
 */
package com.melvotix.vivokeyapp.view;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class VivoViewUtil {
    public static void showToast(View view, final String message) {
        showToast(view, message, Toast.LENGTH_SHORT);
    }
    /**
     * The post also defers the toast when the caller is already on the main thread; length takes
     * Toast's LENGTH_SHORT or LENGTH_LONG.
     */
    public static void showToast(final View view, final String message, final int length) {
        view.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(view.getContext(), message, length).show();
            }
        });
    }

    public static void hideKeyboard(View view) {
        // The lookup can return null, which is guarded against; then nothing happens and no
        // exception is thrown.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

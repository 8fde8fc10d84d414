/*
 * Puts text on the system clipboard under a fixed label and confirms with a short toast; because
 * of the toast, it must be called on a thread with a looper.
 */
package com.melvotix.vivokeyapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

public class VivoClipboard {
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("MelvoTix", text));
        Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }
}

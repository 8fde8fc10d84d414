/*
 * Screenless activity that sets the debug-menu preference from its launch intent and then closes
 * at once. Only the exact phrase enables the menu; any other value turns it off, and a missing
 * extra leaves it unchanged.
 */
package com.melvotix.vivokeyapp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class EnableDebugActivity extends Activity {
    private static final String ENABLE_DEBUG = "Yes, please enable the MelvoTix debug menu.";

    @Override
    protected void onResume () {
        super.onResume();

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("enableDebug")) {
            VivoPrefs prefs = VivoPrefs.get(this);
            boolean nowEnabled = ENABLE_DEBUG.equals(intent.getStringExtra("enableDebug"));
            prefs.setDebugMenuEnabled(nowEnabled);
            Log.d("MelvoTix", "Debug enabled: " + (nowEnabled ? "yes" : "no"));
        }

        finish();
    }
}

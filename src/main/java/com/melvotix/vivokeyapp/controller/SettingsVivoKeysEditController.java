/*
 * Edits one implant's server-side details: onCreateView hands the MelvoTixInfo given to
 * withMelvoTixDetails to the view, and the view's listener calls come back here. An update sends
 * the new name, scan action and URL for the implant's uid through the backend worker, with a
 * progress bar shown until the reply. Success returns to the previous screen, and failure shows a
 * toast. withMelvoTixDetails has to be called before the view is created, since info is used
 * without a null check.
 */
package com.melvotix.vivokeyapp.controller;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.VivoClipboard;
import com.melvotix.vivokeyapp.view.SettingsVivoKeysEditView;

/**
 * Edits one implant's name, scan action and URL on the server, and can copy its UID.
 */
public class SettingsVivoKeysEditController extends Controller implements VivoController, SettingsVivoKeysEditView.ActionsListener {
    private static final String TAG = "SVKEC";
    private MelvoTixInfo info;
    private SettingsVivoKeysEditView view;
    private AppEventsDelegate appEventsDelegate;

    public SettingsVivoKeysEditController withMelvoTixDetails(MelvoTixInfo info) {
        this.info = info;
        return this;
    }

    public SettingsVivoKeysEditController withAppEventsDelegate(AppEventsDelegate appEventsDelegate) {
        this.appEventsDelegate = appEventsDelegate;
        return this;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        view = (SettingsVivoKeysEditView) inflater.inflate(R.layout.settings_vivokeys_edit, container, false);
        view.setListener(this);
        view.setInfo(info);
        return view;
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
    }

    @Override
    public boolean handleBack() {
        getRouter().popCurrentController();
        return true;
    }

    /**
     * The view's own back control goes the same way as system back and pops this screen.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onDeletePressed() {
        Log.d(TAG, "TODO delete MelvoTix");
    }

    @Override
    public void onUpdatePressed(String name, String scanAction, String url) {
        view.setProgressBarVisible(true);

        // With no delegate or no backend worker, no request is sent.
        AppEventsDelegate delegate = appEventsDelegate;
        BackendWorker bw = delegate != null ? delegate.getBackendWorker() : null;
        if (bw != null) bw.updateImplant(info.uid, name, scanAction, url, new BackendWorker.BooleanResponse() {
            @Override
            public void success(String message) {
                // Once the activity is gone, there is no view to update.
                Activity activity = getActivity();
                if (activity == null) return;
                // Backend replies may come on another thread, so view work is moved onto the UI
                // thread; after a successful update, handleBack pops this screen.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setProgressBarVisible(false);
                        handleBack();
                    }
                });
            }

            @Override
            public void failure(String message, String errcode) {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen stays open so that the update can be tried again.
                        view.setProgressBarVisible(false);

                        // Tell the user what went wrong
                        Toast.makeText(getApplicationContext(), "Couldn't update details", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onCopyUidPressed() {
        // Copies the implant's uid, the same key used for the update request.
        Context ctx = getApplicationContext();
        if (ctx != null) {
            VivoClipboard.copyToClipboard(ctx, info.uid);
        }
    }

}

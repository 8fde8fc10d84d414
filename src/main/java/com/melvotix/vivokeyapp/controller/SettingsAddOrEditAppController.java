/*
 * Screen for creating, editing and deleting a CustomApp through the backend worker. With no app
 * supplied, onCreateView creates a blank one and shows the new-app UI; creating sends it, and on
 * success stores the app the server returns, pushes its secret and switches the view to the alter
 * UI. Updating first copies the view's fields into the app, then sends it and closes the screen
 * without waiting for the reply. FLAG_SECURE is set on the window while attached and cleared on
 * detach. Every backend action returns early when no AppEventsDelegate was given.
 */
package com.melvotix.vivokeyapp.controller;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.CustomApp;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.Toaster;
import com.melvotix.vivokeyapp.view.SettingsAddOrEditAppView;

/**
 * Handles editing and updating {@link CustomApp}s
 */
public class SettingsAddOrEditAppController extends Controller implements VivoController, SettingsAddOrEditAppView.Delegate {
    private CustomApp app;
    private SettingsAddOrEditAppView view;
    private AppEventsDelegate appEvents;
    private Toaster toaster;
    /**
     * Chooses between the new-app and alter-app UI; it becomes true as well when onCreateView has
     * to create a blank app.
     */
    private boolean newCustomApp = false;

    private static final String TAG = "SAOEA";

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        view = (SettingsAddOrEditAppView) inflater.inflate(R.layout.settings_add_or_edit_app, container, false);
        toaster = new Toaster(getApplicationContext());
        // A null app, even one passed through withCustomApp, is replaced by a blank CustomApp and
        // treated as new.
        if (app == null) {
            app = new CustomApp();
            newCustomApp = true;
        }
        view.setApp(app);
        view.setDelegate(this);
        if (newCustomApp)
            view.showNewAppUi();
        else
            view.showAlterAppUi();
        return view;
    }

    @Override
    protected void onAttach(View view) {
        Activity activity = getActivity();
        if (activity == null) return;
        // FLAG_SECURE stops screenshots and display on non-secure screens while the app's details
        // are visible.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    }

    @Override
    protected void onDetach(View view) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
    }

    public SettingsAddOrEditAppController withCustomApp(CustomApp app) {
        this.app = app;
        newCustomApp = false;
        return this;
    }

    /**
     * Lets a caller open the create UI with a prefilled app instead of a blank one.
     */
    public SettingsAddOrEditAppController withNewCustomApp(CustomApp app) {
        this.app = app;
        newCustomApp = true;
        return this;
    }

    public SettingsAddOrEditAppController withAppEventsDelegate(AppEventsDelegate appEvents) {
        this.appEvents = appEvents;
        return this;
    }

    @Override
    public boolean handleBack() {
        return super.handleBack();
    }

    private void saveChanges() {
        if (appEvents == null) return;
        // updateApp is called first so the edits in the view are in the app before it is sent.
        view.updateApp();
        appEvents.getBackendWorker().addOrUpdateCustomApp(app, new BackendWorker.CustomAppResponse() {
            @Override
            public void success(final CustomApp app) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toaster.showToast(String.format("%s updated successfully\n!", app.name), Toast.LENGTH_LONG);
                    }
                });
            }

            @Override
            public void failure(final String message, final String errorCode) {
                Log.e(TAG, "Couldn't update app: " + message + " " + errorCode);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toaster.showToast("Couldn't update app: " + message + " " + errorCode, Toast.LENGTH_LONG);
                    }
                });
            }
        });
    }

    @Override
    public void onXPressed() {
        getRouter().popCurrentController();
    }

    @Override
    public void onCreatePressed() {
        if (appEvents == null) return ;
        if (!URLUtil.isHttpsUrl(app.redirectUrl)) {
            toaster.showToast(R.string.https_redirect_error, Toast.LENGTH_SHORT);
            return;
        }
        // The progress indicator stays on until newCustomAppResponse hides it on success or
        // failure.
        view.showIndeterminateProgress(true);
        appEvents.getBackendWorker().addOrUpdateCustomApp(app, newCustomAppResponse());
    }

    @Override
    public void onDeletePressed() {
        if (appEvents == null) return;
        // On success the toast and the pop are posted to the view so they run on the UI thread.
        appEvents.getBackendWorker().removeCustomApp(app, new BackendWorker.BooleanResponse() {
            @Override
            public void success(String message) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        toaster.showToast("Deleted.", Toast.LENGTH_SHORT);
                        getRouter().popCurrentController();
                    }
                });
            }

            @Override
            public void failure(String message, String errorCode) {
                toaster.showToast("Couldn't delete.", Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onUpdatePressed() {
        saveChanges();
        // The screen is popped right after the request is sent; the result toast arrives later
        // through the activity.
        getRouter().popCurrentController();
    }

    private BackendWorker.CustomAppResponse newCustomAppResponse() {
        return new BackendWorker.CustomAppResponse() {
            @Override
            public void success(final CustomApp app) {
                // Replacing the local app with the server's copy means a later update or delete
                // uses what the server returned.
                SettingsAddOrEditAppController.this.app = app;
                // The secret push starts before the UI update is posted, so its toast and the
                // created toast can show in either order.
                appEvents.getBackendWorker().pushCustomApp(app, newPushSecretResponse());
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setApp(app);
                        view.showIndeterminateProgress(false);
                        view.showAlterAppUi();
                        toaster.showToast(String.format("%s successfully created!", app.name), Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void failure(final String message, String errorCode) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.showIndeterminateProgress(false);
                        toaster.showToast("Couldn't create app: " + message, Toast.LENGTH_SHORT);
                    }
                });
            }
        };
    }

    private BackendWorker.BooleanResponse newPushSecretResponse() {
        return new BackendWorker.BooleanResponse() {
            @Override
            public void success(String message) {
                // Reads the field app, which the create success handler has already replaced with
                // the server's copy.
                toaster.showToast(String.format("%s secret pushed!", app.name), Toast.LENGTH_SHORT);
            }

            @Override
            public void failure(String message, String errorCode) {
                toaster.showToast(String.format("Couldn't push secret!\n%s", message), Toast.LENGTH_SHORT);
            }
        };
    }
}

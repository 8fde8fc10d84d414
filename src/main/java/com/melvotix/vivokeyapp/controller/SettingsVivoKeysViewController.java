/*
 * Lists the user's implants fetched from the backend and leads to screens for editing one or
 * adding a new one. refresh asks the backend worker for the implant list, parses it into the
 * shared vivoKeys list and populates the view on the UI thread. Touching an entry pushes the edit
 * screen. The add button fetches an auth challenge and pushes the add screen, with this controller
 * as its completion listener. After a successful add, the list is refreshed, the add screen is
 * popped and the editor is opened for the new implant's uid.
 */
package com.melvotix.vivokeyapp.controller;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.Auth;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.Toaster;
import com.melvotix.vivokeyapp.view.SettingsVivoKeysViewView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsVivoKeysViewController extends Controller implements VivoController, SettingsVivoKeysViewView.MelvoTixTouchedListener, SettingsVivoKeysViewView.AddMelvoTixButtonPressedListener, AddMelvoTixToAccountController.AddMelvoTixCompleteListener {

    private static final String TAG = "SettingsVKView";
    private SettingsVivoKeysViewView view;
    private AppEventsDelegate appEventsDelegate;
    /**
     * The list most recently parsed by refresh; editImplant(String) searches it, and the view is
     * populated with this same list object.
     */
    private List<MelvoTixInfo> vivoKeys = new ArrayList<>();

    /**
     * Lets callers run code once a refresh settles; refreshed is called before the view update is
     * posted, on whatever thread the backend reply arrives.
     */
    private interface OnRefreshCallback {
        void refreshed(boolean success);
    }

    /**
     * JSONObject.isNull is true both for a JSON null and for a missing key, so either gives null:
     * {"name": null} and {} both give null for "name".
     */
    private String optOrNull(JSONObject vk, String key) throws JSONException {
        return vk.isNull(key) ? null : vk.getString(key);
    }

    /**
     * Clears and refills vivoKeys and returns that same list. The required keys uid, tag and
     * scan_action are read with getString, which throws JSONException when one is missing, and
     * refresh treats that as a failed refresh. The keys name, url and added may be absent or null.
     */
    private List<MelvoTixInfo> parseVivoKeys(JSONArray implants) throws JSONException {
        vivoKeys.clear();

        for (int i = 0; i < implants.length(); ++i) {
            MelvoTixInfo melvoTixInfo = new MelvoTixInfo();
            JSONObject vkJson = implants.getJSONObject(i);
            /* For each entry in implants:
             'uid'  -> String
             'tag'  -> String
             'name' -> (String | None)
             'scan_action' -> String
             'url'    -> (String | None)
             'added'  -> (ISO 8601 datetime | None) */

            melvoTixInfo.uid         = vkJson.getString("uid");
            melvoTixInfo.tag         = vkJson.getString("tag");
            melvoTixInfo.name        = optOrNull(vkJson, "name");
            melvoTixInfo.scanAction  = vkJson.getString("scan_action");
            melvoTixInfo.url         = optOrNull(vkJson, "url");
            melvoTixInfo.addedIsoDate = optOrNull(vkJson, "added");

            vivoKeys.add(melvoTixInfo);
        }

        return vivoKeys;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        view = (SettingsVivoKeysViewView) inflater.inflate(R.layout.settings_vivokeys_view, container, false);

        // Without a delegate there is no backend to ask, so no refresh is started and the updating
        // indicator is not shown.
        if (appEventsDelegate != null) {
            view.showUpdating(true);
            refresh();
        }

        view.setMelvoTixTouchedListener(this);
        view.setAddMelvoTixButtonPressedListener(this);

        return view;
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
    }

    public SettingsVivoKeysViewController withAppEventsDelegate(AppEventsDelegate appEventsDelegate) {
        this.appEventsDelegate = appEventsDelegate;
        return this;
    }

    /**
     * A refresh whose outcome nobody waits for; refresh(OnRefreshCallback) still updates the view.
     */
    public void refresh() {
        refresh(new OnRefreshCallback() {
            @Override public void refreshed(boolean success) {
                // Do nothing
            }
        });
    }

    public void refresh(final OnRefreshCallback refreshCallback) {
        if (appEventsDelegate == null) {
            return;
        }

        BackendWorker bw = appEventsDelegate.getBackendWorker();
        bw.getUserImplants(new BackendWorker.GetImplantsResponse() {
            @Override
            public void success(JSONArray implants) {
                try {
                    // A parse error is routed to failure, so the callback gets false, the
                    // indicator is hidden and nothing is populated.
                    parseVivoKeys(implants);
                } catch (JSONException e) {
                    e.printStackTrace();
                    failure("Couldn't decode the implant list", "json-response-fail");
                    return;
                }

                refreshCallback.refreshed(true);

                // Skipped when the activity is gone, since there is no UI thread to post to;
                // refreshCallback has already run by then.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.showUpdating(false);
                            view.populate(vivoKeys);
                        }
                    });
                }
            }

            @Override
            public void failure(String message, String errcode) {
                refreshCallback.refreshed(false);
                // The list stays as it was, and the updating indicator goes.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.showUpdating(false);
                    }
                });
            }
        });
    }

    @Override
    public void onMelvoTixTouched(MelvoTixInfo info) {
        editImplant(info);
    }

    private void editImplant(MelvoTixInfo info) {
        SettingsVivoKeysEditController controller = new SettingsVivoKeysEditController().withMelvoTixDetails(info).withAppEventsDelegate(appEventsDelegate);

        getRouter().pushController(
                RouterTransaction.with(controller)
                        .pushChangeHandler(new HorizontalChangeHandler())
                        .popChangeHandler(new HorizontalChangeHandler())
        );
    }

    /**
     * A linear scan by uid: the first match is opened, and any later match is ignored. With no
     * match, only a warning is logged and no screen is pushed, for example when the refresh after
     * an add failed and vivoKeys does not hold the new uid.
     */
    private void editImplant(String uid) {
        // Find the implant with the specified UID and push it onto the controller stack
        Log.d(TAG, "Edit MelvoTix for UID " + uid);
        for (MelvoTixInfo info : vivoKeys) {
            Log.d(TAG, "Considering MelvoTix with UID " + info.uid);
            if (info.uid.equals(uid)) {
                editImplant(info);
                return;
            }
        }

        Log.w(TAG, "Couldn't find implant with UID " + uid);
    }

    @Override
    public void onAddMelvoTixButtonPressed() {
        // The button stays disabled until the challenge request settles, so repeated taps cannot
        // start several add flows; both outcomes of beginAddMelvoTix enable it again.
        view.setAddMelvoTixButtonEnabled(false);
        beginAddMelvoTix();
    }

    public void beginAddMelvoTix() {
        view.showUpdating(true);

        // The challenge comes back as an Auth, which is handed on to the add screen; on failure
        // the indicator and the button are reset and a toast is shown.
        appEventsDelegate.getBackendWorker().getAddMelvotixChallenge(new BackendWorker.AuthRequiredResponse() {
            @Override
            public void authRequest(final Auth auth) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.showUpdating(false);
                        view.setAddMelvoTixButtonEnabled(true);

                        // This controller is the completion listener, so the add screen reports
                        // back through addMelvoTixSuccess or addMelvoTixFailure.
                        AddMelvoTixToAccountController controller =
                                new AddMelvoTixToAccountController()
                                        .withAddMelvoTixCompleteListener(SettingsVivoKeysViewController.this)
                                        .withAppEventsDelegate(appEventsDelegate)
                                        .withAuth(auth);

                        getRouter().pushController(
                                RouterTransaction.with(controller)
                                        .pushChangeHandler(new HorizontalChangeHandler())
                                        .popChangeHandler(new HorizontalChangeHandler())
                        );
                    }
                });
            }

            @Override
            public void failure(String message, String errcode) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.showUpdating(false);
                        view.setAddMelvoTixButtonEnabled(true);
                        new Toaster(getApplicationContext()).showToast("Couldn't communicate with server", Toast.LENGTH_SHORT);
                    }
                });
            }
        });
    }

    @Override
    public void addMelvoTixSuccess(final String implantId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Successfully added the new MelvoTix");

                // Refreshes first so that vivoKeys holds the new implant before
                // editImplant(String) looks it up. The pop and the push run whatever the refresh
                // outcome, because refreshed ignores success.
                refresh(new OnRefreshCallback() {
                    @Override public void refreshed(boolean success) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Pops the top controller, which is the add screen pushed in
                                // beginAddMelvoTix, before pushing the editor.
                                getRouter().popCurrentController();
                                editImplant(implantId);
                            }
                        });
                    }
                });

            }
        });
    }

    @Override
    public void addMelvoTixFailure(String errorCode) {
        Log.d(TAG, "Failed to add new MelvoTix: " + errorCode);
        // The add screen is popped, which returns to this list without a refresh, and the failure
        // is shown as a toast.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRouter().popCurrentController();
                new Toaster(getApplicationContext()).showToast("Unable to add MelvoTix", Toast.LENGTH_SHORT);
            }
        });
    }
}

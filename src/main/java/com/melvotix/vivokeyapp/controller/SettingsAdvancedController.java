/*
 * Shows the advanced settings tab. When its view is created it asks the backend worker for
 * profile, device, OAuth token and custom app data, then fills the profile text and the view's
 * three lists on the UI thread. Each list is cleared and rebuilt in place, and each Item keeps a
 * ref that the removal handlers read back: a uid String for devices and tokens, and the CustomApp
 * itself for apps. Removals go straight to the backend; a failure shows a toast, and a failed
 * device removal also reloads everything. A custom app set through withNewCustomApp before the
 * view is built opens its detail screen once.
 */
package com.melvotix.vivokeyapp.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.CustomApp;
import com.melvotix.vivokeyapp.Pic;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.VivoDates;
import com.melvotix.vivokeyapp.VivoPrefs;
import com.melvotix.vivokeyapp.view.SettingsAdvancedView;
import com.melvotix.vivokeyapp.view.SettingsAdvancedView.Item;
import com.melvotix.vivokeyapp.view.SettingsAdvancedView.Listener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A controller behind the "Advanced" tab on the settings screen.
 */
public class SettingsAdvancedController extends Controller implements VivoController, Listener {
    private static final String TAG = "SettingsAdvancedC";
    /**
     * Size passed to the logo download, so each token's logo bitmap comes back scaled to it.
     */
    private static final int MAX_LOGO_DIMENSION = 32;
    private static final int UNDO_TIMEOUT = 5000;

    /**
     * The refresh and all three removal handlers return early while this is null, so a controller
     * built without withAppEventsDelegate shows no server data and removes nothing.
     */
    AppEventsDelegate appEventsDelegate;
    SettingsAdvancedView view;

    /**
     * Read only by onCreateView, which clears it after pushing the detail screen so that a later
     * view creation does not push the same screen again.
     */
    private CustomApp newCustomApp = null;


    public SettingsAdvancedController withAppEventsDelegate(AppEventsDelegate appEventsDelegate) {
        this.appEventsDelegate = appEventsDelegate;
        return this;
    }

    public SettingsAdvancedController withNewCustomApp(CustomApp newCustomApp) {
        this.newCustomApp = newCustomApp;
        return this;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        view = (SettingsAdvancedView) inflater.inflate(R.layout.settings_advanced, container, false);
        view.setListener(this);
        // The refresh starts before any detail screen is pushed; its results arrive asynchronously
        // and fill this tab behind that screen.
        refreshLists();
        if (newCustomApp != null) {
            showNewCustomApplicationDetails(newCustomApp);
            newCustomApp = null;
        }
        return this.view;
    }

    // Update the data in the view by fetching lists from the server. We do this on startup, and after a device
    // removal fails, just to ensure we're still in sync with the server.
    private void refreshLists() {
        // Without a delegate there is no backend worker, so the spinner is never turned on and
        // cannot be left spinning.
        if (appEventsDelegate == null) {
            return;
        }
        view.showUpdating(true);
        appEventsDelegate.getBackendWorker().getAdvancedSettings(new BackendWorker.AdvancedSettingsResponse() {
            @Override
            public void success(final JSONObject profileJson, final JSONArray devicesJson,
                                final JSONArray oauthTokensJson, final List<CustomApp> customApps) {
                // Backend callbacks are not assumed to run on the UI thread, so view updates are
                // posted there; if there is no activity by then, the results are dropped.
                runOnUiThreadOrFailSilently(new Runnable() {
                    @Override
                    public void run() {
                        view.showUpdating(false);
                        setProfileInfo(profileJson);
                        setDevices(devicesJson);
                        setTokens(oauthTokensJson);
                        setApps(customApps);
                    }
                });
            }

            @Override
            public void failure(String message, String code) {
                runOnUiThreadOrFailSilently(new Runnable() {
                    @Override
                    public void run() {
                        view.showUpdating(false);
                        Toast.makeText(getApplicationContext(), "Couldn't refresh lists", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // Set the text describing when the user's profile was created
    private void setProfileInfo(JSONObject profileJson) {
        String dateJoined = "<unknown>";
        // A missing date_joined key keeps the "<unknown>" placeholder instead of failing the whole
        // refresh.
        try {
            dateJoined = VivoDates.isoDateStringToShortForm(profileJson.getString("date_joined"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        view.setProfileInfo("Your profile was created on " + dateJoined + ".");
    }

    // Populate the devices list.
    private void setDevices(JSONArray devicesArray) {
        // Only refreshLists calls setDevices, and it has already checked the delegate, so
        // setDevices needs no check of its own.
        // The view's own list is cleared and refilled in place, so a refresh replaces the entries
        // instead of appending to them.
        List<Item> mobileDevices = view.getMobileDevices();
        String appId = appEventsDelegate.getPrefs().getAppId();
        mobileDevices.clear();
        for (int i = 0; i < devicesArray.length(); i++) {
            JSONObject device;
            try {
                // Each entry is parsed inside its own try, so a malformed entry is skipped and the
                // remaining devices still appear.
                device = devicesArray.getJSONObject(i);
                String id = device.getString("uid");
                // isNull is true for both a missing key and a JSON null, so either case shows
                // "Unnamed device".
                String name = device.isNull("name") ? "Unnamed device" : device.getString("name");
                // The entry whose uid matches this install's app id is marked as the current
                // device; for example "Phone" becomes "* Phone".
                if (id.equals(appId)) {
                    name = "* " + name;
                }
                String dateAddedIso = device.getString("date_added");
                String dateLastSeenIso = device.getString("date_last_seen");
                String dateAdded = "Added " + VivoDates.isoDateStringToShortForm(dateAddedIso);
                String lastSeen = "Last seen " + VivoDates.isoDateStringToShortForm(dateLastSeenIso);
                // The uid is stored as the Item's ref, and onDeviceRemoved casts it back to String
                // to name the device to remove.
                mobileDevices.add(new Item(id, null, name, dateAdded, lastSeen));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        view.notifyMobileDevicesChanged();
    }

    // Set OAuth tokens list
    private void setTokens(JSONArray tokensArray) {
        // This check returns before the token list is cleared, so without a delegate any existing
        // entries are left as they are.
        if (appEventsDelegate == null) {
            return;
        }
        final Context context = getApplicationContext();
        final BackendWorker backendWorker = appEventsDelegate.getBackendWorker();
        List<Item> oauthTokens = view.getOAuthTokens();
        oauthTokens.clear();
        for (int i = 0; i < tokensArray.length(); i++) {
            JSONObject token;
            final Item tokenItem;
            try {
                token = tokensArray.getJSONObject(i);
                String id = token.getString("uid");
                String name = token.getString("name");
                String dateAddedIso = token.getString("date_added");
                String logoHash = token.getString("logo");
                String dateAdded = "Issued " + VivoDates.isoDateStringToShortForm(dateAddedIso);
                // The item starts with no bitmap; the logo is attached later by the download
                // callback.
                tokenItem = new Item(id, null, name, dateAdded, null);
                // The download runs asynchronously and the callback holds a final reference to
                // this item, so it can set bmp even after the item has been added to the list
                // below.
                Pic.downloadAndShowScaledUserContentForHash(context, logoHash, backendWorker, MAX_LOGO_DIMENSION,
                        new Pic.UserContentReceiver() {
                    @Override
                    public void contentReceived(final Bitmap content) {
                        runOnUiThreadOrFailSilently(new Runnable() {
                            @Override
                            public void run() {
                                // The bitmap is set on the UI thread before the notify, so the
                                // list redraws with the logo in place.
                                tokenItem.bmp = content;
                                view.notifyOAuthTokensChanged();
                            }
                        });
                    }

                    @Override
                    public void failure() {
                        // Nothing to do here
                    }
                });

                oauthTokens.add(tokenItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Notified once after the loop so that tokens appear before any logo arrives; each logo
        // then triggers its own notify.
        view.notifyOAuthTokensChanged();
    }

    // Set list of user's custom applications
    private void setApps(List<CustomApp> appsList) {
        List<Item> customApps = view.getCustomApplications();
        customApps.clear();
        for (CustomApp app : appsList) {
            Log.d(TAG, "Adding app " + app.name);
            String dateCreated = "Created " + VivoDates.isoDateStringToShortForm(app.date_created);
            // The CustomApp itself is the ref, which onCustomApplicationPressed and
            // onCustomApplicationRemoved cast back.
            customApps.add(new Item(app, null, app.name, dateCreated, null));
        }
        view.notifyCustomApplicationsChanged();
    }

    // Helper to run a runnable on the UI thread, but in a defensive way so that if we're unable to do it (because
    // there is no activity) we won't cause a hard app crash
    private void runOnUiThreadOrFailSilently(final Runnable runnable) {
        // getActivity can be null, for example once the controller is no longer attached; the
        // runnable is then discarded, not queued.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
    }

    @Override
    public void onAddCustomApplicationPressed() {
        showCustomApplicationDetails(null);
    }

    @Override
    public void onCustomApplicationPressed(Item item) {
        showCustomApplicationDetails((CustomApp) item.ref);
    }

    @Override
    public void onChangePinPressed() {
        // The PIN change screen is pushed on this controller's router with the router's default
        // transition, unlike the app detail screens, which slide vertically.
        getRouter().pushController(
                RouterTransaction.with(
                        (new PinChangeController())
                                .withAppEventsDelegate(appEventsDelegate)));
    }

    // Push a screen to add a custom application (when app is null) or edit the details of an existing one.
    private void showCustomApplicationDetails(CustomApp app) {
        SettingsAddOrEditAppController controller =
                (new SettingsAddOrEditAppController()).withAppEventsDelegate(appEventsDelegate).withCustomApp(app);
        getRouter().pushController(RouterTransaction.with(controller)
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler()));
    }

    // Push a screen to edit the details of a newly created custom application.
    private void showNewCustomApplicationDetails(CustomApp app) {
        // Uses withNewCustomApp rather than withCustomApp, so the detail screen receives the app
        // through its new-app path.
        SettingsAddOrEditAppController controller =
                (new SettingsAddOrEditAppController()).withAppEventsDelegate(appEventsDelegate).withNewCustomApp(app);
        getRouter().pushController(RouterTransaction.with(controller)
                .pushChangeHandler(new VerticalChangeHandler())
                .popChangeHandler(new VerticalChangeHandler()));
    }

    // Handle the removal of a device.
    @Override
    public void onDeviceRemoved(final Item device) {
        if (appEventsDelegate == null) {
            return;
        }
        BackendWorker bw = appEventsDelegate.getBackendWorker();
        // The ref is the device uid stored by setDevices.
        bw.removeDevice((String) device.ref, new BackendWorker.BooleanResponse() {
            @Override
            public void success(String message) {
                VivoPrefs prefs = appEventsDelegate.getPrefs();
                // The app id is read when the response arrives, so removing any other device
                // leaves the current session alone.
                String appId = prefs.getAppId();
                // Log out of the app if we've just removed the current device
                if (((String) device.ref).equals(appId)) {
                    prefs.clearUserDetails();
                    prefs.deleteChipAssociations();
                    appEventsDelegate.getLoginThread().forceLogOut();
                }
            }

            @Override
            public void failure(String message, String code) {
                runOnUiThreadOrFailSilently(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Unable to remove device", Toast.LENGTH_SHORT).show();
                        refreshLists();
                    }
                });
            }
        });
    }

    // Handle removal of an OAuth token
    @Override
    public void onOAuthTokenRemoved(final Item tokenItem) {
        if (appEventsDelegate == null) {
            return;
        }
        BackendWorker bw = appEventsDelegate.getBackendWorker();
        bw.removeOAuthToken((String) tokenItem.ref, new BackendWorker.BooleanResponse() {
            @Override
            public void success(String message) {
                // Nothing to do here
            }

            @Override
            public void failure(String message, String code) {
                // On failure only a toast is shown; unlike device removal, the lists are not
                // reloaded.
                runOnUiThreadOrFailSilently(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Unable to delete OAuth token", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // Handle removal of a custom application
    @Override
    public void onCustomApplicationRemoved(final Item customAppItem) {
        if (appEventsDelegate == null) {
            return;
        }
        BackendWorker bw = appEventsDelegate.getBackendWorker();
        // The ref is the CustomApp object stored by setApps, and it is passed whole to the
        // backend.
        bw.removeCustomApp((CustomApp) customAppItem.ref, new BackendWorker.BooleanResponse() {
            @Override
            public void success(String message) {
                // Nothing to do here
            }

            @Override
            public void failure(String message, String code) {
                runOnUiThreadOrFailSilently(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Unable to delete app", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}

/*
 * Hosts every screen of the app. onCreate loads the preferences, builds a daemon backend worker
 * and a login thread that refer to each other, attaches a Conductor router, shows the unlock
 * screen when nothing was restored, and then starts both threads. Auth requests arrive as intent
 * extras, links or scanned QR codes, and each one becomes a controller pushed on the router.
 * Controllers call back through AppEventsDelegate to reach the worker, the login thread, the
 * preferences, the NFC reader stack and the image picker. Callbacks that may run off the UI thread
 * post their router changes with runOnUiThread.
 */
package com.melvotix.vivokeyapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.melvotix.vivokeyapp.controller.AssociateDeviceWithNewMelvoTixController;
import com.melvotix.vivokeyapp.controller.CreatingProfileController;
import com.melvotix.vivokeyapp.controller.DashboardController;
import com.melvotix.vivokeyapp.controller.ModalDialogController;
import com.melvotix.vivokeyapp.controller.NewMelvoTixAskIfNewAccountController;
import com.melvotix.vivokeyapp.controller.ReadyToScanController;
import com.melvotix.vivokeyapp.controller.SettingsController;
import com.melvotix.vivokeyapp.controller.TextInputDialogController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * The one activity: owns the backend worker, the login thread, the NFC reader stack and the
 * Conductor router that shows every screen.
 */
public class MainActivity extends Activity implements AppEventsDelegate, CreatingProfileController.NewMelvoTixEventsDelegate {
    private static final String TAG = "MainActivity";
    private static final String TAG_UNLOCK = "unlock";
    private static final String TAG_DASHBOARD = "dashboard";
    /**
     * Request code for the QR scan. onActivityResult checks it before the image-pick codes, so it
     * must differ from both of them.
     */
    private static final int SCAN_QR_CODE = 3;
    /**
     * Item ids for the debug popup, matched in its click listener's switch; they are menu ids, not
     * request codes.
     */
    private static final int DEV_MENU_SET_SERVER = 1;
    private static final int DEV_MENU_PRODUCTION_SERVER = 2;
    private static final int DEV_MENU_TRUST_ALL_CERTS = 3;
    private static final int DEV_MENU_SIMULATE_CHIP = 4;
    private static final int DEV_MENU_DELETE_USER = 5;

    /**
     * Filled by MainActivity_ViewBinding in onCreate. The router draws each controller into it,
     * and storeIncomingAvatar looks up the avatar view inside it.
     */
    ViewGroup controllerContainer;

    private Router router;
    private VivoPrefs prefs;
    private BackendWorker backendWorker;
    private LoginThread loginThread;
    /**
     * Registered with the NFC adapter as the only reader callback; controllers add and remove
     * their own callbacks through enableNfcForeground and disableNfcForeground.
     */
    private final NfcReaderStack nfcReaderStack = new NfcReaderStack();
    private DummyNfcHandler dummyNfcHandler;
    /**
     * The new-chip screen pushed by setupFreshMelvoTix, kept so cancelled can pop exactly that
     * controller; null when none is open.
     */
    private NewMelvoTixAskIfNewAccountController newMelvoTixController;
    /** Until the first resume: this activity's login thread is new and holds no challenge. */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binds controllerContainer, which attachRouter below needs, so this call must come before
        // it.
        new MainActivity_ViewBinding(this);

        prefs = VivoPrefs.get(this);
        // Server, certificate setting and app id come from the preferences, so a debug server
        // chosen earlier is still used after a restart.
        backendWorker = new BackendWorker(this, prefs.getServer(), prefs.getTrustAllCerts(), prefs.getOrCreateAppId());
        backendWorker.setDaemon(true);
        loginThread = new LoginThread(backendWorker, this, new GenuineMelvoTixChipScannedDelegate.WaitForAuthAuthProvider(this));
        // The worker and the login thread point at each other: the worker is built first, the
        // login thread takes it, and then the worker is given the login thread.
        backendWorker.setLoginSessionManager(loginThread);
        dummyNfcHandler = new DummyNfcHandler(this);
        FcmMessageListenerService.createNotificationChannels(this);

        // With a saved state the router restores its backstack, so hasRootController is true and
        // the unlock screen is not set again.
        router = Conductor.attachRouter(this, controllerContainer, savedInstanceState);
        router.addChangeListener(loginThread);
        if (!router.hasRootController()) {
            showUnlock();
        }

        // Both threads start only after the router and its listener exist, because their callbacks
        // can reach the router.
        backendWorker.start();
        loginThread.start();

        // Only a fresh launch reads the launching intent. After a recreate, the screens it opened
        // are already in the restored backstack.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is saved before the first pause.
        if (prefs.getLoginThreadState() != null) {
            loginThread.loadState();
        }
        if (firstResume) {
            firstResume = false;
            // A restored session shows its dashboard unless another screen is open; a saved wait
            // for the last run's challenge starts over with a new one.
            if (loginThread.isLoggedIn()) {
                // A backstack of size 1 holds only the root, so only that case shows the
                // dashboard; a pushed screen, such as an auth from the launching intent, stays on
                // top.
                if (router.getBackstackSize() == 1) showDashboard();
            } else if (!loginThread.isSuspended()) {
                loginThread.forceLogOut();
            }
        }
        loginThread.onApplicationResume();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the state saved here is what loadState reads on the next resume.
        loginThread.onApplicationPause();
        loginThread.saveState();
        super.onPause();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        loginThread.userInteraction();
    }

    @Override
    public void onBackPressed() {
        // The router pops its own backstack first. The activity closes only when the router has
        // nothing left to pop.
        if (!router.handleBack()) {
            super.onBackPressed();
        }
    }

    private void handleIntent(Intent intent) {
        // An "auth" extra takes precedence over a data URI. A missing id becomes -1, and user_app
        // is true only for the exact string "t".
        if (intent.hasExtra("auth")) {
            try {
                showAuth(Auth.fromHex(intent.getStringExtra("auth"), intent.getIntExtra("id", -1),
                        intent.getStringExtra("description"), intent.getStringExtra("challengeMessage"),
                        intent.getStringExtra("requestedByName"), intent.getStringExtra("requestedByLogo"),
                        "t".equals(intent.getStringExtra("user_app"))));
            } catch (Auth.Error e) {
                // A malformed request becomes a dialog instead of an exception. showDialog posts
                // to the UI thread, so it can be called from here.
                showDialog("Invalid auth request", e.getMessage(), true);
            }
        } else if (intent.getData() != null) {
            handleUri(intent.getData());
        }
    }

    private void handleUri(Uri uri) {
        // A vivokey: link describes a custom app and opens settings with it; any other URI is read
        // as an auth request.
        if ("vivokey".equals(uri.getScheme())) {
            try {
                CustomApp app = new CustomApp(uri);
                router.pushController(RouterTransaction.with(
                        new SettingsController().withAppEventsDelegate(this).withNewCustomApp(app)));
            } catch (CustomApp.UriDecodeError e) {
                showDialog("Invalid link", e.getMessage(), true);
            }
            return;
        }
        try {
            showAuth(Auth.fromUri(uri));
        } catch (Auth.Error e) {
            showDialog("Invalid link", e.getMessage(), true);
        }
    }

    private void showAuth(final Auth auth) {
        // An auth already marked complete is dropped with only a log line, so the same request is
        // never scanned twice.
        if (prefs.authWasCompleted(auth)) {
            Log.d(TAG, "Auth " + auth + " was already completed");
            return;
        }
        // The delegate takes the auth to the chip scan and sends the answer through the backend
        // worker; the response below only records the outcome.
        GenuineMelvoTixChipScannedDelegate chipScannedDelegate = new GenuineMelvoTixChipScannedDelegate(
                new GenuineMelvoTixChipScannedDelegate.WaitForAuthAuthProvider(this), backendWorker, auth,
                new BackendWorker.AuthResponseResponse() {
                    @Override
                    public void success(String uid, Auth auth, JSONObject response) {
                        // Once this is set, later calls to showAuth for the same auth return
                        // early.
                        prefs.setAuthComplete(auth);
                        // The notification is cleared only when it is the one currently stored for
                        // this auth.
                        if (prefs.authIsCurrentNotification(auth)) {
                            FcmMessageListenerService.clearAuthNotification(MainActivity.this, auth);
                            prefs.clearCurrentAuthNotification();
                        }
                    }

                    @Override
                    public void failure(String uid, String message, String code) {
                        failure(message, code);
                    }

                    @Override
                    public void failure(String message, String code) {
                        Log.d(TAG, "Auth failed: " + message + " " + code);
                    }

                    @Override
                    public void userCancelled() {
                        Log.d(TAG, "Auth cancelled");
                    }

                    @Override
                    public boolean showVisualFailureResponse(String errorCode) {
                        // Returns true for every error code.
                        return true;
                    }
                });
        router.pushController(RouterTransaction.with(new ReadyToScanController()
                .withAppEventsDelegate(this)
                .withChipScannedDelegate(chipScannedDelegate)
                .withDescription(auth.description)
                .withChallengeMessage(auth.challengeMessage)
                .withRequestedByName(auth.requestedByName)
                .withRequestedByLogo(auth.requestedByLogo)
                .withIsUserCustomApp(auth.isUserCustomApp)));
    }

    private void showUnlock() {
        // Does nothing when an unlock screen exists anywhere in the router, so repeated logouts do
        // not stack a second one.
        if (router.getControllerWithTag(TAG_UNLOCK) != null) return;
        // setRoot replaces the whole backstack. Cancel is turned off because nothing lies
        // underneath to return to.
        router.setRoot(RouterTransaction.with(new ReadyToScanController()
                .withAppEventsDelegate(this)
                .withChipScannedDelegate(loginThread.getLoginChipScannedDelegate())
                .withCancelAllowed(false)
                .asUnlockView()).tag(TAG_UNLOCK));
    }

    private void showDashboard() {
        Controller dashboard = router.getControllerWithTag(TAG_DASHBOARD);
        if (dashboard == null) {
            // Setting the dashboard as root removes the unlock screen and anything above it.
            router.setRoot(RouterTransaction.with(new DashboardController().withAppEventsDelegate(this)).tag(TAG_DASHBOARD));
        } else if (dashboard.getView() != null) {
            ((DashboardController) dashboard).profileChanged();
        }
    }

    /**
     * A single shared instance, posted by each branch of the profile fetch in loginStatusChanged.
     */
    private final Runnable showDashboardRunnable = new Runnable() {
        @Override
        public void run() {
            showDashboard();
        }
    };

    // AppEventsDelegate

    @Override
    public void setDebugServer(String server) {
        // The preference is saved first so the next launch uses this server. The worker switches
        // at once and keeps the current certificate setting.
        prefs.setServer(server);
        backendWorker.useServer(server, prefs.getTrustAllCerts());
    }

    @Override
    public void showDashboardIfPossible() {
        // Leaving a screen that suspended the login thread: its state says whether we're logged in.
        loginThread.enable();
        if (loginThread.isLoggedIn()) {
            showDashboard();
        } else {
            showUnlock();
        }
    }

    @Override
    public void scanQrCodeRequested() {
        // Asks a barcode scanner app for a QR code; its text comes back in onActivityResult under
        // SCAN_RESULT.
        startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN_QR_CODE);
    }

    @Override
    public void loginStatusChanged(boolean logged_in_ok, String userId) {
        // Screen changes go through runOnUiThread, because this may be called off the UI thread.
        if (!logged_in_ok) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUnlock();
                }
            });
            return;
        }
        // The user id is stored, then the profile is fetched. The dashboard shows after the avatar
        // step, whether the avatar changed or not.
        prefs.setUserId(userId);
        backendWorker.getUserDetails(new BackendWorker.ProfileResponse() {
            @Override
            public void success(JSONObject profile) {
                prefs.setUserDetails(profile);
                Pic.downloadAvatarIfRequired(MainActivity.this, new Pic.AvatarDownloadResponder() {
                    @Override
                    public void avatarChanged() {
                        runOnUiThread(showDashboardRunnable);
                    }

                    @Override
                    public void avatarDidNotChange() {
                        runOnUiThread(showDashboardRunnable);
                    }
                });
            }

            @Override
            public void failure(String message, String code) {
                // A failed fetch still shows the dashboard, with whatever profile the preferences
                // already held.
                Log.w(TAG, "Couldn't fetch the profile: " + message);
                runOnUiThread(showDashboardRunnable);
            }
        });
    }

    @Override
    public void errorAcknowledged() {
        // Pops only when a dialog is on top, so a second acknowledgement cannot pop the screen
        // beneath it.
        if (router.getBackstackSize() > 0 && router.getBackstack().get(router.getBackstackSize() - 1).controller() instanceof ModalDialogController) {
            router.popCurrentController();
        }
    }

    @Override
    public void showDevMenu(View button) {
        // No menu opens unless the debug menu is enabled in the preferences.
        if (!prefs.getDebugMenuEnabled()) return;

        PopupMenu popup = new PopupMenu(this, button);
        Menu menu = popup.getMenu();
        menu.add(0, DEV_MENU_SET_SERVER, 0, "Set server (" + backendWorker.getServer() + ")");
        menu.add(0, DEV_MENU_PRODUCTION_SERVER, 0, "Production server");
        // The check mark shows the stored setting at the moment the menu opens.
        menu.add(0, DEV_MENU_TRUST_ALL_CERTS, 0, "Trust self-signed certificates").setCheckable(true).setChecked(prefs.getTrustAllCerts());
        menu.add(0, DEV_MENU_SIMULATE_CHIP, 0, "Simulate chip tap");
        menu.add(0, DEV_MENU_DELETE_USER, 0, "Delete user of last scanned chip");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case DEV_MENU_SET_SERVER:
                        router.pushController(RouterTransaction.with(new TextInputDialogController()
                                .withAppEventsDelegate(MainActivity.this)
                                .withTitle("Server")
                                .withDefault(prefs.getLastCustomServer())));
                        break;
                    case DEV_MENU_PRODUCTION_SERVER:
                        // Switching to production also turns off trusting self-signed certificates
                        // and stores both values, so that setting does not carry over.
                        backendWorker.useProdServer();
                        prefs.setServer(backendWorker.getServer());
                        prefs.setTrustAllCerts(false);
                        break;
                    case DEV_MENU_TRUST_ALL_CERTS:
                        // The preference is flipped first, then the worker re-applies the stored
                        // server with the new value.
                        prefs.setTrustAllCerts(!prefs.getTrustAllCerts());
                        backendWorker.useServer(prefs.getServer(), prefs.getTrustAllCerts());
                        break;
                    case DEV_MENU_SIMULATE_CHIP:
                        // A null tag is answered by VivoNfc's chip simulator.
                        nfcReaderStack.onTagDiscovered(null);
                        break;
                    case DEV_MENU_DELETE_USER:
                        // Made here: a Toaster needs the main thread's looper, the answer comes on the worker's thread.
                        final Toaster toaster = new Toaster(MainActivity.this);
                        backendWorker.deleteUserForChip(prefs.getRecentlyScannedChipUid(), new BackendWorker.BooleanResponse() {
                            @Override
                            public void success(String message) {
                                toaster.showToast(message, Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void failure(String message, String code) {
                                toaster.showToast("Not deleted: " + message, Toast.LENGTH_SHORT);
                            }
                        });
                        break;
                }
                // Every item is reported as handled, including ids that match no case.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void setupFreshMelvoTix(final String chipUid) {
        // The uid is stored at once on the calling thread, before the screen is posted.
        prefs.setRecentlyScannedChipUid(chipUid);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                newMelvoTixController = new NewMelvoTixAskIfNewAccountController()
                        .withAppEventsDelegate(MainActivity.this)
                        .withNewMelvoTixEventsDelegate(MainActivity.this)
                        .withChipUid(chipUid);
                router.pushController(RouterTransaction.with(newMelvoTixController));
            }
        });
    }

    @Override
    public void chipWasRegistered(String uid) {
        prefs.setRecentlyScannedChipUid(uid);
    }

    @Override
    public void addNewMelvoTixToAccount(final String chipUid) {
        prefs.setRecentlyScannedChipUid(chipUid);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                router.pushController(RouterTransaction.with(new AssociateDeviceWithNewMelvoTixController()
                        .withAppEventsDelegate(MainActivity.this)
                        .withChipUid(chipUid)));
            }
        });
    }

    @Override
    public void showDialog(final String title, final String message, final boolean preferred_only) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                router.pushController(RouterTransaction.with(new ModalDialogController()
                        .withTitle(title)
                        .withMessage(message)
                        .withAppEventsDelegate(MainActivity.this)));
            }
        });
    }

    @Override
    public void enableNfcForeground(NfcAdapter.ReaderCallback callback) {
        // Callbacks stack up, and reader mode is enabled again on each call. It reads NfcV tags
        // only, skips the NDEF check and always hands tags to the stack. On a device without an
        // NFC adapter, the callback is still stacked but nothing is read.
        nfcReaderStack.add(callback);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.enableReaderMode(this, nfcReaderStack,
                    NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    @Override
    public void disableNfcForeground() {
        // Drops every callback at once, unlike the overload below, which removes one.
        nfcReaderStack.clear();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            adapter.disableReaderMode(this);
        }
    }

    @Override
    public void disableNfcForeground(NfcAdapter.ReaderCallback callback) {
        nfcReaderStack.remove(callback);
        // Reader mode stays on while any callback remains.
        if (nfcReaderStack.isEmpty()) {
            disableNfcForeground();
        }
    }

    @Override
    public BackendWorker getBackendWorker() {
        return backendWorker;
    }

    @Override
    public LoginThread getLoginThread() {
        return loginThread;
    }

    @Override
    public VivoPrefs getPrefs() {
        return prefs;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void pickImage(int purpose) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // purpose doubles as the request code, which onActivityResult compares with the image-pick
        // codes.
        startActivityForResult(intent, purpose);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or a missing Intent is ignored for every request code.
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == SCAN_QR_CODE) {
            String text = data.getStringExtra("SCAN_RESULT");
            if (text != null) {
                // Scanned text is handled the same way as a tapped link.
                handleUri(Uri.parse(text));
            }
        } else if (requestCode == PICK_IMAGE_NEW_USER || requestCode == PICK_IMAGE_EDIT_PROFILE) {
            try {
                storeIncomingAvatar(data.getData());
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Couldn't read that picture", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Keeps the picked file as the incoming original, then writes it upright and scaled to
     * FULL_AVATAR_MAX_DIMENSION as the incoming avatar, and shows it on the open screen.
     */
    private void storeIncomingAvatar(Uri picture) throws IOException {
        // Any earlier picked avatar is removed before the new one is written.
        Pic.deleteIncomingAvatar(this);
        String origFilename = Pic.getOrigFilename(Pic.AVATAR_INCOMING_PREFIX);
        // try-with-resources closes both streams even when copying throws.
        try (InputStream in = getContentResolver().openInputStream(picture);
             OutputStream out = openFileOutput(origFilename, MODE_PRIVATE)) {
            byte[] buffer = new byte[10 * 1024];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        Pic orig = new Pic(origFilename);
        Bitmap bitmap = orig.asBitmap(this);
        // A file that does not decode as an image becomes an IOException, which onActivityResult
        // shows as a toast.
        if (bitmap == null) throw new IOException("Not a picture");
        bitmap = Pic.rotateByExif(bitmap, orig.getExifInfo(this));

        // Once the scaled copy arrives, its content type is stored as PNG.
        Pic.getScaledImage(this, origFilename, bitmap, Pic.getFullFilename(Pic.AVATAR_INCOMING_PREFIX),
                Pic.FULL_AVATAR_MAX_DIMENSION, new Pic.UserContentReceiver() {
                    @Override
                    public void contentReceived(Bitmap bmp) {
                        prefs.setAvatarContentTypeIncoming("image/png");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a screen that currently shows an ivAvatar ImageView is
                                // refreshed; otherwise the picture is just stored for later.
                                View avatar = controllerContainer.findViewById(R.id.ivAvatar);
                                if (avatar instanceof ImageView) {
                                    Pic.displayScaledPicAsync(MainActivity.this, controllerContainer, (ImageView) avatar, Pic.AVATAR_INCOMING_PREFIX);
                                }
                            }
                        });
                    }

                    @Override
                    public void failure() {
                        Log.w(TAG, "Couldn't scale the picked picture");
                    }
                });
    }

    // CreatingProfileController.NewMelvoTixEventsDelegate

    @Override
    public void success(String chipUid) {
        Log.d(TAG, "New MelvoTix set up");
    }

    @Override
    public void failure(String error) {
        // CreatingProfileController has shown why. Its screen goes, so the form is under the dialog.
        Log.w(TAG, "New MelvoTix not set up: " + error);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every CreatingProfileController in the backstack is popped, not just the top
                // one.
                for (RouterTransaction transaction : router.getBackstack()) {
                    if (transaction.controller() instanceof CreatingProfileController) {
                        router.popController(transaction.controller());
                    }
                }
            }
        });
    }

    @Override
    public void cancelled() {
        // Leaves the new-MelvoTix screen but keeps a dialog that was opened on top of it.
        if (newMelvoTixController != null) {
            router.popController(newMelvoTixController);
        }
        // Reset even when nothing was popped, so a second cancel does nothing.
        newMelvoTixController = null;
    }
}

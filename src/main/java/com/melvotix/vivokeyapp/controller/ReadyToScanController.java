/*
 * Shows the NFC scan screen and hands each discovered tag to a ChipScannedDelegate. Callers set it
 * up with the chained with… and as… methods before its view exists, and onCreateView reads those
 * fields once to choose the sub-view (unlock, auth requestor or another-MelvoTix), the button
 * visibility and the initial prompt state. While attached it registers for NFC foreground dispatch
 * and as the login thread's status listener, and it removes both on detach; pause and resume
 * toggle only NFC. Tag discovery and login thread callbacks come in off the UI thread, so every
 * view change is posted to the view or to the activity's UI thread.
 */
package com.melvotix.vivokeyapp.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.LoginThread;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.VivoNfc;
import com.melvotix.vivokeyapp.view.ReadyToScanView;
import com.melvotix.vivokeyapp.view.ReadyToScanViewRequestorCustomAppView;
import com.melvotix.vivokeyapp.view.ReadyToScanViewRequestorPartnerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ReadyToScan handles display of the {@link ReadyToScanView} to the user.
 * When an NFC tag is scanned, it is passed on to the {@link ChipScannedDelegate}.
 */
public class ReadyToScanController extends Controller implements VivoController, ReadyToScanView.EventHandler, NfcAdapter.ReaderCallback, LoginThread.ReadyToScanStatusListener {
    /**
     * Purpose of this view/controller.
     */
    private static final int VIEW_TYPE_UNREGISTERED = 0;
    /**
     * The unregistered default and the unlock type both add the unlock view; they differ only in
     * that asUnlockView also starts with the NFC prompt hidden.
     */
    private static final int VIEW_TYPE_AUTH_REQUEST = 1;
    private static final int VIEW_TYPE_UNLOCK = 2;
    private static final int VIEW_TYPE_ANOTHER_MELVOTIX = 3;

    private ReadyToScanView view;
    /**
     * When this is null, tags are still connected in onTagDiscovered but then dropped, and cancel
     * only pops the controller.
     */
    private ChipScannedDelegate chipScannedDelegate = null;
    /**
     * Without this delegate, onAttach and onActivityResumed never enable NFC foreground dispatch,
     * so no tags reach onTagDiscovered.
     */
    private AppEventsDelegate appEventsDelegate = null;
    private boolean allowCancel = true;
    private boolean allowBigQuestion = true;
    private String description = null;
    private String challengeMessage = null;
    private String requestedByLogo = null;
    private String requestedByName = null;
    private boolean isUserCustomApp = false;
    /**
     * Set by the builder methods, and the last call wins: asUnlockView followed by
     * withRequestedByName ends as an auth request.
     */
    private int viewType = VIEW_TYPE_UNREGISTERED;
    /**
     * Kept so that a value set before the view exists is applied in onCreateView.
     */
    private boolean showNfcPrompt = true;

    private static final String TAG = "ReadyToScanController";

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        // Disable the login thread while showing an auth request.
        return viewType == VIEW_TYPE_AUTH_REQUEST ? LoginThreadBehaviour.LOGIN_THREAD_DISABLED : LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
    }

    @Override
    public void notLoggedIn() {
        // Before onCreateView or after the view is gone, the login thread event is dropped rather
        // than queued.
        if (view == null)
            return;
        // Posted because the login thread calls this listener from outside the UI thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setNfcPromptVisible(false, false);
            }
        });
    }

    @Override
    public void networkError(final String errorMessage) {
        if (view == null)
            return;
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setNfcPromptVisible(false, false);
                // The prompt is hidden first, so the error replaces it instead of showing next to
                // it.
                view.showNetworkError(errorMessage);
            }
        });
    }

    @Override
    public void awaitingTap() {
        if (view == null)
            return;
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setNfcPromptVisible(true, false);
            }
        });
    }

    /**
     * onTagScanned receives the connected tag and this controller, so the delegate can report
     * progress back through tagChecking, tagSucceeded and tagFailed.
     */
    public interface ChipScannedDelegate {
        void onTagScanned(VivoNfc.VivoNfcTag tag, ReadyToScanController controller);
        void onCancelPressed();
        void onBigQuestionPressed();
    }

    /**
     * The builder methods return this for chaining and only set fields; apart from
     * setNfcPromptVisible, they take effect only if called before onCreateView.
     */
    public ReadyToScanController withAppEventsDelegate(AppEventsDelegate delegate) {
        appEventsDelegate = delegate;
        return this;
    }

    public ReadyToScanController withChipScannedDelegate(ChipScannedDelegate delegate) {
        chipScannedDelegate = delegate;
        return this;
    }

    public ReadyToScanController withCancelAllowed(boolean allowCancel) {
        this.allowCancel = allowCancel;
        return this;
    }

    public ReadyToScanController withBigQuestionAllowed(boolean allowBigQuestion) {
        this.allowBigQuestion = allowBigQuestion;
        return this;
    }

    public ReadyToScanController withDescription(String description) {
        this.description = description;
        return this;
    }

    public ReadyToScanController withChallengeMessage(String challengeMessage) {
        this.challengeMessage = challengeMessage;
        return this;
    }

    /**
     * Setting either a logo or a name switches to the auth request layout, so a caller needs only
     * one of the two.
     */
    public ReadyToScanController withRequestedByLogo(String logo) {
        this.requestedByLogo = logo;
        viewType = VIEW_TYPE_AUTH_REQUEST;
        return this;
    }

    public ReadyToScanController withRequestedByName(String name) {
        this.requestedByName= name;
        viewType = VIEW_TYPE_AUTH_REQUEST;
        return this;
    }

    public ReadyToScanController withIsUserCustomApp(boolean isUserCustomApp) {
        this.isUserCustomApp = isUserCustomApp;
        return this;
    }

    /**
     * The prompt starts hidden; awaitingTap or setNfcPromptVisible(true) can show it later.
     */
    public ReadyToScanController asUnlockView() {
        viewType = VIEW_TYPE_UNLOCK;
        showNfcPrompt = false;
        return this;
    }

    public ReadyToScanController asAnotherMelvoTixView() {
        viewType = VIEW_TYPE_ANOTHER_MELVOTIX;
        return this;
    }

    /**
     * Stores the flag for a view not yet created and also updates an existing view straight away.
     */
    public void setNfcPromptVisible(boolean visible) {
        showNfcPrompt = visible;
        if (view != null)
            view.setNfcPromptVisible(showNfcPrompt, true);
    }

    @Override
    protected void onAttach(View view) {
        // Registering as the status listener here and clearing it in onDetach keeps the login
        // thread from calling back into a detached controller.
        if (appEventsDelegate != null) {
            appEventsDelegate.enableNfcForeground(this);
            appEventsDelegate.getLoginThread().setReadyToScanStatusListener(this);
        }
    }

    // Start listening for tags again when the activity resumes.
    @Override
    protected void onActivityResumed(Activity activity) {
        if (appEventsDelegate != null)
            appEventsDelegate.enableNfcForeground(this);
    }

    @Override
    protected void onDetach(View view) {
        Log.d(TAG, "ReadyToScan: detach");
        if (appEventsDelegate != null) {
            // Mirrors onAttach, so no tags are read and no login status arrives while the screen
            // is off the router.
            appEventsDelegate.disableNfcForeground(this);
            appEventsDelegate.getLoginThread().setReadyToScanStatusListener(null);
        }
    }

    @Override
    protected void onActivityPaused(Activity activity) {
        // Only NFC is paused; the login status listener stays set until onDetach.
        if (appEventsDelegate != null)
            appEventsDelegate.disableNfcForeground(this);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        view = (ReadyToScanView) inflater.inflate(R.layout.ready_to_scan, container, false);
        view.setEventHandler(this);
        // Resets any success, failure or checking effect left on a freshly inflated view.
        view.clearNfcStatusEffects();
        switch (viewType) {
            case VIEW_TYPE_UNREGISTERED:
                view.addUnlockView(inflater);
                break;
            case VIEW_TYPE_AUTH_REQUEST:
                // A user custom app shows only the name and description; the logo and challenge
                // message are not used for it.
                if (isUserCustomApp) {
                    ReadyToScanViewRequestorCustomAppView requestor = view.addRequestorCustomAppView(inflater);
                    requestor.setRequestorName(requestedByName);
                    requestor.setRequestorDescription(description);
                } else {
                    ReadyToScanViewRequestorPartnerView requestor = view.addRequestorPartnerView(inflater);
                    // The logo takes priority: the name is set here only when there is no logo,
                    // though setRequestedByLogo also sets it while the logo has to be downloaded.
                    if (requestedByLogo != null) {
                        Log.d(TAG, "Non null logo");
                        setRequestedByLogo(requestor);
                    } else {
                        if (requestedByName != null) {
                            Log.d(TAG, "Name");
                            requestor.setRequestorName(requestedByName);
                        }
                    }
                    if (description != null) {
                        requestor.setRequestorDescription(description);
                    }
                    if (challengeMessage != null) {
                        requestor.setRequestorChallengeMessage(challengeMessage);
                    }
                }
                break;
            case VIEW_TYPE_ANOTHER_MELVOTIX:
                view.addAnotherMelvoTixView(inflater);
                break;
            case VIEW_TYPE_UNLOCK:
                view.addUnlockView(inflater);
                break;
        }
        view.setCancelButtonVisible(allowCancel);
        view.setBigQuestionButtonVisible(allowBigQuestion);
        // Applies the stored prompt state, which asUnlockView or setNfcPromptVisible may have
        // changed before creation.
        view.setNfcPromptVisible(showNfcPrompt, false);
        return view;
    }

    /**
     * Treats the logo string as a file name inside the app cache directory: a cached file is
     * decoded directly, otherwise the name is shown and the logo is downloaded, and it is saved
     * only if its path stays inside the cache directory.
     */
    private void setRequestedByLogo(final ReadyToScanViewRequestorPartnerView requestor) {
        final Context app = getApplicationContext();
        if (app == null) return;
        if (requestedByLogo == null) return;
        // An empty logo string shows neither a logo nor, on this path, the requestor name.
        if (requestedByLogo.equals("")) return;
        final File cacheDir = app.getCacheDir();
        final File file = new File(cacheDir, requestedByLogo);
        // For a logo string such as "../x" the canonical path leaves the cache directory, so
        // cacheable is false and the logo is downloaded each time and never written.
        final boolean cacheable = isInsideDirectory(cacheDir, file);
        if (cacheable && file.exists()) {
            setRequestedByFromFile(requestor, file);
        } else {
            if (requestedByName != null) requestor.setRequestorName(requestedByName);
            // Download it first.
            downloadAndDisplayRequestedBy(requestor, cacheable ? file : null);
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links, against the directory path
     * plus a trailing separator, so a sibling such as cache2/x is not taken as inside cache, nor
     * is the directory itself.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the logo is downloaded and not
            // cached.
            return false;
        }
    }

    private void setRequestedByFromFile(ReadyToScanViewRequestorPartnerView requestor, File file) {
        // BitmapFactory returns null for a file it cannot decode, and that null is passed to
        // setLogo unchanged.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        requestor.setLogo(bitmap);
    }

    private void downloadAndDisplayRequestedBy(final ReadyToScanViewRequestorPartnerView requestor, final File cacheFile) {
        appEventsDelegate.getBackendWorker().downloadAuthRequestorBitmap(requestedByLogo, new BackendWorker.GotBitmapResponse() {
            @Override
            public void success(final byte[] bytes) {
                Activity activity = getActivity();
                // If the controller is no longer attached to an activity, the downloaded bytes are
                // discarded and not cached.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        requestor.setLogo(bitmap);
                        // A null cacheFile means the name escaped the cache directory, so the logo
                        // is only displayed.
                        if (cacheFile == null) return;
                        // Go ahead and save the bitmap for later use.
                        FileOutputStream out;
                        try {
                            out = new FileOutputStream(cacheFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return;
                        }
                        // The whole byte array is written in one call; if that fails the stream is
                        // closed and the file deleted so the next setRequestedByLogo downloads
                        // again.
                        try {
                            out.write(bytes);
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A partly written logo must not be read from the cache later.
                            try { out.close(); } catch (IOException ignored) { }
                            cacheFile.delete();
                        }
                    }
                });
            }

            @Override
            public void failure(String message, String errorCode) {
                // On failure only a log entry is made; the requestor name set before the download
                // stays on screen.
                Log.e(TAG, "Couldn't get requestor bitmap " + requestedByLogo + ": " + message + " " + errorCode);
            }
        });
    }

    @Override
    public void cancel() {
        Log.d(TAG, "Cancel scan event");
        // The controller is popped first, then NFC is disabled, then the delegate is told, so the
        // delegate sees the screen already gone.
        getRouter().popCurrentController();
        if (appEventsDelegate != null)
            appEventsDelegate.disableNfcForeground(this);
        if (chipScannedDelegate != null)
            chipScannedDelegate.onCancelPressed();
    }

    @Override
    public void bigQuestion() {
        if (chipScannedDelegate != null)
            chipScannedDelegate.onBigQuestionPressed();
    }

    @Override
    public void showDevMenu(View view) {
        appEventsDelegate.showDevMenu(view);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        Log.d(TAG, "NFC here");
        // If connecting fails, the failure effect is shown and the delegate is not called for this
        // tag.
        VivoNfc.VivoNfcTag t;
        try {
            t = VivoNfc.connectToTag(tag);
        } catch (VivoNfc.VivoNfcFailed vivoNfcFailed) {
            vivoNfcFailed.printStackTrace();
            tagFailed(true);
            return;
        }
        if (chipScannedDelegate != null) {
            Log.d(TAG, "Tag discovered: " + t.uidString());
            chipScannedDelegate.onTagScanned(t, this);
        }
    }

    /**
     * Passing false does nothing, which lets a caller end a scan without the failure effect.
     */
    public void tagFailed(final boolean showFailure) {
        if (showFailure) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.tagFailed();
                    }
                });
            }
        }
    }

    /**
     * Run on the UI thread because the delegate may call this from the NFC callback thread.
     */
    public void tagSucceeded() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.tagSucceeded();
                }
            });
        }
    }

    public void tagChecking() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.tagChecking();
                }
            });
        }
    }
}

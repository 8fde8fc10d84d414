/*
 * Runs the flow that links a newly scanned chip to an existing account. An inner
 * ReadyToScanController supplies the scan view and lifecycle and reports the tag back through
 * onTagScanned. The chip then answers a challenge taken from the Auth, and the tag details plus
 * the hex response go to the backend. An invalid-pin reply opens a PIN screen, and the entered PIN
 * is sent with the saved tag data without a new scan. Results reach the
 * AddMelvoTixCompleteListener as an id or an error code. The with methods must be called before
 * the view is created and before a scan, since onCreateView and onTagScanned read their values.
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
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.Auth;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.GenuineMelvoTixChipScannedDelegate;
import com.melvotix.vivokeyapp.Toaster;
import com.melvotix.vivokeyapp.VivoNfc;

public class AddMelvoTixToAccountController  extends Controller implements  VivoController,
        ReadyToScanController.ChipScannedDelegate,
        PinRequestForNewMelvoTixController.PinRequestListener {

    final static String TAG = "AddMelvoTix";

    AppEventsDelegate appEventsDelegate = null;

    private ReadyToScanController readyToScanController = null;
    private AddMelvoTixCompleteListener addMelvoTixCompleteListener;
    private Auth auth;

    /**
     * Captured from the scanned tag and from the chip's answer, then reused unchanged on every PIN
     * retry.
     */
    private String authTypeString;
    private String chipTypeString;
    private String chipUidString;
    private String challengeResponseString;

    /**
     * Becomes false after the first PIN prompt, so only later prompts add the incorrect-PIN toast.
     */
    private boolean firstTry = true;
    /**
     * Empty until the user enters a PIN, so the first server request is sent with this empty
     * value.
     */
    private String pin = "";

    public AddMelvoTixToAccountController withAppEventsDelegate(AppEventsDelegate delegate) {
        appEventsDelegate = delegate;
        return this;
    }

    public AddMelvoTixToAccountController withAddMelvoTixCompleteListener(AddMelvoTixCompleteListener addMelvoTixCompleteListener) {
        this.addMelvoTixCompleteListener = addMelvoTixCompleteListener;
        return this;
    }

    public AddMelvoTixToAccountController withAuth(Auth auth) {
        this.auth = auth;
        return this;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Wraps a ReadyToScanController that allows neither cancel nor the big question, and
        // returns its view as this controller's view. The lifecycle overrides below forward to it,
        // so they rely on this method having run first.
        readyToScanController = new ReadyToScanController()
                .asAnotherMelvoTixView()
                .withCancelAllowed(false)
                .withBigQuestionAllowed(false)
                .withAppEventsDelegate(appEventsDelegate)
                .withChipScannedDelegate(this);
        return readyToScanController.onCreateView(inflater, container);
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
    }

    @Override
    public void onBigQuestionPressed() {

    }

    @Override
    public void onTagScanned(VivoNfc.VivoNfcTag tag, ReadyToScanController controller) {
        Log.d(TAG, "Tag scanned");

        authTypeString = tag.authTypeString();
        chipTypeString = tag.chipTypeString();
        chipUidString = tag.uidString();

        // The challenge arrives in the Auth as hex and is turned into bytes for the chip, which
        // answers using auth.tam1_key. The answer is hex-encoded again for the server. An NFC
        // failure ends the flow with "nfc-failure", and nothing is sent.
        GenuineMelvoTixChipScannedDelegate.AuthProvider keyAuth = new GenuineMelvoTixChipScannedDelegate.WaitForAuthAuthProvider(getActivity());

        try {
            byte[] tam1ChallengeResponse = keyAuth.doGenuineMelvoTixAuth(tag, auth.tam1_key,
                    VivoNfc.hexStringToBytes(auth.tam1_challenge_hex));
            challengeResponseString = VivoNfc.bytesToHexString(tam1ChallengeResponse);
        } catch (VivoNfc.VivoNfcFailed vivoNfcFailed) {
            vivoNfcFailed.printStackTrace();
            if (addMelvoTixCompleteListener != null) {
                addMelvoTixCompleteListener.addMelvoTixFailure("nfc-failure");
            }
            return;
        }

        communicateWithServer();
    }

    private void communicateWithServer() {
        // Without an app delegate there is no backend to call, so the flow stops without notifying
        // the listener.
        if (appEventsDelegate == null) {
            return;
        }

        // The scan view's switch to its checking state is posted to the UI thread, while the
        // backend request is issued from the current thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readyToScanController.tagChecking();
            }
        });

        appEventsDelegate.getBackendWorker().addMelvoTixToExistingAccount(
                auth.authId, authTypeString, chipTypeString,
                chipUidString, challengeResponseString, pin,
                new BackendWorker.AddMelvoTixResponse() {
                    @Override
                    public void success(String message, String melvotixId) {
                        addSuccessful(melvotixId);
                    }

                    @Override
                    public void failure(String message, String code) {
                        addFailed(code);
                    }
                });
    }

    private void addSuccessful(String implantId) {
        if (addMelvoTixCompleteListener != null) {
                    addMelvoTixCompleteListener.addMelvoTixSuccess(implantId);
                }
    }

    private void addFailed(String errorCode) {
        // An "invalid-pin" failure shows a toast and asks for the PIN, on the UI thread, to retry
        // with it. The listener receives every other failure.
        if (errorCode != null && errorCode.equals("invalid-pin")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toaster toaster = new Toaster(getApplicationContext());
                    toaster.showToast("MelvoTix has already been claimed", Toast.LENGTH_SHORT);
                    requestPinAndRetry();
                }
            });
            return;
        }
        if (addMelvoTixCompleteListener != null) {
            addMelvoTixCompleteListener.addMelvoTixFailure(errorCode);
        }
    }

    /**
     * Pushes the PIN screen on top of this controller. Its listener callbacks below either resend
     * with the PIN or end the flow. Example: the first invalid-pin reply shows only the claimed
     * toast, and a second one also shows the incorrect-PIN toast.
     */
    private void requestPinAndRetry() {
        if (!firstTry) {
            Toaster toaster = new Toaster(getApplicationContext());
            toaster.showToast("The supplied PIN was incorrect", Toast.LENGTH_SHORT);
        }
        firstTry = false;
        Controller pinRequestController = new PinRequestForNewMelvoTixController()
                .withPinRequestListener(this);

        getRouter()
                .pushController(
                        RouterTransaction.with(pinRequestController)
                                .pushChangeHandler(new VerticalChangeHandler())
                                .popChangeHandler(new VerticalChangeHandler()));
    }

    @Override
    public void pinInputCancelled() {
        // Leaving the PIN screen without a PIN is reported as "invalid-pin".
        if (addMelvoTixCompleteListener != null) {
            addMelvoTixCompleteListener.addMelvoTixFailure("invalid-pin");
        }
    }

    @Override
    public void pinInputCompleted(String pin) {
        // The PIN is kept, so any later request reuses it.
        this.pin = pin;
        communicateWithServer();
    }

    @Override
    public void onCancelPressed() {
        // Removes this controller before reporting "cancelled".
        getRouter().popCurrentController();
        if (addMelvoTixCompleteListener != null) {
            addMelvoTixCompleteListener.addMelvoTixFailure("cancelled");
        }
    }

    @Override
    protected void onAttach(View view) {
        readyToScanController.onAttach(view);
    }

    @Override
    protected void onActivityResumed(Activity activity) {
        readyToScanController.onActivityResumed(activity);
    }

    @Override
    protected void onDetach(View view) {
        readyToScanController.onDetach(view);
    }

    @Override
    protected void onActivityPaused(Activity activity) {
        readyToScanController.onActivityPaused(activity);
    }

    /**
     * Error codes passed to the listener include "nfc-failure", "invalid-pin", "cancelled" and any
     * other code the backend returns.
     */
    interface AddMelvoTixCompleteListener {
        void addMelvoTixSuccess(String implantId);
        void addMelvoTixFailure(String errorCode);
    }
}

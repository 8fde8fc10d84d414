/*
 * Carries out one chip authentication once the scan screen reports a tag, then reports the outcome
 * both to that screen and to the caller's responder. The AuthProvider computes the chip's answer
 * to the Auth's challenge using its key. The answer goes to the backend as hex together with the
 * tag's uid, auth type and chip type. The backend's reply triggers tagSucceeded or tagFailed on
 * the screen before being forwarded. WaitForAuthAuthProvider lets a background thread run that
 * chip exchange on the UI thread and wait for it.
 */
package com.melvotix.vivokeyapp;

import android.app.Activity;
import android.os.ConditionVariable;
import android.util.Log;

import com.melvotix.vivokeyapp.controller.ReadyToScanController;

import org.json.JSONObject;

public class GenuineMelvoTixChipScannedDelegate implements ReadyToScanController.ChipScannedDelegate {
    public interface AuthProvider {
        byte[] doGenuineMelvoTixAuth(VivoNfc.VivoNfcTag tag, int key, byte[] challenge) throws VivoNfc.VivoNfcFailed;
    }

    private Auth auth;
    private AuthProvider authProvider;
    private int keyNum;
    private BackendWorker backendWorker;
    private BackendWorker.AuthResponseResponse finalResponder;

    private static final String TAG = "ChipAuthHandler";

    public GenuineMelvoTixChipScannedDelegate(AuthProvider authProvider, BackendWorker backendWorker, Auth auth, BackendWorker.AuthResponseResponse finalResponder) {
        this.authProvider = authProvider;
        this.backendWorker = backendWorker;
        this.auth = auth;
        // The key slot is fixed from the Auth at construction.
        this.keyNum = auth.tam1_key;
        this.finalResponder = finalResponder;
    }

    @Override
    public void onTagScanned(VivoNfc.VivoNfcTag tag, final ReadyToScanController controller) {
        // Do an auth with it.
        byte[] authResponse;
        // A chip failure ends here: the screen shows a failure, nothing is sent to the backend and
        // finalResponder is not called.
        try {
            authResponse = authProvider.doGenuineMelvoTixAuth(tag, keyNum, VivoNfc.hexStringToBytes(auth.tam1_challenge_hex));
        } catch (VivoNfc.VivoNfcFailed fail) {
            controller.tagFailed(true);
            return;
        }

        String uid_hex = VivoNfc.bytesToHexString(tag.uid);
        String response_hex = VivoNfc.bytesToHexString(authResponse);

        Log.d(TAG, "challenge response to server: " + response_hex);
        // Wraps finalResponder so the scan screen is updated first, then the same result is passed
        // on unchanged.
        BackendWorker.AuthResponseResponse authResponseResponse = new BackendWorker.AuthResponseResponse() {
            @Override
            public void success(String uid, Auth auth, JSONObject response) {
                Log.d(TAG, "Auth success");
                controller.tagSucceeded();
                finalResponder.success(uid, auth, response);
            }

            @Override
            public void failure(String message, String code) {
                Log.d(TAG, "Auth failure");
                // finalResponder decides from the error code whether the screen shows a visible
                // failure.
                controller.tagFailed(finalResponder.showVisualFailureResponse(code));
                finalResponder.failure(message, code);
            }

            @Override
            public void failure(String uid, String message, String code) {
                Log.d(TAG, "Auth failure");
                controller.tagFailed(finalResponder.showVisualFailureResponse(code));
                finalResponder.failure(uid, message, code);
            }

            // Cancellation is reported through onCancelPressed, so this callback only logs.
            @Override
            public void userCancelled() {
                Log.e(TAG, "User auth cancelled by backend worker?!");
            }

            @Override
            public boolean showVisualFailureResponse(String errorCode) {
                return true;
            }
        };

        backendWorker.postAuthResponse(auth, tag.authTypeString(), tag.chipTypeString(), uid_hex, response_hex, authResponseResponse);
    }

    @Override
    public void onBigQuestionPressed() {

    }

    @Override
    public void onCancelPressed() {
        Log.d(TAG, "doChipAuth: on cancel pressed");
        // The cancel is posted without waiting and its result is ignored; finalResponder is told
        // at once.
        backendWorker.postAuthCancel(auth, new BackendWorker.BooleanResponse() {
            @Override
            public void failure(String message, String code) {

            }

            @Override
            public void success(String message) {

            }
        });

        finalResponder.userCancelled();
    }

    /**
     * This class implements AuthProvider by running tag.doGenuineMelvoTixAuth
     * on the activity's UI thread, and waiting for it to finish
     * synchronously on the thread the auth method is called from.
     */
    public static class WaitForAuthAuthProvider implements AuthProvider {
        private Activity activity;

        public WaitForAuthAuthProvider(Activity activity) {
            this.activity = activity;
        }

        @Override
        public byte[] doGenuineMelvoTixAuth(final VivoNfc.VivoNfcTag tag, final int keyNum, final byte[] challenge) throws VivoNfc.VivoNfcFailed {
            final ChipAuthUiThreadHandHolder responseDelegate = new ChipAuthUiThreadHandHolder();

            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            byte[] response;
                            try {
                                response = tag.doGenuineMelvoTixAuth(keyNum, challenge);
                            } catch (VivoNfc.VivoNfcFailed ce) {
                                responseDelegate.failed(ce);
                                return;
                            }
                            responseDelegate.succeeded(response);
                        }
                    }
            );

            return responseDelegate.waitForAuth();
        }

        /**
         * One-shot hand-off between the UI thread and the waiting thread. The result or failure is
         * stored before cv.open(), and ConditionVariable's synchronized open and block make it
         * visible once block() returns.
         */
        private class ChipAuthUiThreadHandHolder {
            public byte[] response = null;
            private ConditionVariable cv = new ConditionVariable();
            private VivoNfc.VivoNfcFailed vivoNfcFailed = null;

            public void failed(VivoNfc.VivoNfcFailed vivoNfcFailed) {
                this.vivoNfcFailed = vivoNfcFailed;
                cv.open();
            }

            public void succeeded(byte[] response) {
                this.response = response;
                cv.open();
            }

            byte[] waitForAuth() throws VivoNfc.VivoNfcFailed {
                cv.block();
                // A failure takes precedence; otherwise the stored response is returned.
                if (vivoNfcFailed != null) {
                    throw vivoNfcFailed;
                }
                return response;
            }
        }
    }
}

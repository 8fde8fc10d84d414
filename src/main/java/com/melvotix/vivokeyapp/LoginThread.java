/*
 * Runs the app's login cycle on a background daemon thread that wakes every 250 ms and advances a
 * state machine while the app is in the foreground. Backend callbacks, chip taps passed in through
 * LoginChipScannedDelegate and screen changes also move the state through the synchronized
 * newState, so the polling loop and other threads share state, timeout and previousState. A
 * received challenge installs a chip delegate that answers it; LoginAuthResponder then records the
 * session length and marks the user logged in or starts setup or association flows. A separate
 * status listener is told when a tap is awaited or a network error occurred, and saveState and
 * loadState keep the machine across restarts through VivoPrefs.
 */
package com.melvotix.vivokeyapp;

import android.util.Log;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.melvotix.vivokeyapp.controller.ReadyToScanController;
import com.melvotix.vivokeyapp.controller.VivoController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginThread extends Thread implements LoginSessionManager, ControllerChangeHandler.ControllerChangeListener {

    /*
     * Login state machine, polled every DELAY_MILLIS while the app is in the foreground:
     * NEEDS_AUTH requests a login challenge and moves to AWAIT_CHALLENGE; a received challenge
     * moves through LOGIN_AUTH_RECEIVED to AWAIT_TAP; a chip tap moves to AWAIT_TOKEN; a
     * successful auth moves to LOGGED_IN until the session expires. A failed challenge request
     * waits in RESTART_AFTER_NETWORK_ERROR. Timeouts return to NEEDS_AUTH. LOGIN_SUSPENDED
     * blocks all transitions until enable() restores the previous state.
     */

    public static final int SESSION_INTERACTIVE_REFRESH_LIMIT_MILLIS = 60 * 1000;
    /**
     * Passed to newState as a relative delay, so a failed challenge request is retried after about
     * 1 s.
     */
    private static final int RESTART_AFTER_NETWORK_ERROR_TIMEOUT_MILLIS = 1000;
    private static final String TAG = "LoginThread";
    /**
     * Used by setLoggedIn() with no argument: 5 × 60 × 1000 = 300000 ms.
     */
    public static final int DEFAULT_SESSION_LENGTH_MILLIS = 5 * 60 * 1000;

    /**
     * These numbers are written by saveState and read back by loadState, so changing them changes
     * the meaning of a saved state.
     */
    private static final int NEEDS_AUTH = 0;
    private static final int AWAIT_CHALLENGE = 1;
    private static final int RESTART_AFTER_NETWORK_ERROR = 2;
    private static final int LOGIN_AUTH_RECEIVED = 3;
    private static final int AWAIT_TAP = 4;
    private static final int AWAIT_TOKEN = 5;
    private static final int LOGGED_IN = 6;
    private static final int LOGIN_SUSPENDED = 7;

    private static final Map<Integer, String> STATE_NAMES = new HashMap<>();
    static {
        STATE_NAMES.put(NEEDS_AUTH, "NEEDS_AUTH");
        STATE_NAMES.put(AWAIT_CHALLENGE, "AWAIT_CHALLENGE");
        STATE_NAMES.put(RESTART_AFTER_NETWORK_ERROR, "RESTART_AFTER_NETWORK_ERROR");
        STATE_NAMES.put(LOGIN_AUTH_RECEIVED, "LOGIN_AUTH_RECEIVED");
        STATE_NAMES.put(AWAIT_TAP, "AWAIT_TAP");
        STATE_NAMES.put(AWAIT_TOKEN, "AWAIT_TOKEN");
        STATE_NAMES.put(LOGGED_IN, "LOGGED_IN");
        STATE_NAMES.put(LOGIN_SUSPENDED, "LOGIN_SUSPENDED");
    }

    /**
     * pingReadyToScanStatusListener picks the method: AWAIT_TAP calls awaitingTap,
     * RESTART_AFTER_NETWORK_ERROR calls networkError and NEEDS_AUTH calls notLoggedIn.
     */
    public interface ReadyToScanStatusListener {
        void awaitingTap();
        void networkError(String errorMessage);
        void notLoggedIn();
    }

    private AppEventsDelegate app = null;
    private BackendWorker backendWorker = null;
    private GenuineMelvoTixChipScannedDelegate.AuthProvider authProvider = null;

    private LoginChipScannedDelegate loginChipScannedDelegate = null;
    /**
     * Absolute wall-clock deadline in ms for whichever waiting state is current; compared with the
     * tick time in doStateMachine.
     */
    private long timeout = 0;
    private int state = NEEDS_AUTH;
    /**
     * State before the last transition; enable() restores it when leaving LOGIN_SUSPENDED, and
     * setLoggedIn writes LOGGED_IN here while suspended.
     */
    private int previousState = NEEDS_AUTH;

    private static final int AWAIT_CHALLENGE_TIMEOUT_MILLIS = 5 * 1000;

    /**
     * Handed to the scan screen; taps are ignored until requestLoginToken installs a challenge
     * delegate in it.
     */
    public ReadyToScanController.ChipScannedDelegate getLoginChipScannedDelegate() { return loginChipScannedDelegate; }

    @Override
    public void sessionWasRefreshed() { sessionExpiryMillis = System.currentTimeMillis() + sessionLengthMillis; }

    @Override
    public void sessionHasExpired() { newState(NEEDS_AUTH); }

    private static final int DELAY_MILLIS = 250;
    /**
     * Pauses only the polling; unlike LOGIN_SUSPENDED it leaves the state untouched, and deadlines
     * keep running in wall-clock time.
     */
    private boolean appIsSuspended = false;

    /**
     * Set to 5 s after the tap deadline when a challenge arrives.
     */
    private long oldTokenGracePeriodTimeout = 0;

    private int sessionLengthMillis = 0;
    private long sessionExpiryMillis = 0;

    /**
     * Time taken at the start of each tick; newState(state, timeout) and userInteraction measure
     * from it, so it can be up to one tick old, or older while the app is paused.
     */
    private long now = 0;

    private static final int AWAIT_TAP_TIMEOUT_MILLIS = 20 * 1000;
    private static final int AWAIT_TAP_TIMEOUT_GRACE_MILLIS = 5 * 1000;
    private static final int AWAIT_TOKEN_TIMEOUT_MILLIS = 5 * 1000;

    private ReadyToScanStatusListener readyToScanStatusListener = null;
    /**
     * -1 matches no state code, so the first ping after a listener is set is always delivered.
     */
    private int readyToScanStatusListenerLastState = -1;

    public LoginThread(BackendWorker backendWorker, AppEventsDelegate app, GenuineMelvoTixChipScannedDelegate.AuthProvider authProvider) {
        // A daemon thread does not keep the process alive, which matters because run() never
        // returns.
        setDaemon(true);

        this.app = app;
        this.backendWorker = backendWorker;
        this.authProvider = authProvider;

        this.loginChipScannedDelegate = new LoginChipScannedDelegate();

        // The loop does nothing until onApplicationResume clears this flag.
        appIsSuspended = true;
    }

    /**
     * Refreshes the session with the backend when the user is logged in and the session is
     * close to expiry.
     */
    public void userInteraction() {
        if (!isLoggedIn()) return;

        // Refreshes only inside the last minute, e.g. expiry 45000 ms away is under 60000 and
        // refreshes, 90000 ms away does not.
        if ((sessionExpiryMillis - now) < SESSION_INTERACTIVE_REFRESH_LIMIT_MILLIS) {
            Log.d(TAG, "Session close to expiry; refreshing");
            // The local expiry moves first; if the backend then reports the user logged out,
            // failure sends the machine back to NEEDS_AUTH.
            sessionWasRefreshed();

            backendWorker.requestLoginStatus(new BackendWorker.BooleanResponse() {
                @Override
                public void success(String message) {
                    Log.d(TAG, "Session expiry refresh succeeded");
                }

                @Override
                public void failure(String message, String code) {
                    Log.d(TAG, "Session expiry refresh logged us out.");
                    sessionHasExpired();
                }
            });
        }
    }

    @Override
    public void run() {
        int statePreviousLoop = state;

        while(true) {
            if (statePreviousLoop != state) {
                statePreviousLoop = state;
            }

            now = System.currentTimeMillis();

            // While paused no deadline is checked; since deadlines are absolute, any that passed
            // fire on the first tick after resume.
            if (!appIsSuspended) {
                doStateMachine(now);
            }

            try {
                // The 250 ms sleep sets how precise every timeout is.
                sleep(DELAY_MILLIS);
            } catch (InterruptedException e) {
                // Ignore -- sleep time is arbitrary
            }
        }
    }

    private void doStateMachine(long now) {
        long totalTimeout = 0;
        
        switch(state) {
            case NEEDS_AUTH:
                totalTimeout = oldTokenGracePeriodTimeout - now;

                // Entering NEEDS_AUTH reports logged out, drops the old challenge's delegate so
                // stray taps are ignored, clears the session cookies and requests a fresh
                // challenge.
                app.loginStatusChanged(false, null);
                loginChipScannedDelegate.setTam1AuthChipScannedDelegate(null);

                backendWorker.clearCookies();

                requestLoginToken();

                newState(AWAIT_CHALLENGE);
                // The challenge callback must arrive within 5 s or AWAIT_CHALLENGE starts over.
                timeout = now + AWAIT_CHALLENGE_TIMEOUT_MILLIS;
                break;
            case AWAIT_CHALLENGE:
                // Start over if no challenge arrived in time
                if (now > timeout) {
                    Log.d(TAG, "AWAIT_CHALLENGE timeout");
                    newState(NEEDS_AUTH);
                }

                break;
            case RESTART_AFTER_NETWORK_ERROR:
                // After RESTART_AFTER_NETWORK_ERROR_TIMEOUT_MILLIS, start over
                if (now > timeout) {
                    Log.d(TAG, "Network error; restarting login FSM");
                    newState(NEEDS_AUTH);
                }
                break;
            case LOGIN_AUTH_RECEIVED:
                // E.g. a challenge seen at t = 1000 sets the tap deadline to 21000 and the grace
                // deadline to 26000.
                timeout = now + AWAIT_TAP_TIMEOUT_MILLIS;
                oldTokenGracePeriodTimeout = timeout + AWAIT_TAP_TIMEOUT_GRACE_MILLIS;

                // No break: the case falls into AWAIT_TAP so the new deadline is checked in the
                // same tick.
                newState(AWAIT_TAP);
            case AWAIT_TAP:
                // If no chip is tapped in time, request a new challenge
                if (now > timeout) {
                    Log.d(TAG, "AWAIT_TAP timeout");
                    newState(NEEDS_AUTH);
                }
                break;
            case AWAIT_TOKEN:
                if (now > timeout) {
                    Log.d(TAG, "AWAIT_TOKEN timeout");
                    newState(NEEDS_AUTH);
                }
                break;
            case LOGGED_IN:
                // Log in until the expiry time. Then go to NEEDS_AUTH.

                if (now > sessionExpiryMillis) {
                    Log.i(TAG, "Session timed out");
                    newState(NEEDS_AUTH);
                    break;
                }

                break;
            case LOGIN_SUSPENDED:
                // Nothing runs here; only enable(), setLoggedIn's write to previousState or
                // forceLogOut leave this state.
                break;
            default:
                // Reached for a code outside 0 to 7, such as a bad value read by loadState.
                Log.e(TAG, "Unexpected login state");
                newState(NEEDS_AUTH);
        }
    }

    synchronized int newState(int state, int timeout) {
        int oldState = this.state;

        // While suspended every request is dropped, including a second LOGIN_SUSPENDED, so
        // previousState still holds the state from before suspension.
        if (this.state != LOGIN_SUSPENDED) {
            this.previousState = this.state;
            this.state = state;
            // -1 keeps the current deadline; otherwise it is relative to the last tick, e.g.
            // newState(RESTART_AFTER_NETWORK_ERROR, 1000) at now = 5000 sets 6000.
            if (timeout != -1) this.timeout = this.now + timeout;
        } else {
            Log.d(TAG, "No state transition to " + state + " because login is suspended");
        }

        // Tests the requested state, so the message is logged even when the request itself was
        // dropped.
        if (state == LOGIN_SUSPENDED) Log.d(TAG, "Suspended");

        return oldState;
    }

    int newState(int state) {
        return newState(state, -1);
    }

    public void setLoggedIn() {
        setLoggedIn(DEFAULT_SESSION_LENGTH_MILLIS);
    }

    public synchronized void setLoggedIn(int sessionLengthMillis) {
        // Bypasses newState's suspension rule: while suspended, LOGGED_IN is stored as the state
        // that enable() will restore.
        if (this.state == LOGIN_SUSPENDED) previousState = LOGGED_IN;
        else state = LOGGED_IN;

        this.sessionLengthMillis = sessionLengthMillis;
        sessionWasRefreshed();
    }

    public void disable() {
        // Records the current state in previousState before suspending.
        newState(LOGIN_SUSPENDED);
    }

    public void enable() {
        // Deadlines stay absolute, so a state restored after its deadline passed times out on the
        // next tick.
        if (this.state == LOGIN_SUSPENDED) this.state = previousState;
    }

    /**
     * Writes the state directly, so it applies even while suspended and leaves previousState as it
     * was.
     */
    public void forceLogOut() { state = NEEDS_AUTH; }

    public boolean isLoggedIn() {
        return state == LOGGED_IN;
    }

    public boolean isSuspended() {
        return state == LOGIN_SUSPENDED;
    }

    public void onApplicationPause() { appIsSuspended = true; }
    public void onApplicationResume() { appIsSuspended = false; }

    private void requestLoginToken() {
        // On success a new chip delegate bound to this challenge replaces any earlier one, so a
        // tap always answers the latest challenge.
        backendWorker.getLoginTokenChallenge(new BackendWorker.AuthRequiredResponse() {
            @Override
            public void authRequest(Auth challenge) {
                newState(LOGIN_AUTH_RECEIVED);

                // The next chip tap answers this challenge
                GenuineMelvoTixChipScannedDelegate tam1ChipScannedDelegate = new GenuineMelvoTixChipScannedDelegate(
                        authProvider, backendWorker, challenge, new LoginAuthResponder());
                loginChipScannedDelegate.setTam1AuthChipScannedDelegate(tam1ChipScannedDelegate);

                // Tells the scan screen a tap is awaited; pinging twice in a row notifies only
                // once.
                pingReadyToScanStatusListener(AWAIT_TAP, null);
            }

            @Override
            public void failure(String message, String code) {
                Log.e(TAG, "Failure from requestLoginToken");
                pingReadyToScanStatusListener(RESTART_AFTER_NETWORK_ERROR, message);
                // The 1 s delay is added to the last tick time, after which the machine returns to
                // NEEDS_AUTH.
                newState(RESTART_AFTER_NETWORK_ERROR, RESTART_AFTER_NETWORK_ERROR_TIMEOUT_MILLIS);
            }
        });
    }

    public void saveState() {
        // Saves the four values as JSON, e.g.
        // {"state":6,"timeout":...,"sessionExpiryMillis":...,"sessionLengthMillis":300000}; if
        // building it fails nothing is saved, not even the backend worker.
        JSONObject json = new JSONObject();

        try {
            json.put("state", this.state);
            json.put("timeout", this.timeout);
            json.put("sessionExpiryMillis", this.sessionExpiryMillis);
            json.put("sessionLengthMillis", this.sessionLengthMillis);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        VivoPrefs prefs = app.getPrefs();
        prefs.setLoginThreadState(json.toString());

        backendWorker.saveState(prefs);
    }

    public void loadState() {
        VivoPrefs prefs = app.getPrefs();
        String stateString = prefs.getLoginThreadState();

        try {
            JSONObject json = new JSONObject(stateString);
            // Fields are read in order, so a missing later field leaves the earlier ones loaded
            // and the rest unchanged.
            this.state = json.getInt("state");
            // Restored deadlines are wall-clock times, so any that passed while the app was closed
            // fire on the first tick.
            this.timeout = json.getLong("timeout");
            this.sessionExpiryMillis = json.getLong("sessionExpiryMillis");
            this.sessionLengthMillis = json.getInt("sessionLengthMillis");
        } catch (JSONException e) {
            e.printStackTrace();
            // Still load the backend worker
        }

        backendWorker.loadState(prefs);
    }

    @Override
    public void onChangeStarted(Controller to, Controller from, boolean isPush, ViewGroup container, ControllerChangeHandler changeHandler) {

    }

    /**
     * Enables or disables the login thread as the newly shown controller requests.
     */
    @Override
    public void onChangeCompleted(Controller to, Controller from, boolean isPush, ViewGroup container, ControllerChangeHandler changeHandler) {
        if (to == null) {
            Log.d(TAG, "onChangeCompleted: login thread got null 'to' controller. Thread state stays at " + state);
            return;
        }

        // Every controller shown must be a VivoController; any other type makes this cast throw
        // ClassCastException.
        VivoController toController = (VivoController)to;

        switch(toController.loginThreadBehaviour()){
            case LOGIN_THREAD_ENABLED:
                enable();
                break;
            case LOGIN_THREAD_DISABLED:
                disable();
                break;
            // Other behaviours leave the login state as it is.
            default:
                break;
        }
    }

    /**
     * The status listener is notified only when the pinged state differs from the last one it
     * was notified of. A listener set while a challenge awaits its tap is told at once.
     * @param statusListener The object whose methods you want to be called
     */
    public synchronized void setReadyToScanStatusListener(ReadyToScanStatusListener statusListener) {
        readyToScanStatusListener = statusListener;
        // Resetting the last state makes the next ping reach the new listener even if the old one
        // already had it.
        readyToScanStatusListenerLastState = -1;
        if (state == LOGIN_AUTH_RECEIVED || state == AWAIT_TAP) pingReadyToScanStatusListener(AWAIT_TAP, null);
    }

    private synchronized void pingReadyToScanStatusListener(int state, String errorMessage) {
        // Repeated pings for one state are dropped, e.g. two network errors in a row deliver only
        // the first message until another state is pinged.
        if (state == readyToScanStatusListenerLastState) return;
        // Returns before recording the state, so with no listener nothing counts as delivered.
        if (readyToScanStatusListener == null) return;

        switch (state) {
            case AWAIT_TAP:
                readyToScanStatusListener.awaitingTap();
                break;
            case RESTART_AFTER_NETWORK_ERROR:
                readyToScanStatusListener.networkError(errorMessage);
                break;
            case NEEDS_AUTH:
                readyToScanStatusListener.notLoggedIn();
                break;
            default:
                Log.w(TAG, "pingRTSSL: unknown state " + state);
                break;
        }

        readyToScanStatusListenerLastState = state;
    }

    /**
     * The scan screen's entry point for chip taps; it forwards each tap to the delegate of the
     * current challenge.
     */
    public class LoginChipScannedDelegate implements ReadyToScanController.ChipScannedDelegate {

        private GenuineMelvoTixChipScannedDelegate tam1AuthDelegate = null;

        public void setTam1AuthChipScannedDelegate(GenuineMelvoTixChipScannedDelegate delegate) {
            tam1AuthDelegate = delegate;
        }

        @Override
        public void onBigQuestionPressed() { }

        @Override
        public void onCancelPressed() { }

        @Override
        public void onTagScanned(VivoNfc.VivoNfcTag chipTag, ReadyToScanController controller) {
            // With no challenge installed, e.g. in NEEDS_AUTH or AWAIT_CHALLENGE, a tap does
            // nothing.
            if (tam1AuthDelegate == null) return;

            newState(AWAIT_TOKEN);
            // The deadline uses the current clock rather than the tick time, giving the backend 5
            // s to answer the tap.
            timeout = System.currentTimeMillis() + AWAIT_TOKEN_TIMEOUT_MILLIS;

            tam1AuthDelegate.onTagScanned(chipTag, controller);
        }
    }

    /**
     * Receives the outcome of a chip's answer to a login challenge from
     * GenuineMelvoTixChipScannedDelegate.
     */
    private class LoginAuthResponder implements BackendWorker.AuthResponseResponse {
        @Override
        public boolean showVisualFailureResponse(String errorCode) {
            // A null code becomes "no-code" and shows the visual failure; only "no-user" hides it,
            // since setup starts instead.
            if (errorCode == null) errorCode = "no-code";

            switch(errorCode) {
                case "no-user":
                    return false;
                default:
                    return true;
            }
        }

        @Override
        public void success(String chipUid, Auth auth, JSONObject userInfo) {
            try {
                // The value is not kept; the call only makes a reply without "token" throw and go
                // to failure.
                userInfo.getString("token");
                // The server gives seconds, e.g. 300 becomes 300000 ms, and sessionWasRefreshed
                // then sets the expiry from it.
                sessionLengthMillis = userInfo.getInt("length_seconds") * 1000;
                sessionWasRefreshed();

                newState(LOGGED_IN);

                String accountUid = userInfo.getString("user_uid");

                app.loginStatusChanged(true, accountUid);

            } catch (JSONException e) {
                e.printStackTrace();
                // The "json-response-fail" code falls to the default branch of failure, which only
                // logs; the AWAIT_TOKEN deadline then restarts the login.
                failure("Couldn't decode JSON response", "json-response-fail");
            }
        }

        @Override
        public void userCancelled() {

        }

        @Override
        public void failure(String chipUid, String message, String errorCode) {
            // A null code becomes "no-code" and reaches the generic failure handler.
            if (errorCode == null) errorCode = "no-code";
            switch(errorCode) {
                case "no-user":
                    Log.d(TAG, "Auth failure because chip is not set up -- beginning setup flow");
                    app.setupFreshMelvoTix(chipUid);
                    break;
                case "app-not-associated":
                    Log.d(TAG, "Auth failure because chip is not associated -- offering to associate");
                    app.addNewMelvoTixToAccount(chipUid);
                    break;
                default:
                    // Codes other than the two handled here go to the two-argument failure.
                    failure(message, errorCode);
                    break;
            }

        }

        @Override
        public void failure(String message, String errorCode) {
            switch(errorCode) {
                case "already-handled":
                    Log.d(TAG, "Auth failure because token is stale (already-handled)");
                    // A stale challenge is replaced at once without changing state; the new
                    // challenge's callback then moves the machine to LOGIN_AUTH_RECEIVED.
                    requestLoginToken();
                    break;
                default:
                    // Other codes only log; the AWAIT_TOKEN deadline later returns the machine to
                    // NEEDS_AUTH.
                    Log.d(TAG, "Auth failure with code " + errorCode);
                    break;
            }
        }
    }
}

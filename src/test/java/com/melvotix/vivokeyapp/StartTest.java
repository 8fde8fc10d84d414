/*
 * Robolectric tests that start the app through AppRun's start() and then check it from several
 * sides: the unlock screen and its challenge, that every controller opens when pushed onto the
 * router, that a lifecycle controller's state follows the router, that two views pass their button
 * presses to their handlers, and that BackendWorker's calls get the expected answers from the
 * BackendStub server in stub. The tests share activity, stub and prefs from AppRun, and router()
 * is only usable after start(). The worker test seeds stub with a user, a chip and an app
 * association before it starts the worker. It then reads the worker's callbacks in arrival order
 * through Answers.next.
 */
package com.melvotix.vivokeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.archlifecycle.LifecycleRestoreViewOnCreateController;
import com.melvotix.vivokeyapp.controller.*;
import com.melvotix.vivokeyapp.view.ClaimMelvoTixAndAccountView;
import com.melvotix.vivokeyapp.view.NewMelvoTixAddToAccountView;
import com.melvotix.vivokeyapp.view.ReadyToScanView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {
    @Test
    public void startShowsTheUnlockScreenWithItsChallenge() {
        start();
        assertEquals(1, views(ReadyToScanView.class).size());
        assertEquals(View.GONE, activity.controllerContainer.findViewById(R.id.b_cancel).getVisibility());
        // The challenge is requested in the background, so the test waits before checking
        // stub.challenges; ">= 1" allows later challenges to have been issued as well.
        waitForChallenge();
        assertTrue(stub.challenges.size() >= 1);
    }

    /** Issue 2: every screen opens, set up as its callers set it up, without a missing view or resource. */
    @Test
    public void everyScreenOpens() throws Exception {
        start();
        MainActivity app = activity;
        // One implant record is shared by the controllers that take a chip uid or implant details,
        // so they all refer to the same chip.
        MelvoTixInfo implant = new MelvoTixInfo();
        implant.uid = "e0040118009b6024";
        implant.tag = "spark2";
        implant.scanAction = "profile";
        implant.addedIsoDate = "2024-01-02T03:04:05Z";
        CustomApp customApp = new CustomApp(new JSONObject().put("uid", "a1").put("name", "Robot")
                .put("redirect_url", "https://robot.example.org").put("client_id", "id1").put("client_secret", "s1"));
        Auth auth = new Auth(7, "00112233445566778899", 1, "", null, null, null, false);
        // This controller takes its name through a setter rather than a chained call, so it is
        // built before the list.
        CreatingProfileCompleteController complete = new CreatingProfileCompleteController();
        complete.setName("Ada");
        // The list order is the push order, and each screen is pushed on top of the one before it
        // without popping.
        List<Controller> screens = Arrays.asList(
                new AddMelvoTixToAccountController().withAppEventsDelegate(app).withAuth(auth),
                new AdminSendNewsController().withAppEventsDelegate(app),
                new AssociateDeviceWithNewMelvoTixController().withAppEventsDelegate(app).withChipUid(implant.uid),
                new ConfigureSparkSimpleController().withAppEventsDelegate(app).withChipUid(implant.uid),
                complete,
                new CreatingProfileController().withData(app, app, implant.uid, null, null, null),
                new CreatingProfileProgressController(),
                new DashboardController().withAppEventsDelegate(app),
                new ModalDialogController().withTitle("Title").withMessage("Message").withAppEventsDelegate(app),
                new NewMelvoTixAskIfNewAccountController().withAppEventsDelegate(app).withNewMelvoTixEventsDelegate(app).withChipUid(implant.uid),
                new NewMelvoTixCreateNewAccountController().withConfig(app, app, implant.uid),
                new NewMelvoTixCreateNewAccountPinController().withConfig(app, app, implant.uid, "Ada", "ada@example.org"),
                new PinChangeController().withAppEventsDelegate(app),
                new PinRequestForNewMelvoTixController(),
                new ReadyToScanController().withAppEventsDelegate(app).asAnotherMelvoTixView(),
                new RootController(),
                new SettingsAddOrEditAppController().withAppEventsDelegate(app).withCustomApp(customApp),
                new SettingsAdvancedController().withAppEventsDelegate(app),
                new SettingsController().withAppEventsDelegate(app),
                new SettingsProfileEditController().withAppEventsDelegate(app),
                new SettingsProfileViewController().withAppEventsDelegate(app),
                new SettingsVivoKeysEditController().withMelvoTixDetails(implant).withAppEventsDelegate(app),
                new SettingsVivoKeysViewController().withAppEventsDelegate(app),
                new SparkSetupCompleteController().withAppDelegate(app),
                new TextInputDialogController().withAppEventsDelegate(app).withTitle("Server").withDefault(stub.url()));
        List<String> opened = new ArrayList<>();
        for (final Controller screen : screens) {
            router().pushController(RouterTransaction.with(screen));
            // The label carries the screen's class name, so a screen whose view never appears is
            // named in the wait that fails.
            waitFor(screen.getClass().getSimpleName() + "'s view", () -> screen.getView() != null);
            opened.add(screen.getClass().getSimpleName());
        }
        // 25 is the number of controllers in the list above, so adding or removing a screen there
        // means changing this number.
        assertEquals(25, opened.size());
    }

    // ---- job 17: library pieces ----

    /** A screen of the first commit's Lifecycle controller kind (a VivoController, as the login thread expects). */
    public static class LifecycleScreen extends LifecycleRestoreViewOnCreateController implements VivoController {
        @Override
        public LoginThreadBehaviour loginThreadBehaviour() {
            return LoginThreadBehaviour.LOGIN_THREAD_INHERIT;
        }

        @Override
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedViewState) {
            // A bare View needs no layout or resource, so the test checks only how the lifecycle
            // follows the router.
            return new View(container.getContext());
        }
    }

    @Test
    public void aLifecycleControllersLifecycleFollowsIt() {
        start();
        final LifecycleScreen screen = new LifecycleScreen();
        // Before it is pushed, the controller's lifecycle has not moved past INITIALIZED.
        assertEquals(Lifecycle.State.INITIALIZED, screen.getLifecycle().getCurrentState());
        router().pushController(RouterTransaction.with(screen));
        // Attachment and RESUMED are both awaited because resumption follows attachment and may
        // come later.
        waitFor("the screen resumed", () -> screen.isAttached()
                && screen.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED);
        // Popping the screen should carry its lifecycle through to DESTROYED, and the controller
        // then reports itself destroyed.
        router().popController(screen);
        waitFor("the screen destroyed", () -> screen.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED);
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void claimAndAddToAccountViewsForwardTheirButtons() {
        final List<String> events = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        // The view is inflated without a parent and only joins a window through setContentView
        // below.
        ClaimMelvoTixAndAccountView claim = (ClaimMelvoTixAndAccountView) inflater.inflate(R.layout.claim_melvotix_and_account, null);
        claim.setEventHandler(new ClaimMelvoTixAndAccountView.EventHandler() {
            @Override
            public void cancel() {
                events.add("cancel");
            }

            @Override
            public void claim(String pin) {
                events.add("claim " + pin);
            }
        });
        // On screen, as ButterKnife's click debouncing needs a window to re-enable clicks.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setContentView(claim);
        ((EditText) claim.findViewById(R.id.et_pin)).setText("123456");
        press(claim, R.id.b_continue);
        press(claim, R.id.b_cancel);
        // With progress shown, the PIN field must be disabled and the progress bar visible.
        claim.showIndeterminateProgress(true);
        assertFalse(claim.findViewById(R.id.et_pin).isEnabled());
        assertEquals(View.VISIBLE, claim.findViewById(R.id.progressbar).getVisibility());

        NewMelvoTixAddToAccountView add = (NewMelvoTixAddToAccountView) inflater.inflate(R.layout.new_melvotix_add_to_account, null);
        add.setDelegate(new NewMelvoTixAddToAccountView.Delegate() {
            @Override
            public void addPressed() {
                events.add("add");
            }

            @Override
            public void cancelPressed() {
                events.add("add cancel");
            }
        });
        host.setContentView(add);
        press(add, R.id.b_continue);
        press(add, R.id.b_cancel);
        // The events match the press order because press idles the main looper after each click,
        // so each callback runs before the next press.
        assertEquals(Arrays.asList("claim 123456", "cancel", "add", "add cancel"), events);
    }

    @Test
    public void backendWorkerCallsNoScreenUsesAnswerFromTheStandIn() throws Exception {
        // The user, its chip and this app's id are linked in stub first, because a chip login from
        // an app that is not associated with the account is refused.
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "1234");
        stub.enrolChip(user, "e0040118009b6024");
        stub.associateApp(user, prefs.getOrCreateAppId());
        BackendWorker worker = new BackendWorker(RuntimeEnvironment.getApplication(), stub.url(), true, prefs.getOrCreateAppId());
        // A daemon thread does not keep the JVM alive after the test ends.
        worker.setDaemon(true);
        // The session manager is called from the worker thread, so the list is synchronized.
        final List<String> sessionEvents = Collections.synchronizedList(new ArrayList<String>());
        worker.setLoginSessionManager(new LoginSessionManager() {
            @Override
            public void sessionHasExpired() {
                sessionEvents.add("expired");
            }

            @Override
            public void sessionWasRefreshed() {
                sessionEvents.add("refreshed");
            }
        });
        worker.start();
        final Answers answers = new Answers();

        // A fresh worker's refresh fetches the app's OAuth token, which every later call uses.
        worker.refreshOauthToken(answers);
        assertEquals(Collections.singletonList("success Token refreshed"), answers.next(1));
        assertEquals(1, stub.tokenRequests);
        assertTrue(stub.accessTokens.contains(prefs.getOAuthToken()));

        // The second uid belongs to no user, so it comes back unclaimed with a null uid.
        worker.isMiniChipClaimed(VivoNfc.hexStringToBytes("e0040118009b6024"), answers);
        worker.isMiniChipClaimed(VivoNfc.hexStringToBytes("e0040118009b0000"), answers);
        // Before login, the profile fetch and the status check both fail; the expected codes are
        // the ones BackendWorker reports for those answers.
        worker.getUserDetails(answers);
        worker.requestLoginStatus(answers);
        assertEquals(Arrays.asList("claimed true e0040118009b6024", "claimed false null", "failure bad-response",
                "failure not-logged-in"), answers.next(4));

        // Log the worker in with the chip, as the login thread does.
        worker.getLoginTokenChallenge(answers);
        // The "challenge" entry is dropped, but authRequest has already stored the Auth that the
        // chip answers below.
        answers.next(1);
        // The simulated chip has the enrolled uid, so the chip found by connectToTag is the one
        // that belongs to the seeded user.
        VivoNfc.simulatedChip = new ChipSimulator(VivoNfc.hexStringToBytes("e0040118009b6024"));
        VivoNfc.VivoNfcTag tag = VivoNfc.connectToTag(null);
        // The chip computes its response from the challenge's key number and challenge bytes, and
        // the worker posts it together with the tag's type strings and uid.
        worker.postAuthResponse(answers.auth, tag.authTypeString(), tag.chipTypeString(), tag.uidString(),
                VivoNfc.bytesToHexString(tag.doGenuineMelvoTixAuth(answers.auth.tam1_key, VivoNfc.hexStringToBytes(answers.auth.tam1_challenge_hex))), answers);
        assertEquals(Collections.singletonList("auth success"), answers.next(1));

        worker.getUserDetails(answers);
        worker.requestLoginStatus(answers);
        assertEquals(Arrays.asList("profile Ada Lovelace", "success Logged in"), answers.next(2));
        // A successful login must have told the session manager that the session was refreshed.
        assertTrue(sessionEvents.contains("refreshed"));

        // The first delete removes the user and ends its sessions, the second finds no user for
        // the chip, and the status check then reports that no one is logged in.
        worker.deleteUserForChip("e0040118009b6024", answers);
        worker.deleteUserForChip("e0040118009b6024", answers);
        worker.requestLoginStatus(answers);
        assertEquals(Arrays.asList("success Deleted", "failure no-user", "failure not-logged-in"), answers.next(3));
        assertEquals(Collections.singletonList("e0040118009b6024"), stub.deletedChips);
        assertTrue(sessionEvents.contains("expired"));
        // The token count is still 1, so no call after the first refresh fetched a new OAuth
        // token.
        assertEquals(1, stub.tokenRequests);
    }

    /** Collects the worker's answers, in order, as text. */
    private class Answers implements BackendWorker.ClaimedResponse, BackendWorker.ProfileResponse, BackendWorker.BooleanResponse,
            BackendWorker.AuthRequiredResponse, BackendWorker.AuthResponseResponse {
        /**
         * The worker thread adds answers while the test thread reads and clears them, so the list
         * is synchronized.
         */
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Written on the worker thread and read on the test thread, hence volatile.
         */
        volatile Auth auth;

        List<String> next(final int n) {
            // Waits until at least n answers exist. It then removes and returns the first n, so
            // the next call sees only later answers.
            waitFor(n + " answers", () -> got.size() >= n);
            List<String> first = new ArrayList<>(got.subList(0, n));
            got.subList(0, n).clear();
            return first;
        }

        @Override public void success(boolean claimed, String uid) { got.add("claimed " + claimed + " " + uid); }
        @Override public void success(JSONObject profile) { got.add("profile " + profile.optString("name")); }
        @Override public void success(String message) { got.add("success " + message); }
        @Override public void authRequest(Auth auth) { this.auth = auth; got.add("challenge"); }
        @Override public void success(String uid, Auth auth, JSONObject response) { got.add("auth success"); }
        @Override public void failure(String uid, String message, String code) { got.add("auth failure " + code); }
        @Override public void userCancelled() { got.add("cancelled"); }
        /**
         * Answering true claims that failures are shown to the user, so the worker goes on to
         * report them through failure.
         */
        @Override public boolean showVisualFailureResponse(String errorCode) { return true; }
        @Override public void failure(String message, String code) { got.add("failure " + code); }
    }

    private static void press(View root, int id) {
        // performClick alone leaves posted work pending; idling the main looper runs it before the
        // caller checks results.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Runs end-to-end jobs against the backend stub: each test seeds users, chips and auth requests on
 * the stub, delivers push data through the FCM listener service or opens links and notification
 * intents in MainActivity, then taps simulated chips and checks both the screen and what the stub
 * recorded. The helpers share two pieces of state: the lazily created service, and the activity
 * and controller inherited from AppRun, which open() creates on first use and reuses afterwards.
 * The order matters: the stub must hold the user and challenge before the push, and a chip tap
 * only counts once the requestor view is shown. The debug-menu job also calls a static TLS check
 * that starts its own server.
 */
package com.melvotix.vivokeyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.melvotix.stubs.BackendStub;
import com.melvotix.stubs.CustomAppServerStub;
import com.melvotix.vivokeyapp.controller.AssociateDeviceWithNewMelvoTixController;
import com.melvotix.vivokeyapp.controller.DashboardController;
import com.melvotix.vivokeyapp.controller.ReadyToScanController;
import com.melvotix.vivokeyapp.controller.TextInputDialogController;
import com.melvotix.vivokeyapp.view.ReadyToScanViewRequestorCustomAppView;
import com.melvotix.vivokeyapp.view.ReadyToScanViewRequestorPartnerView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13-16: auth requests by push, link and QR code; push news and tokens; the debug menu. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest extends AppRun {
    /**
     * Hex UID of the chip enrolled to the test's main user; tapChip turns it into bytes, and the
     * stub's answeredBy holds the same hex string for comparison.
     */
    private static final String CHIP = "e0040118009b6024";
    /**
     * Enrolled to a second user, so tapping it on Ada's request tests the refusal path.
     */
    private static final String OTHER_CHIP = "e0040118009b7731";
    /** A real 4x4 PNG, the partner's logo. */
    private static final byte[] LOGO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4IScHRwzEcQCxYxBBO0tjggAAAABJRU5ErkJggg==");

    /**
     * Created on the first push() or service() call and reused for the rest of that test, so every
     * message in a test reaches one service instance; JUnit builds a new test object per test, so
     * each test starts with null.
     */
    private FcmMessageListenerService service;

    // ---- job 13: push auth ----

    @Test
    public void pushedAuthOpensTheScanScreenAndATapAnswersIt() throws Exception {
        // The user and chip must exist on the stub before the auth request is created, because the
        // challenge refers to them.
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "1234");
        stub.enrolChip(user, CHIP);
        stub.setRequestorLogo("acme-logo", LOGO);
        BackendStub.Challenge c = stub.createAuthRequest(user, "Acme Bank", "acme-logo", false);

        // No activity exists yet, so open() below builds MainActivity with this intent as its
        // launch intent rather than passing it to onNewIntent.
        push(c.pushData());
        Notification n = notification(FcmMessageListenerService.AUTH_NEW_AUTH);
        assertEquals("Acme Bank", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Log in to Acme Bank", n.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one wrapped inside the notification's PendingIntent, which is
        // what the system would start when the user taps it.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        open(intent);

        final ReadyToScanViewRequestorPartnerView requestor = requestor(ReadyToScanViewRequestorPartnerView.class);
        // The logo is fetched from the stub asynchronously, so this waits; shows() compares
        // decoded pixels, not the drawable object.
        waitFor("the partner's logo from the stand-in", () -> requestor.ivLogo.isShown() && shows(requestor.ivLogo.getDrawable(), LOGO));
        assertEquals(View.GONE, requestor.tvRequestorName.getVisibility());
        assertEquals("Log in to Acme Bank", requestor.tvDescription.getText().toString());
        // The downloaded logo is written to the app cache under its logo key, which the second
        // test relies on when the stub no longer has it.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "acme-logo");
        assertArrayEquals(LOGO, Files.readAllBytes(cached.toPath()));

        tapChip(CHIP);
        // The stub sets answeredBy only after it accepts the chip's answer, so this proves the
        // round trip finished.
        waitFor("the stand-in to accept the answer", () -> CHIP.equals(c.answeredBy));
        // Both must hold together: the success image on the scan screen and the auth notification
        // removed from the manager.
        waitFor("success shown and the notification cleared",
                () -> showsScanImage(R.mipmap.scan_successful) && notificationOrNull(FcmMessageListenerService.AUTH_NEW_AUTH) == null);

        // Opening the same notification again shows nothing new.
        int screens = router().getBackstackSize();
        // Delivering the already-handled intent again must not push another controller, so the
        // back stack size stays the same.
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screens, router().getBackstackSize());
    }

    @Test
    public void requesterShownByCachedLogoNameOrCustomAppAndCancelTellsTheServer() {
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "1234");
        stub.setRequestorLogo("acme-logo", LOGO);

        BackendStub.Challenge first = stub.createAuthRequest(user, "Acme Bank", "acme-logo", false);
        // The first call builds the activity; later calls in this test reuse it through
        // controller.newIntent.
        openPushed(first);
        final ReadyToScanViewRequestorPartnerView downloaded = requestor(ReadyToScanViewRequestorPartnerView.class);
        waitFor("the downloaded logo", () -> shows(downloaded.ivLogo.getDrawable(), LOGO));
        click(R.id.b_cancel);
        waitFor("the stand-in to hear of the cancel", () -> first.cancelled);
        // After the cancel, the partner requestor view is gone from the controller container.
        assertTrue(views(ReadyToScanViewRequestorPartnerView.class).isEmpty());

        // The next request of the same partner shows the cached logo, though the stand-in no longer has it.
        stub.requestorLogos.clear();
        // The stub's logo map was just cleared, so a shown logo can only come from the file cached
        // by the first request.
        openPushed(stub.createAuthRequest(user, "Acme Bank", "acme-logo", false));
        ReadyToScanViewRequestorPartnerView fromCache = requestor(ReadyToScanViewRequestorPartnerView.class);
        // No wait is needed here: open() has already idled the main looper, and a cached logo is
        // shown without any network step.
        assertTrue(fromCache.ivLogo.isShown() && shows(fromCache.ivLogo.getDrawable(), LOGO));
        assertFalse(fromCache.tvRequestorName.isShown());
        click(R.id.b_cancel);

        // A null logo key is dropped by push(), so the request arrives without one and the name is
        // shown instead of a logo.
        openPushed(stub.createAuthRequest(user, "Bolt Shop", null, false));
        ReadyToScanViewRequestorPartnerView named = requestor(ReadyToScanViewRequestorPartnerView.class);
        assertEquals("Bolt Shop", named.tvRequestorName.getText().toString());
        assertTrue(named.tvRequestorName.isShown());
        assertFalse(named.ivLogo.isShown());
        click(R.id.b_cancel);

        // The true flag marks a custom-app requestor, which gets its own view type with its own
        // texts.
        openPushed(stub.createAuthRequest(user, "My Robot", null, true));
        requestor(ReadyToScanViewRequestorCustomAppView.class);
        assertTrue(texts().contains("My Robot"));
        assertTrue(texts().contains("My Robot asks you to confirm it's you"));
    }

    @Test
    public void aChipOfAnotherUserIsRefusedOnTheScanScreen() {
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "1234");
        stub.enrolChip(user, CHIP);
        // A second user with their own chip; the request below belongs only to Ada.
        stub.enrolChip(stub.addUser("Bob", "bob@example.org", "9999"), OTHER_CHIP);
        BackendStub.Challenge c = stub.createAuthRequest(user, "Acme Bank", null, false);
        openPushed(c);
        requestor(ReadyToScanViewRequestorPartnerView.class);

        tapChip(OTHER_CHIP);
        waitFor("the refusal shown", () -> "NFC error".equals(ShadowToast.getTextOfLatestToast())
                && showsScanImage(R.mipmap.scan_failed));
        // The stub marks the challenge used yet records no answerer, and the app keeps both the
        // notification and the one scan screen so the user can retry.
        assertTrue(c.used);
        assertNull(c.answeredBy);
        assertNotNull(notificationOrNull(FcmMessageListenerService.AUTH_NEW_AUTH));
        assertEquals(1, views(ReadyToScanViewRequestorPartnerView.class).size());
    }

    // ---- job 14: links and QR codes ----

    @Test
    public void authFromAQrCodeAndFromLinksAndBadLinksAreReported() {
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "1234");
        stub.enrolChip(user, CHIP);
        // Associating this app id with the user lets the login tap go straight to the dashboard
        // instead of the association screen.
        stub.associateApp(user, prefs.getOrCreateAppId());
        startAndLogIn(CHIP);

        // The QR scanner app answers with a link that carries the code in data=.
        final BackendStub.Challenge scanned = stub.createAuthRequest(user, "Acme Bank", null, false);
        // The QR button starts the scanner app for a result; the test takes that request and
        // answers it as the scanner would.
        click(R.id.b_qrcode);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "https://auth.example.org/auth?data=" + scanned.authCode() + "&id=" + scanned.id
                        + "&name=" + Uri.encode(scanned.challengeMessage) + "&requestedByName=Acme%20Bank"));
        ReadyToScanViewRequestorPartnerView requestor = requestor(ReadyToScanViewRequestorPartnerView.class);
        assertEquals("Acme Bank", requestor.tvRequestorName.getText().toString());
        assertEquals("Log in to Acme Bank", requestor.tvDescription.getText().toString());
        tapChip(CHIP);
        waitFor("the scanned auth answered", () -> CHIP.equals(scanned.answeredBy));
        // Back leaves the scan screen so the next link starts from the dashboard.
        activity.onBackPressed();
        waitForTop(DashboardController.class);

        // A melvotix: link carries the code as its path.
        final BackendStub.Challenge linked = stub.createAuthRequest(user, "Bolt Shop", null, false);
        // Here the auth code sits in the link's path after auth/, unlike the data= query of the QR
        // form.
        link("melvotix://auth/" + linked.authCode() + "?id=" + linked.id + "&name=" + Uri.encode(linked.challengeMessage)
                + "&requestedByName=Bolt%20Shop");
        assertEquals("Bolt Shop", requestor(ReadyToScanViewRequestorPartnerView.class).tvRequestorName.getText().toString());
        tapChip(CHIP);
        waitFor("the linked auth answered", () -> CHIP.equals(linked.answeredBy));
        activity.onBackPressed();

        // Or as its host.
        final BackendStub.Challenge hosted = stub.createAuthRequest(user, "Bolt Shop", null, false);
        // Host form with no requestedByName, so only the tap and the stub's answer are checked.
        link("melvotix://" + hosted.authCode() + "?id=" + hosted.id + "&name=" + Uri.encode(hosted.challengeMessage));
        tapChip(CHIP);
        waitFor("the auth linked by host answered", () -> CHIP.equals(hosted.answeredBy));
        activity.onBackPressed();

        // Without name the app reports an invalid link; the test matches the error text exactly as
        // the app writes it.
        link("melvotix://auth/" + linked.authCode() + "?id=" + linked.id);
        waitFor("the missing name reported", () -> texts().contains("Invalid link") && texts().contains("Parameter 'name' not suppplied"));
        // Continue dismisses the error so the next link opens from the dashboard.
        click(R.id.b_continue);
        // This link has a name but no id, which gets its own error text.
        link("melvotix://auth/" + linked.authCode() + "?name=Log%20in");
        waitFor("the missing id reported", () -> texts().contains("Parameter 'id' not supplied"));
        click(R.id.b_continue);
        waitForTop(DashboardController.class);
    }

    /**
     * Called from the debug-menu test after trust-all is turned on: the first post to the stub's
     * own address must succeed, and the second, aimed at the same server by another host name,
     * must fail with an IOException.
     */
    private static void trustedCertificateIsStillCheckedAgainstTheHostName() throws Exception {
        CustomAppServerStub tls = new CustomAppServerStub("target/stub-tls.p12", "changeit");
        tls.start();
        try {
            JSONObject secret = new JSONObject().put("client_id", "a").put("client_secret", "b");
            // Goes through the app's HTTP wrapper and debug connection factory, so the app's
            // certificate handling is what is tested.
            new HttpWrapper(null, new BackendWorker.DebugConnectionFactory(tls.url())).doJsonPost("/setup", secret, false);
            // Its certificate names 127.0.0.1 alone.
            String byName = tls.url().replace("127.0.0.1", "localhost");
            try {
                new HttpWrapper(null, new BackendWorker.DebugConnectionFactory(byName)).doJsonPost("/setup", secret, false);
                fail("accepted for localhost");
            } catch (IOException expected) {
            }
        } finally {
            tls.stop();
        }
    }

    // ---- job 15: push news, cancel_auth, tokens ----

    @Test
    public void pushedNewsAndCancelAuthShowOrClearNotificationsAndOtherMessagesAreIgnored() {
        // News notifications take the news id plus 100 as their id, as both cases show: id 5 gives
        // 105 and id 6 gives 106.
        push(news("5", "https://melvotix.example/news/5"));
        Notification withUrl = notification(105);
        assertEquals("Implants day", withUrl.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("News number 5", withUrl.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(withUrl.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse("https://melvotix.example/news/5"), opens.getData());
        // The null url is dropped by push(), so the news arrives without a url and its
        // notification opens nothing.
        push(news("6", null));
        assertNull(notification(106).contentIntent);

        String user = stub.addUser("Ada Lovelace", "ada@example.org", "1234");
        push(stub.createAuthRequest(user, "Acme Bank", null, false).pushData());
        assertNotNull(notification(FcmMessageListenerService.AUTH_NEW_AUTH));
        // A cancel_auth message clears the pending auth notification.
        push(Collections.singletonMap("cmd", "cancel_auth"));
        assertNull(notificationOrNull(FcmMessageListenerService.AUTH_NEW_AUTH));

        push(Collections.singletonMap("title", "no command"));
        push(Collections.singletonMap("cmd", "reboot"));
        push(Collections.<String, String>emptyMap());
        // Only the two news notifications remain: the auth one was cleared, and the last three
        // messages, lacking a known cmd, added none.
        assertEquals(2, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServerBeforeOnNewTokenReturns() {
        // Asserted without a wait, so onNewToken must store the token and register it with the
        // stub before it returns.
        service().onNewToken("token-1");
        assertEquals("token-1", prefs.getServerFcmToken());
        assertEquals("token-1", stub.fcmTokens.get(prefs.getOrCreateAppId()));

        // Without an answer from the server the stored token stays as it was.
        stub.stop();
        service().onNewToken("token-2");
        assertEquals("token-1", prefs.getServerFcmToken());
    }

    @Test
    public void aManualTokenRefreshEndsWhereGooglePlayServicesAreNeeded() {
        // Started without a login, so the status request below fails, and its failure callback
        // runs on the backend worker's thread.
        start();
        final BackendWorker worker = activity.getBackendWorker();
        final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        // As after associating a chip, the refresh starts on the backend worker's thread.
        worker.requestLoginStatus(new BackendWorker.BooleanResponse() {
            @Override
            public void success(String message) {
                answers.add(message);
            }

            @Override
            public void failure(String message, String code) {
                answers.add(code);
                // Starts the manual refresh from inside the worker callback, which is where the
                // app starts it after associating a chip.
                FcmMessageListenerService.updateServerFcmTokenManualAsync(activity, prefs, worker);
            }
        });
        waitFor("the token fetch to fail", () -> logged(FcmMessageListenerService.TAG, "Couldn't get current token."));
        // Robolectric has no Google Play services, so the instance id task fails; its error text
        // shows why no token was fetched.
        final Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        waitFor("the instance id task", task::isComplete);
        assertTrue(task.getException().getMessage().contains("MISSING_INSTANCEID_SERVICE"));
        // After the failed fetch, no token is stored locally and none reaches the stub.
        assertNull(prefs.getServerFcmToken());
        assertTrue(stub.fcmTokens.isEmpty());

        // A second request proves the worker thread still answers after the failed refresh;
        // answers then holds two failure codes.
        worker.requestLoginStatus(new BackendWorker.BooleanResponse() {
            @Override
            public void success(String message) {
                answers.add(message);
            }

            @Override
            public void failure(String message, String code) {
                answers.add(code);
            }
        });
        waitFor("the worker to answer again", () -> answers.size() == 2);
        assertEquals("not-logged-in", answers.get(1));
    }

    // ---- job 16: debug menu ----

    @Test
    public void enableDebugActivityTurnsTheMenuOnOnlyWithItsExactText() {
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "1234");
        stub.enrolChip(user, CHIP);
        stub.associateApp(user, prefs.getOrCreateAppId());
        startAndLogIn(CHIP);

        // Text ending in "!" instead of a period is refused, and it also turns the menu off even
        // though AppRun enabled it.
        enableDebug("Yes, please enable the MelvoTix debug menu!");
        assertFalse(prefs.getDebugMenuEnabled());
        // Kept to show that the hidden button opens no new popup while the menu is off.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        click(R.id.b_secret_dev_menu);
        assertSame(before, ShadowPopupMenu.getLatestPopupMenu());
        // With no extra at all the setting is left as it was: off here, on after the exact text
        // below.
        enableDebug(null);
        assertFalse(prefs.getDebugMenuEnabled());

        enableDebug("Yes, please enable the MelvoTix debug menu.");
        assertTrue(prefs.getDebugMenuEnabled());
        enableDebug(null);
        assertTrue(prefs.getDebugMenuEnabled());
        click(R.id.b_secret_dev_menu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotSame(before, menu);
        // The enabled menu has five items, and item 1's title shows the server in use.
        assertEquals(5, menu.getMenu().size());
        assertEquals("Set server (" + stub.url() + ")", menu.getMenu().findItem(1).getTitle().toString());
    }

    @Test
    public void debugMenuSwitchesServersAndDeletesTheUserOfTheLastScannedChip() throws Exception {
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "1234");
        stub.enrolChip(user, CHIP);
        start();
        waitForChallenge();
        // This phone isn't associated with the chip: the app remembers the chip and asks for the PIN.
        tapChip(CHIP);
        // The chip is enrolled but this app id isn't associated, so the tap leads to the
        // association screen.
        waitForTop(AssociateDeviceWithNewMelvoTixController.class);
        // Back returns to the scan screen, with the scanned chip still remembered for item 5.
        activity.onBackPressed();
        waitForTop(ReadyToScanController.class);
        BackendWorker worker = activity.getBackendWorker();

        // Item 2 resets both the worker and the stored server to the default and turns trust-all
        // off.
        devMenu(2);
        assertEquals(BackendWorker.DEFAULT_SERVER_URL, worker.getServer());
        assertEquals(BackendWorker.DEFAULT_SERVER_URL, prefs.getServer());
        assertFalse(prefs.getTrustAllCerts());
        // Item 3 turns trust-all on; the static check then shows the host name is still verified.
        devMenu(3);
        assertTrue(prefs.getTrustAllCerts());
        trustedCertificateIsStillCheckedAgainstTheHostName();

        // Item 1 asks for a server in a text dialog filled with the current one; Continue applies
        // it to the worker and the settings.
        devMenu(1);
        waitForTop(TextInputDialogController.class);
        assertTrue(texts().contains("Server"));
        EditText server = view(R.id.it_text);
        assertEquals(stub.url(), server.getText().toString());
        click(R.id.b_continue);
        waitForTop(ReadyToScanController.class);
        assertEquals(stub.url(), worker.getServer());
        assertEquals(stub.url(), prefs.getServer());

        // Item 5 asks the stub to delete the user of the last scanned chip; a second try finds no
        // user and shows the refusal toast.
        devMenu(5);
        waitFor("the user deleted on the stand-in", () -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList(CHIP), stub.deletedChips);
        assertNull(stub.user(user));
        devMenu(5);
        waitFor("the refusal shown", () -> "Not deleted: No user has this MelvoTix".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    private FcmMessageListenerService service() {
        if (service == null) service = Robolectric.setupService(FcmMessageListenerService.class);
        return service;
    }

    /** Delivers a push message as Firebase would; keys without a value aren't sent. */
    private void push(Map<String, String> data) {
        // Firebase data can't carry null values, so a null entry is left out; news() and requests
        // without a logo rely on this.
        Map<String, String> sent = new HashMap<>();
        for (Map.Entry<String, String> e : data.entrySet()) if (e.getValue() != null) sent.put(e.getKey(), e.getValue());
        service().onMessageReceived(new RemoteMessage.Builder("x").setData(sent).build());
    }

    private static Map<String, String> news(String id, String url) {
        // A news message; a null url becomes a missing key after push().
        Map<String, String> d = new HashMap<>();
        d.put("cmd", "news");
        d.put("id", id);
        d.put("title", "Implants day");
        d.put("message", "News number " + id);
        d.put("url", url);
        return d;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Null when no notification with this id is posted.
     */
    private Notification notificationOrNull(int id) {
        return shadowOf(notificationManager()).getNotification(id);
    }

    private Notification notification(int id) {
        Notification n = notificationOrNull(id);
        assertNotNull("notification " + id, n);
        return n;
    }

    /** The user opens the request's push notification: MainActivity starts with its intent, or gets it. */
    private void openPushed(BackendStub.Challenge c) {
        push(c.pushData());
        // Opens the saved intent of the auth notification, as if the user tapped it.
        open(shadowOf(notification(FcmMessageListenerService.AUTH_NEW_AUTH).contentIntent).getSavedIntent());
    }

    private void open(Intent intent) {
        // The first open builds MainActivity with the intent as its launch intent; later ones pass
        // it to the running activity, and idling afterwards lets the resulting work run.
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            activity = controller.get();
        } else {
            controller.newIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void link(String uri) {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private <T extends View> T requestor(final Class<T> type) {
        // Waits until exactly one view of the type exists and is shown; views() walks the whole
        // container on each call.
        waitFor(type.getSimpleName() + " shown", () -> views(type).size() == 1 && views(type).get(0).isShown());
        return views(type).get(0);
    }

    /**
     * Decodes the expected PNG and compares pixels with the drawable's bitmap; a drawable that
     * isn't a BitmapDrawable never matches.
     */
    private static boolean shows(Drawable drawable, byte[] png) {
        return drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap().sameAs(BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    /** Whether the scan screen's image shows the given mipmap. */
    private boolean showsScanImage(int mipmap) {
        // The scan image is set as the ImageView's background, so that is what is compared with
        // the mipmap's bitmap.
        ImageView image = top().getView().findViewById(R.id.iv_image);
        Drawable shown = image.getBackground();
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap()
                .sameAs(((BitmapDrawable) activity.getResources().getDrawable(mipmap, null)).getBitmap());
    }

    private static boolean logged(String tag, String message) {
        // True if any log line under the tag has exactly this message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (message.equals(item.msg)) return true;
        return false;
    }

    private void enableDebug(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnableDebugActivity.class);
        // A null text sends no extra, which the debug test uses to show that an absent extra
        // leaves the setting alone.
        if (text != null) intent.putExtra("enableDebug", text);
        EnableDebugActivity debug = Robolectric.buildActivity(EnableDebugActivity.class, intent).setup().get();
        // The activity finishes during setup in every case the tests use, whatever text it got.
        assertTrue(debug.isFinishing());
    }
}

/*
 * Drives the whole app under Robolectric against the backend `stub` for the first five jobs:
 * starting, logging in with a chip tap, keeping or losing the session, setting up a new account
 * for an unknown chip, and linking this phone to a chip that already has an account. Each test
 * seeds `stub` with users, chips and images, starts the app, then moves through screens by waiting
 * for a controller class to reach the top of the router. Tests observe the results in three
 * places: the views, the stored prefs, and the users `stub` holds. The private helpers at the end
 * build picture bytes, fake touches and PIN taps, and restart the activity or the server.
 */
package com.melvotix.vivokeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvotix.stubs.BackendStub;
import com.melvotix.vivokeyapp.controller.AssociateDeviceWithNewMelvoTixController;
import com.melvotix.vivokeyapp.controller.ConfigureSparkSimpleController;
import com.melvotix.vivokeyapp.controller.CreatingProfileController;
import com.melvotix.vivokeyapp.controller.DashboardController;
import com.melvotix.vivokeyapp.controller.ModalDialogController;
import com.melvotix.vivokeyapp.controller.NewMelvoTixAskIfNewAccountController;
import com.melvotix.vivokeyapp.controller.NewMelvoTixCreateNewAccountController;
import com.melvotix.vivokeyapp.controller.NewMelvoTixCreateNewAccountPinController;
import com.melvotix.vivokeyapp.controller.ReadyToScanController;
import com.melvotix.vivokeyapp.controller.SparkSetupCompleteController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-5: start, log in, session, a new chip, associating this phone with a chip in use. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppRun {
    /**
     * UID of the chip most tests enrol and tap; the app's shown code treats it only as an opaque
     * string.
     */
    private static final String CHIP = "e0040118009b6024";
    /**
     * Second UID, enrolled on a second account so that a tap can switch the logged-in user.
     */
    private static final String CHIP2 = "e0040118009b7731";

    // ---- 1. Start ----

    @Test
    public void startShowsNetworkErrorAndAsksAgainUntilTheChallengeComes() throws Exception {
        // Takes the text after the last colon of the stub's URL as its port, so a URL ending in
        // ":54321" gives 54321; the server can then come back on the same address the app already
        // uses.
        int port = Integer.parseInt(stub.url().substring(stub.url().lastIndexOf(':') + 1));
        // With the server stopped before start(), the first challenge request fails, which should
        // raise the network error toast.
        stub.stop();
        start();
        waitForTop(ReadyToScanController.class);
        waitFor("the network error toast", () -> ShadowToast.getTextOfLatestToast() != null);

        // The test passes only if the app keeps asking, because the challenge it waits for can
        // arrive only after the server listens again.
        restartStub(port);
        waitForChallenge();
        // The challenge must carry this install's app id as its device id, the same id the stub
        // associates with users in the other tests.
        assertEquals(prefs.getOrCreateAppId(), openLoginChallenge().deviceId);
        assertTrue(top() instanceof ReadyToScanController);
    }

    @Test
    public void plainHttpServerAnsweringWithoutLengthsLogsIn() {
        // Self-signed certificates are not trusted, and bodies come without Content-Length.
        prefs.setTrustAllCerts(false);
        // Makes the stub answer without Content-Length, so the app must read each body to the end
        // of the stream.
        stub.noContentLength = true;
        logIn();
        assertEquals("Ada Lovelace", ((TextView) view(R.id.tv_name)).getText().toString());
    }

    // ---- 2. Log in ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void enrolledChipLogsInWithNameAndAvatar() {
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "123456");
        stub.enrolChip(user, CHIP);
        stub.associateApp(user, prefs.getOrCreateAppId());
        // A 64x32 red PNG, which the avatar view is expected to show scaled to 256x128, keeping
        // the 2:1 shape.
        setImage(user, png(64, 32, Color.RED));
        startAndLogIn(CHIP);
        assertEquals("Ada Lovelace", ((TextView) view(R.id.tv_name)).getText().toString());
        Bitmap avatar = waitForBitmap(R.id.ivAvatar, 256, 128);
        // Pixel (128, 64) is the centre of the 256x128 bitmap.
        assertEquals(Color.RED, avatar.getPixel(128, 64));
        // Drawn as the start command draws the screen.
        View ivAvatar = view(R.id.ivAvatar);
        Bitmap drawn = Bitmap.createBitmap(ivAvatar.getWidth(), ivAvatar.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view itself rather than reading its drawable, so scaling or clipping that left
        // the centre unpainted would fail here.
        ivAvatar.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        // The logged-in account id is stored in prefs; a restarted app relies on it.
        assertEquals(user, prefs.getUserId());

        // Started again while the session lasts, the app opens on its dashboard.
        restart();
        waitForTop(DashboardController.class);
        assertEquals("Ada Lovelace", ((TextView) view(R.id.tv_name)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarThatIsNoPictureStillOpensTheDashboard() {
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "123456");
        stub.enrolChip(user, CHIP);
        stub.associateApp(user, prefs.getOrCreateAppId());
        // Bytes that do not decode as an image; the profile screen must still appear with the
        // name.
        setImage(user, "no picture".getBytes());
        startAndLogIn(CHIP);
        assertEquals("Ada Lovelace", ((TextView) view(R.id.tv_name)).getText().toString());
    }

    @Test
    public void anotherAccountsChipLogsIntoThatAccount() {
        // A 30 s session cannot expire during the test, so only endSessions below logs the first
        // user out.
        stub.sessionLengthSeconds = 30;
        String ada = stub.addUser("Ada Lovelace", "ada@example.org", "123456");
        stub.enrolChip(ada, CHIP);
        stub.associateApp(ada, prefs.getOrCreateAppId());
        setImage(ada, png(64, 32, Color.RED));
        startAndLogIn(CHIP);
        waitForBitmap(R.id.ivAvatar, 256, 128);

        // Logged out; the phone now belongs to Grace's account.
        stub.endSessions(ada);
        // The touch makes the app notice that the server ended the session and return to the
        // unlock screen.
        touch();
        waitForTop(ReadyToScanController.class);
        String grace = stub.addUser("Grace Hopper", "grace@example.org", "654321");
        stub.enrolChip(grace, CHIP2);
        stub.associateApp(grace, prefs.getOrCreateAppId());
        // Here the picture is 32x64, taller than wide, so the expected 128x256 bitmap also proves
        // this avatar replaced the first user's 256x128 one.
        setImage(grace, png(32, 64, Color.BLUE));
        waitForChallenge();
        tapChip(CHIP2);
        waitForTop(DashboardController.class);
        assertEquals("Grace Hopper", ((TextView) view(R.id.tv_name)).getText().toString());
        assertEquals(Color.BLUE, waitForBitmap(R.id.ivAvatar, 128, 256).getPixel(64, 128));
        assertEquals(grace, prefs.getUserId());
    }

    // ---- 3. Session ----

    @Test
    public void interactionNearExpiryRefreshesTheSession() {
        // Sessions of 5 s are always within a minute of their end, so each touch refreshes them.
        stub.sessionLengthSeconds = 5;
        String user = logIn();
        // Started again, the restored session keeps its length.
        restart();
        waitForTop(DashboardController.class);
        // Work in half seconds: dividing nanoseconds by 500,000,000 gives 0 for the first half
        // second, 1 for the next, and so on.
        long start = System.nanoTime();
        long[] touches = {0};
        waitFor("8 s of touches", () -> {
            long seconds2 = (System.nanoTime() - start) / 500_000_000L;
            // Touches once per half second; touches[0] holds the next half-second index due, so
            // after a touch at index 3 the next one comes at index 4.
            if (seconds2 >= touches[0]) {
                touch();
                touches[0] = seconds2 + 1;
            }
            // Stops after 16 half seconds, which is 8 s and longer than one 5 s session, or
            // earlier once the unlock screen shows; the asserts that follow report that second
            // case as a failure.
            return seconds2 >= 16 || top() instanceof ReadyToScanController;
        });
        assertTrue(top() instanceof DashboardController);
        assertTrue(activity.getLoginThread().isLoggedIn());
        // The server must still hold the session too, not just the app's login thread.
        assertTrue(stub.hasSession(user));
    }

    @Test
    public void expiredOrEndedSessionReturnsToUnlock() {
        // A 2 s session with no touches runs out on its own, which should bring the unlock screen
        // back.
        stub.sessionLengthSeconds = 2;
        String user = logIn();
        waitForTop(ReadyToScanController.class);

        // The next login gets a 30 s session so it stays alive until endSessions ends it.
        stub.sessionLengthSeconds = 30;
        waitForChallenge();
        tapChip(CHIP);
        waitForTop(DashboardController.class);
        stub.endSessions(user);
        touch();
        waitForTop(ReadyToScanController.class);
        waitForChallenge();

        // Started again, the unlock screen asks for a new challenge, and a tap logs in. A profile
        // request the server refuses leaves the stored profile shown.
        restart();
        // Added after restart(), so the profile request the new login makes is the one refused;
        // the name asserted below must then come from prefs.
        stub.badRequests.add("/v1.0/user/");
        waitForChallenge();
        tapChip(CHIP);
        waitForTop(DashboardController.class);
        assertEquals("Ada Lovelace", ((TextView) view(R.id.tv_name)).getText().toString());
    }

    @Test
    public void unauthorizedCallGetsANewTokenAndIsRetriedOnce() {
        stub.sessionLengthSeconds = 30;
        String user = logIn();
        // Counts token requests before revoking, so exactly one new token is expected for the
        // retried call.
        int tokens = stub.tokenRequests;
        stub.revokeTokens();
        ShadowLog.clear();
        touch();
        // Waits for the login thread's log line reporting that the session refresh succeeded.
        waitFor("the session refresh", () -> ShadowLog.getLogsForTag("LoginThread").stream()
                .anyMatch(l -> l.msg.equals("Session expiry refresh succeeded")));
        assertEquals(tokens + 1, stub.tokenRequests);
        assertTrue(stub.hasSession(user));
        assertTrue(top() instanceof DashboardController);
    }

    // ---- 4. New chip ----

    @Test
    public void newChipSetsUpANewAccount() throws Exception {
        // The chip has no account in the stub, so the tap leads to the new-account question.
        startAndTap(CHIP);
        waitForTop(NewMelvoTixAskIfNewAccountController.class);
        click(R.id.b_new_profile);
        waitForTop(NewMelvoTixCreateNewAccountController.class);
        type(R.id.et_name, "Ada Lovelace");
        type(R.id.et_email, "ada@example.org");

        // A 40x20 picture whose EXIF says it is turned by 90 degrees.
        click(R.id.ivAvatar);
        // Tapping the avatar must launch a content picker; Robolectric records that launch instead
        // of starting an app.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picture = Uri.parse("content://media/external/images/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picture,
                new ByteArrayInputStream(jpegTurned90(40, 20)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        waitForBitmap(R.id.ivAvatar, 128, 256);
        // The stored file is 512x1024: the 40x20 JPEG turned by its EXIF 90 degrees is 20x40, and
        // the 1:2 shape is kept, so the orientation was applied before storing.
        Bitmap stored = BitmapFactory.decodeFile(activity.getFileStreamPath("avatar_incoming").getPath());
        assertEquals(512, stored.getWidth());
        assertEquals(1024, stored.getHeight());

        click(R.id.b_create_profile);
        waitForTop(NewMelvoTixCreateNewAccountPinController.class);
        // The PIN is entered twice, once to choose it and once to confirm it.
        enterPin("246810");
        enterPin("246810");
        waitForTop(CreatingProfileController.class);
        // The button to configure the chip appears only on the screen shown once the profile is
        // complete.
        waitFor("the complete screen", () -> activity.controllerContainer.findViewById(R.id.b_configure_spark) != null);
        assertTrue(texts().contains("Ada Lovelace"));
        BackendStub.User user = stub.userForChip(CHIP);
        assertNotNull(user);
        assertEquals("Ada Lovelace", user.profile.getString("name"));
        assertEquals("ada@example.org", user.profile.getString("email"));
        assertEquals("246810", user.pin);
        // Waited for because the app registers itself after the account is created, not as part of
        // the same request.
        waitFor("the app registered", () -> user.devices.containsKey(prefs.getOrCreateAppId()));
        // The profile's "image" value is the key under which the stub stores the uploaded bytes.
        byte[] avatar = stub.images.get(user.profile.getString("image"));
        Bitmap uploaded = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        assertEquals(512, uploaded.getWidth());
        assertEquals(1024, uploaded.getHeight());

        click(R.id.b_configure_spark);
        waitForTop(ConfigureSparkSimpleController.class);
        click(R.id.rb_url);
        type(R.id.et_url, "example.org/ada");
        click(R.id.b_next);
        waitForTop(SparkSetupCompleteController.class);
        assertEquals("url", user.implants.get(CHIP).getString("scan_action"));
        assertEquals("https://example.org/ada", user.implants.get(CHIP).getString("url"));

        click(R.id.b_next);
        waitForTop(DashboardController.class);
        assertEquals("Ada Lovelace", ((TextView) view(R.id.tv_name)).getText().toString());
        waitForBitmap(R.id.ivAvatar, 128, 256);
    }

    @Test
    public void newAccountRefusesEmptyFieldsMismatchedPinsAndBadUrls() throws Exception {
        startAndTap(CHIP);
        waitForTop(NewMelvoTixAskIfNewAccountController.class);
        click(R.id.b_new_profile);
        waitForTop(NewMelvoTixCreateNewAccountController.class);
        type(R.id.et_name, "Ada Lovelace");
        click(R.id.b_create_profile);
        // Only the name is filled, so the form refuses and stays on top.
        assertEquals("Please enter something for each field", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof NewMelvoTixCreateNewAccountController);

        type(R.id.et_email, "ada@example.org");
        click(R.id.b_create_profile);
        waitForTop(NewMelvoTixCreateNewAccountPinController.class);
        enterPin("111111");
        enterPin("222222");
        assertEquals("PINs do not match.", ShadowToast.getTextOfLatestToast());
        // The first PIN field is cleared after a mismatch, so the next two entries start a fresh
        // choice.
        assertEquals("", ((TextView) view(R.id.tv_pin1)).getText().toString());
        assertTrue(top() instanceof NewMelvoTixCreateNewAccountPinController);
        enterPin("333333");
        enterPin("333333");
        waitForTop(CreatingProfileController.class);
        waitFor("the new user", () -> stub.userForChip(CHIP) != null);
        // Only the second, matching pair becomes the account's PIN.
        assertEquals("333333", stub.userForChip(CHIP).pin);

        waitFor("the complete screen", () -> activity.controllerContainer.findViewById(R.id.b_configure_spark) != null);
        click(R.id.b_configure_spark);
        waitForTop(ConfigureSparkSimpleController.class);
        click(R.id.rb_url);
        type(R.id.et_url, "ftp://example.org/ada");
        click(R.id.b_next);
        // The scheme is checked before anything is sent: the server's scan action stays "profile",
        // as asserted below.
        assertEquals("Invalid URL: Unexpected scheme", ShadowToast.getTextOfLatestToast());
        type(R.id.et_url, "");
        click(R.id.b_next);
        assertEquals("Invalid URL: The URL is blank", ShadowToast.getTextOfLatestToast());
        // A condition that holds at once; the call only serves as a pause before checking that the
        // screen did not move on.
        waitFor("a moment", () -> true);
        assertTrue(top() instanceof ConfigureSparkSimpleController);
        assertEquals("profile", stub.userForChip(CHIP).implants.get(CHIP).getString("scan_action"));

        click(R.id.rb_private);
        click(R.id.b_next);
        waitForTop(SparkSetupCompleteController.class);
        assertEquals("private", stub.userForChip(CHIP).implants.get(CHIP).getString("scan_action"));
    }

    @Test
    public void refusedNewAccountSaysWhyOnceAndReturnsToTheForm() {
        startAndTap(CHIP);
        waitForTop(NewMelvoTixAskIfNewAccountController.class);
        click(R.id.b_new_profile);
        waitForTop(NewMelvoTixCreateNewAccountController.class);
        type(R.id.et_name, "Ada Lovelace");
        type(R.id.et_email, "ada@example.org");
        click(R.id.b_create_profile);
        waitForTop(NewMelvoTixCreateNewAccountPinController.class);
        // Meanwhile the chip has been claimed for another account.
        stub.enrolChip(stub.addUser("Grace Hopper", "grace@example.org", "654321"), CHIP);
        enterPin("246810");
        enterPin("246810");
        // Both conditions are needed: the refusal dialog on top, and no profile-creating screen
        // left anywhere on the back stack.
        waitFor("the refusal, with the profile screen gone", () -> top() instanceof ModalDialogController
                && router().getBackstack().stream().noneMatch(t -> t.controller() instanceof CreatingProfileController));
        assertTrue(texts().contains("Couldn't create user"));
        assertTrue(texts().contains("This MelvoTix is already claimed."));

        click(R.id.b_continue);
        waitForTop(NewMelvoTixCreateNewAccountController.class);
        // No second attempt and no "profile created", which came 5 s after the start.
        holdsFor("the form on top", 6000, () -> top() instanceof NewMelvoTixCreateNewAccountController);
    }

    @Test
    public void existingAccountIsNotImplemented() {
        startAndTap(CHIP);
        waitForTop(NewMelvoTixAskIfNewAccountController.class);
        click(R.id.b_existing_profile);
        waitForTop(ModalDialogController.class);
        assertTrue(texts().contains("Not implemented"));
        // The stub must hold no account for the chip after the dialog.
        assertNull(stub.userForChip(CHIP));
    }

    // ---- 5. Associate ----

    @Test
    public void chipInUseAsksItsPinThenLogsIn() {
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "135790");
        stub.enrolChip(user, CHIP);
        startAndTap(CHIP);
        waitForTop(AssociateDeviceWithNewMelvoTixController.class);
        // The chip has an account but this app is not associated with it, so the screen says the
        // chip is in use and asks for that account's PIN.
        assertTrue(texts().contains(string(R.string.this_melvotix_is_in_use)));

        enterPin("999999");
        waitFor("the refusal", () -> "Incorrect PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof AssociateDeviceWithNewMelvoTixController);
        // A wrong PIN must not associate this app with the account.
        assertFalse(stub.user(user).devices.containsKey(prefs.getOrCreateAppId()));

        // The screen's own back button returns to the unlock screen, which gets a new challenge.
        click(R.id.b_back);
        waitForTop(ReadyToScanController.class);
        // Only the unlock screen is left on the stack after going back.
        assertEquals(1, router().getBackstackSize());
        waitForChallenge();
        tapChip(CHIP);
        waitForTop(AssociateDeviceWithNewMelvoTixController.class);

        enterPin("135790");
        waitForTop(DashboardController.class);
        assertEquals("Ada Lovelace", ((TextView) view(R.id.tv_name)).getText().toString());
        assertEquals(user, prefs.getUserId());
        assertTrue(stub.user(user).devices.containsKey(prefs.getOrCreateAppId()));
    }

    // ---- helpers ----

    /** Leaves the app, so that its activity is destroyed, and starts it again. */
    private void restart() {
        // Walks the activity down through pause, stop and destroy before start(), so state must
        // come back from prefs and the server.
        controller.pause().stop().destroy();
        start();
    }

    /**
     * Seeds an account with PIN 123456, enrols CHIP and associates this app, so the tap logs
     * straight in; returns the new user id.
     */
    private String logIn() {
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "123456");
        stub.enrolChip(user, CHIP);
        stub.associateApp(user, prefs.getOrCreateAppId());
        startAndLogIn(CHIP);
        return user;
    }

    /**
     * Sends only an ACTION_DOWN at (10, 10) through the activity, which is enough to count as user
     * interaction; the event is recycled once dispatched.
     */
    private void touch() {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        activity.dispatchTouchEvent(down);
        down.recycle();
    }

    private void type(int id, String text) {
        EditText field = view(id);
        field.setText(text);
    }

    /**
     * Taps one digit key per character, looking each one up by the id name "tv_digit" plus the
     * digit, so "246810" is six taps.
     */
    private void enterPin(String pin) {
        for (char digit : pin.toCharArray()) {
            click(getId("tv_digit" + digit));
        }
    }

    private static int getId(String name) {
        // Resources.getIdentifier returns 0 for an unknown name, so a non-digit character would
        // click a view with id 0.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Waits until the ImageView holds a BitmapDrawable of exactly this size, then reads it again
     * to return it; other sizes or drawable types count as not ready.
     */
    private Bitmap waitForBitmap(final int id, final int width, final int height) {
        waitFor("a " + width + "x" + height + " picture", () -> {
            Drawable d = ((ImageView) view(id)).getDrawable();
            if (!(d instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            return b.getWidth() == width && b.getHeight() == height;
        });
        return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap();
    }

    private void setImage(String user, byte[] image) {
        // addImage returns the key under which the stub stores the bytes, and the profile's
        // "image" field points to that key.
        String hash = stub.addImage(image);
        // The stub answers requests on its own thread, so its user data is changed under its lock.
        synchronized (stub) {
            try {
                stub.user(user).profile.put("image", hash);
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Solid one-colour PNG; PNG is lossless, so every pixel decodes back to exactly this colour
     * and the quality 100 is ignored.
     */
    private static byte[] png(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Builds a green JPEG whose EXIF orientation says "rotate 90"; the pixels themselves are not
     * turned.
     */
    private static byte[] jpegTurned90(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // ExifInterface saves attributes into a file at a path, so the JPEG goes through a temp
        // file before being read back as bytes.
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    /** Listens again on the stand-in's old port, as a server that comes back would. */
    private void restartStub(int port) throws Exception {
        ReflectionHelpers.setField(stub, "serverSocket", new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
        Thread acceptor = new Thread(() -> ReflectionHelpers.callInstanceMethod(stub, "acceptLoop"), "BackendStub");
        // A daemon thread does not keep the JVM running after the tests finish.
        acceptor.setDaemon(true);
        acceptor.start();
    }
}

/*
 * Covers jobs six to nine on a logged-in app: the dashboard and the admin news sender, the
 * settings tabs with the profile web page, editing the profile with a picked avatar, and the
 * implant list and editor. Each test calls logIn, which seeds one account, optionally gives it
 * admin capabilities, and taps the chip; later checks read that account back through the `user`
 * field. Settings screens are views swapped inside one controller, not separate controllers, so
 * most helpers find them by view class, wait until exactly one is shown and look up children
 * inside it. Server results are read from `stub` under its lock, and local results from prefs and
 * the app's files.
 */
package com.melvotix.vivokeyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melvotix.vivokeyapp.controller.AdminSendNewsController;
import com.melvotix.vivokeyapp.controller.DashboardController;
import com.melvotix.vivokeyapp.controller.ReadyToScanController;
import com.melvotix.vivokeyapp.controller.SettingsController;
import com.melvotix.vivokeyapp.view.SettingsAdvancedView;
import com.melvotix.vivokeyapp.view.SettingsProfileEditView;
import com.melvotix.vivokeyapp.view.SettingsProfileViewView;
import com.melvotix.vivokeyapp.view.SettingsVivoKeysEditView;
import com.melvotix.vivokeyapp.view.SettingsVivoKeysViewView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-9: dashboard and admin news, settings tabs and profile page, edit profile, implants. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppRun {
    /**
     * UID enrolled for the account, the same opaque string used by the login tests.
     */
    private static final String CHIP = "e0040118009b6024";
    /**
     * The store page URL that the store link option is expected to send as the notification's URL.
     */
    private static final String STORE = "http://play.google.com/store/apps/details?id=com.melvotix.vivokeyapp";
    /**
     * Id of the account seeded by logIn; empty until logIn runs, so every test calls logIn first.
     */
    private String user;

    // ---- shared set-up ----

    /** Seeds a user with the given admin capabilities, starts the app and logs in with the chip. */
    private void logIn(String... capabilities) {
        // This account's PIN has four digits; no test here enters it, because the app is
        // associated with the account and the tap logs in at once.
        user = stub.addUser("Ada Lovelace", "ada@example.org", "1234");
        stub.enrolChip(user, CHIP);
        stub.associateApp(user, prefs.getOrCreateAppId());
        // Sets capabilities only when some are given, so a plain logIn() leaves the account
        // without admin rights.
        if (capabilities.length > 0) stub.setAdmin(user, capabilities);
        startAndLogIn(CHIP);
    }

    private void tap(View view) {
        // Fails if the view is disabled, because performClick would still run its listener and
        // hide that.
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        // Idling the main looper runs the work the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one shown view of a screen type, waited for. */
    private <T extends View> T screen(final Class<T> type) {
        // Requires exactly one instance, so two copies of a screen left from a tab switch keep the
        // wait going until one is removed.
        waitFor(type.getSimpleName() + " shown", () -> views(type).size() == 1 && views(type).get(0).isShown());
        return views(type).get(0);
    }

    private void waitGone(final Class<? extends View> type) {
        waitFor(type.getSimpleName() + " gone", () -> views(type).isEmpty());
    }

    private <T extends View> T in(Class<? extends View> type, int id) {
        // Looks the id up only within the single shown screen, so the same id in another screen or
        // on the dashboard is not picked.
        T view = screen(type).findViewById(id);
        assertNotNull(view);
        return view;
    }

    /**
     * Screen-scoped typing, for settings views that share ids such as et_name with other screens.
     */
    private void type(Class<? extends View> screen, int id, String text) {
        EditText field = in(screen, id);
        field.setText(text);
    }

    /**
     * Typing into a view found anywhere, for controllers such as the news form.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private SettingsController openSettings() {
        click(R.id.tv_name);
        SettingsController settings = waitForTop(SettingsController.class);
        // Settings opens on the profile view tab.
        screen(SettingsProfileViewView.class);
        return settings;
    }

    private void selectTab(int index) {
        TabLayout tabs = view(R.id.tl_tabs);
        // The TabLayout's first child holds the tab views; index 0 is the profile tab, 1 the
        // implants tab and 2 the advanced tab, as the tests use them.
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(index));
    }

    private void waitForToast(final String text) {
        // String.valueOf turns a missing toast into "null", so the wait keeps going until a toast
        // with this exact text is the latest one.
        waitFor("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private PopupMenu adminMenu() {
        click(R.id.ivLogo);
        // Returns null when tapping the logo showed no popup menu.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void openSendNews() {
        PopupMenu menu = adminMenu();
        assertNotNull("admin menu", menu);
        assertEquals("Send notification", menu.getMenu().getItem(0).getTitle().toString());
        // Calls the menu item's listener directly, as a tap on the first item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        waitForTop(AdminSendNewsController.class);
    }

    /** Types the message and, if given, a URL (the field opens with the URL option), then picks the link. */
    private void sendNews(String message, int linkButton, String url) {
        type(R.id.et_message, message);
        if (url != null) {
            click(R.id.rb_notify_link_url);
            type(R.id.et_url, url);
        }
        // The link choice is clicked after any URL is typed, so choosing none or the store still
        // leaves the typed text in the URL field.
        click(linkButton);
        click(R.id.b_send);
    }

    /** A picture as the picker app hands it over: a content Uri whose stream the resolver serves. */
    private void pickAvatar(int rgb) throws Exception {
        final ImageView avatar = in(SettingsProfileEditView.class, R.id.ivAvatar);
        final Object before = avatar.getDrawable();
        tap(avatar);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        // The 64x48 picture is drawn with AWT and ImageIO on the JVM side, so its bytes do not
        // depend on how Android graphics are emulated.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Putting the colour in the Uri gives each pick its own content Uri and stream.
        Uri uri = Uri.parse("content://com.example.photos/picked/" + rgb);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Compares the drawable by reference, so the wait ends only once the view shows a new
        // drawable and the incoming avatar file exists.
        waitFor("the picked avatar shown", () -> Pic.incomingAvatarExists(activity) && avatar.getDrawable() != before);
    }

    private void openProfileEditor() {
        openSettings();
        tap(in(SettingsProfileViewView.class, R.id.b_edit_profile));
        screen(SettingsProfileEditView.class);
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        // Reads the name text of every child row of the implant list, in screen order.
        ViewGroup list = screen(SettingsVivoKeysViewView.class).findViewById(R.id.rv_vivokeys);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        for (TextView t : views(TextView.class)) {
            // Takes the parent of the first tv_name text view whose text matches, which is the row
            // holding it; no match fails the test.
            if (t.getId() == R.id.tv_name && name.equals(t.getText().toString())) return (View) t.getParent();
        }
        throw new AssertionError("no row " + name);
    }

    private JSONObject implant(String uid) {
        synchronized (stub) {
            // Read under the stub's lock because the stub thread may be writing the same user at
            // that moment.
            return stub.user(user).implants.get(uid);
        }
    }

    // ---- 6. Dashboard and admin news ----

    @Test
    public void dashboardNameAndAvatarOpenSettingsLogoNoMenuWithoutNewsCapability() {
        // An admin right other than news sending, so the logo must offer no send item.
        logIn("view_statistics");
        openSettings();
        click(R.id.b_back);
        waitForTop(DashboardController.class);
        click(R.id.ivAvatar);
        waitForTop(SettingsController.class);
        // Both the back button and the system back key must leave settings for the dashboard.
        activity.onBackPressed();
        waitForTop(DashboardController.class);
        PopupMenu menu = adminMenu();
        // The check allows either no popup at all or an empty one.
        assertTrue("no send item", menu == null || menu.getMenu().size() == 0);
        assertTrue(top() instanceof DashboardController);
    }

    @Test
    public void adminPreviewsAndSendsNewsWithEachLink() {
        logIn("send_news_notifications");
        openSendNews();
        type(R.id.et_message, "Preview only");
        // The preview only posts a local notification; the stub must receive nothing.
        click(R.id.b_preview);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("MelvoTix News", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Preview only", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue("preview sends nothing", stub.notifications.isEmpty());

        // Each row holds the link button, the URL to type or null, and the URL the stub should
        // then receive; the first row types a URL but picks no link, so no URL may be sent.
        Object[][] cases = {
            {R.id.rb_notify_link_none, "ignored.example.org", null},
            {R.id.rb_notify_link_playstore, null, STORE},
            {R.id.rb_notify_link_url, "https://melvotix.example.org/news/1", "https://melvotix.example.org/news/1"},
        };
        int sent = 0;
        for (Object[] c : cases) {
            // After each send the app returns to the dashboard, so the form must be opened again
            // for every case but the first.
            if (sent > 0) openSendNews();
            // Clearing toasts stops the previous case's "Sent!" from ending this case's wait
            // early.
            ShadowToast.reset();
            sendNews("News " + sent, (int) c[0], (String) c[1]);
            // count is a final copy of the incremented counter for the lambda; the message just
            // sent was "News " plus count - 1.
            final int count = ++sent;
            waitFor("notification sent", () -> stub.notifications.size() == count);
            waitForToast("Sent!");
            waitForTop(DashboardController.class);
            Map<String, String> n = stub.lastNotification();
            assertEquals("News " + (count - 1), n.get("message"));
            assertEquals("MelvoTix News", n.get("title"));
            assertEquals("news", n.get("cmd"));
            assertEquals(c[2], n.get("url"));
        }
    }

    @Test
    public void refusedNewsShowsTheServersCode() {
        logIn("send_news_notifications");
        openSendNews();
        // A message of spaces only; the server refuses it, and the toast must show the code it
        // returned.
        sendNews("   ", R.id.rb_notify_link_none, null);
        waitForToast("Not sent: invalid-message");
        assertTrue(top() instanceof AdminSendNewsController);

        // Calling setAdmin with no capabilities leaves the account with none, so the next send is
        // refused as not permitted.
        stub.setAdmin(user); // the capability withdrawn on the server
        sendNews("Hello", R.id.rb_notify_link_none, null);
        waitForToast("Not sent: not-permitted");
        assertTrue(top() instanceof AdminSendNewsController);
        assertTrue(stub.notifications.isEmpty());
    }

    // ---- 7. Settings tabs and profile page ----

    @Test
    public void settingsTabsShowTheirScreensAndProfilePageUsesTheSession() throws Exception {
        logIn();
        openSettings();
        WebView web = in(SettingsProfileViewView.class, R.id.wv_profile);
        String page = stub.url() + "/accounts/profile/view/";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(page);
        assertNotNull(cookies);
        assertTrue(cookies, cookies.contains("sessionid="));
        // Keeps only the hex value after "sessionid=" in the cookie string; that value must not
        // appear in any log line.
        String session = cookies.replaceAll(".*sessionid=([0-9a-f]+).*", "$1");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(session)));
        // The WebView's request with those cookies gets the user's own page.
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so a bounce to the login page would show up as a 3xx code
        // rather than a page.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cookie", cookies);
        assertEquals(200, c.getResponseCode());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole response body.
            assertTrue(s.useDelimiter("\\A").next().contains("<h1>Ada Lovelace</h1>"));
        }

        // Each switch must show the chosen tab's screen and remove the one shown before.
        selectTab(1);
        screen(SettingsVivoKeysViewView.class);
        waitGone(SettingsProfileViewView.class);
        selectTab(2);
        screen(SettingsAdvancedView.class);
        waitGone(SettingsVivoKeysViewView.class);
        selectTab(0);
        screen(SettingsProfileViewView.class);
        waitGone(SettingsAdvancedView.class);

        selectTab(1);
        screen(SettingsVivoKeysViewView.class);
        // The system back key and the back button must both leave settings from tabs other than
        // the profile tab.
        activity.onBackPressed();
        waitForTop(DashboardController.class);
        openSettings();
        selectTab(2);
        screen(SettingsAdvancedView.class);
        click(R.id.b_back);
        waitForTop(DashboardController.class);
    }

    @Test
    public void profilePageLoginRedirectLogsOutOtherLinksOpenTheBrowser() {
        logIn();
        openSettings();
        WebView web = in(SettingsProfileViewView.class, R.id.wv_profile);
        String link = "https://example.org/ada";
        // Returning true means the WebView does not load the link itself; the app instead starts a
        // browser view intent for it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        assertTrue(top() instanceof SettingsController);

        stub.endSessions(user);
        // With the session ended on the server, being sent to the login page with a next parameter
        // must log the app out to the unlock screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                stub.url() + "/accounts/login/?next=/accounts/profile/view/"));
        waitForTop(ReadyToScanController.class);
        waitForChallenge();
    }

    // ---- 8. Edit profile ----

    @Test
    public void editProfileUpdateStoresLocallyAndOnServerWithNewAvatar() throws Exception {
        logIn();
        openProfileEditor();
        assertEquals("Ada Lovelace", ((EditText) in(SettingsProfileEditView.class, R.id.et_name)).getText().toString());
        type(SettingsProfileEditView.class, R.id.et_name, "Ada King");
        type(SettingsProfileEditView.class, R.id.et_email, "ada@king.example.org");
        type(SettingsProfileEditView.class, R.id.et_introduction, "Analyst");
        LinearLayout links = in(SettingsProfileEditView.class, R.id.ll_links);
        ((EditText) links.getChildAt(0)).setText("https://ada.example.org");
        ((EditText) links.getChildAt(1)).setText("https://engine.example.org");
        pickAvatar(0x3366cc);

        tap(in(SettingsProfileEditView.class, R.id.b_update));
        waitGone(SettingsProfileEditView.class);
        screen(SettingsProfileViewView.class);

        JSONObject local = prefs.getUserDetails();
        assertEquals("Ada King", UserDetailsUtils.getName(local));
        assertEquals("ada@king.example.org", UserDetailsUtils.getEmail(local));
        assertEquals("Analyst", UserDetailsUtils.getText(local));
        assertEquals(Arrays.asList("https://ada.example.org", "https://engine.example.org"), UserDetailsUtils.getLinks(local));
        // The avatar file the app keeps after the update must be byte for byte what the server
        // received.
        byte[] avatar = Files.readAllBytes(activity.getFileStreamPath(Pic.getFullFilename(Pic.AVATAR_PREFIX)).toPath());
        // The upload comes after the profile is saved, so the test waits for the image key to show
        // up.
        waitFor("avatar on the server", () -> !stub.user(user).profile.isNull("image"));
        synchronized (stub) {
            JSONObject server = stub.user(user).profile;
            assertEquals("Ada King", server.getString("name"));
            assertEquals("ada@king.example.org", server.getString("email"));
            assertEquals("Analyst", server.getString("text"));
            assertEquals(new JSONArray(Arrays.asList("https://ada.example.org", "https://engine.example.org")).toString(),
                    server.getJSONArray("links").toString());
            assertArrayEquals(avatar, stub.images.get(server.getString("image")));
        }
        // The incoming picture file is gone once it has become the avatar.
        assertFalse(Pic.incomingAvatarExists(activity));

        activity.onBackPressed();
        waitForTop(DashboardController.class);
        assertEquals("Ada King", ((TextView) view(R.id.tv_name)).getText().toString());
    }

    @Test
    public void cancelDropsPickedAvatarAndEdits() throws Exception {
        logIn();
        openProfileEditor();
        type(SettingsProfileEditView.class, R.id.et_name, "Someone Else");
        pickAvatar(0xcc3333);
        tap(in(SettingsProfileEditView.class, R.id.b_cancel));
        waitGone(SettingsProfileEditView.class);
        // Cancel deletes the picked picture and leaves the stored name as it was.
        assertFalse(Pic.incomingAvatarExists(activity));
        assertEquals("Ada Lovelace", UserDetailsUtils.getName(prefs.getUserDetails()));

        // A later Update without a new pick uploads no picture and keeps the name.
        tap(in(SettingsProfileViewView.class, R.id.b_edit_profile));
        assertEquals("Ada Lovelace", ((EditText) in(SettingsProfileEditView.class, R.id.et_name)).getText().toString());
        tap(in(SettingsProfileEditView.class, R.id.b_update));
        waitGone(SettingsProfileEditView.class);
        synchronized (stub) {
            // The account started without an image, and an Update with no new pick must leave both
            // the profile and the image store empty.
            assertTrue(stub.user(user).profile.isNull("image"));
            assertTrue(stub.images.isEmpty());
            assertEquals("Ada Lovelace", stub.user(user).profile.getString("name"));
        }
    }

    @Test
    public void refusedAvatarUploadLeavesNoUploadShownInProgress() throws Exception {
        logIn();
        // The stub refuses the image upload, and the progress swirl must not stay visible
        // afterwards.
        stub.badRequests.add("/set_userimage/");
        openProfileEditor();
        pickAvatar(0x3366cc);
        tap(in(SettingsProfileEditView.class, R.id.b_update));
        waitGone(SettingsProfileEditView.class);
        tap(in(SettingsProfileViewView.class, R.id.b_edit_profile));
        ImageView swirl = in(SettingsProfileEditView.class, R.id.ivAvatarSwirl);
        waitFor("a moment", () -> true);
        // The swirl must be INVISIBLE, not just stopped, when the editor is opened again.
        assertEquals(View.INVISIBLE, swirl.getVisibility());
        assertTrue(stub.user(user).profile.isNull("image"));
    }

    @Test
    public void verifyEmailSavesChangedEmailFirstAndShowsTheAnswer() throws Exception {
        logIn();
        openProfileEditor();
        final TextView state = in(SettingsProfileEditView.class, R.id.tv_verify_email_state);
        // This name is typed but never saved; Verify email saves only a changed email, as the
        // later asserts on the name show.
        type(SettingsProfileEditView.class, R.id.et_name, "Not Yet Saved");

        // An emptied address is saved, then the server can't verify it.
        type(SettingsProfileEditView.class, R.id.et_email, "");
        tap(in(SettingsProfileEditView.class, R.id.b_verify_email));
        waitFor("failure shown", () -> "Couldn't send verification email".equals(state.getText().toString()));

        type(SettingsProfileEditView.class, R.id.et_email, "ada@new.example.org");
        tap(in(SettingsProfileEditView.class, R.id.b_verify_email));
        waitFor("answer shown", () -> "Verification email sent".equals(state.getText().toString()));
        // The Verify button stays disabled after a verification email has been sent.
        assertFalse(in(SettingsProfileEditView.class, R.id.b_verify_email).isEnabled());
        synchronized (stub) {
            // Only the second, valid address produced a verification email; the emptied one was
            // saved but not verified.
            assertEquals(Arrays.asList("ada@new.example.org"), stub.user(user).verificationEmails);
            assertEquals("ada@new.example.org", stub.user(user).profile.getString("email"));
            assertEquals("Ada Lovelace", stub.user(user).profile.getString("name"));
        }
        assertEquals("ada@new.example.org", UserDetailsUtils.getEmail(prefs.getUserDetails()));
        assertEquals("Ada Lovelace", UserDetailsUtils.getName(prefs.getUserDetails()));
    }

    // ---- 9. Implants ----

    /** A second implant of a kind the app has no icon or name for. */
    private void seedOtherImplant() throws Exception {
        synchronized (stub) {
            // Enrolled under the stub's lock, then given a tag the app has no icon or name for.
            stub.enrolChip(user, "e004011800aabbcc");
            stub.user(user).implants.get("e004011800aabbcc").put("tag", "ntag216");
        }
    }

    @Test
    public void implantsListedEditedAndUidCopied() throws Exception {
        logIn();
        seedOtherImplant();
        openSettings();
        selectTab(1);
        waitFor("two implants listed", () -> rowNames().size() == 2);
        // The enrolled chip is listed before the unknown kind, which falls back to a generic name.
        assertEquals(Arrays.asList("MelvoTix Spark", "MelvoTix"), rowNames());
        assertEquals(R.drawable.melvotix_spark_borderless,
                shadowOf(((ImageView) row("MelvoTix Spark").findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_credit_card,
                shadowOf(((ImageView) row("MelvoTix").findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());

        tap(row("MelvoTix Spark"));
        Class<SettingsVivoKeysEditView> ed = SettingsVivoKeysEditView.class;
        assertEquals(CHIP, ((TextView) in(ed, R.id.tv_et_uid)).getText().toString());
        // A new implant starts with no name and no URL, and its scan action is "show my profile".
        assertEquals("", ((EditText) in(ed, R.id.et_name)).getText().toString());
        assertEquals("Show my profile", ((TextView) in(ed, R.id.tv_scan_action)).getText().toString());
        assertEquals("", ((EditText) in(ed, R.id.et_url)).getText().toString());
        // The expected date text is built by formatting the stub's stored "added" date with the
        // app's own short form.
        String added = VivoDates.isoDateStringToShortForm(implant(CHIP).getString("added"));
        assertEquals("This MelvoTix Spark implant was added to your account on " + added + ".",
                ((TextView) in(ed, R.id.tv_added_date)).getText().toString());

        tap(in(ed, R.id.iv_implant_uid_clipboard));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy icon puts the UID in the clipboard's primary clip.
        assertEquals(CHIP, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitForToast("Copied to clipboard");

        type(ed, R.id.et_name, "Left hand");
        tap(in(ed, R.id.tv_scan_action));
        tap(in(ed, R.id.rb_url));
        assertEquals("Open a URL", ((TextView) in(ed, R.id.tv_scan_action)).getText().toString());
        type(ed, R.id.et_url, "ada.example.org/card");
        tap(in(ed, R.id.b_update));
        waitGone(ed);
        waitFor("list shown again", () -> rowNames().size() == 2);
        JSONObject stored = implant(CHIP);
        assertEquals("Left hand", stored.getString("name"));
        assertEquals("url", stored.getString("scan_action"));
        assertEquals("https://ada.example.org/card", stored.getString("url"));
    }

    @Test
    public void refusedImplantListStopsShowingUpdating() {
        logIn();
        stub.badRequests.add("/v1.0/user/implants/");
        openSettings();
        selectTab(1);
        View updating = in(SettingsVivoKeysViewView.class, R.id.pbProgressBar);
        // The progress bar must end up GONE, not hidden for a while, after the list request is
        // refused, and the list must stay empty.
        waitFor("the updating indicator gone", () -> updating.getVisibility() == View.GONE);
        assertTrue(rowNames().isEmpty());
    }

    @Test
    public void badImplantUrlsAreRefused() throws Exception {
        logIn();
        openSettings();
        selectTab(1);
        waitFor("implant listed", () -> rowNames().size() == 1);
        tap(row("MelvoTix Spark"));
        Class<SettingsVivoKeysEditView> ed = SettingsVivoKeysEditView.class;
        tap(in(ed, R.id.rb_url));

        String[][] refused = {
            {"", "Invalid URL: The URL is blank"},
            {"ftp://files.example.org/x", "Invalid URL: Unexpected scheme"},
            {"mailto:ada@example.org", "Couldn't update details"}, // the app allows it, the server doesn't
        };
        for (String[] r : refused) {
            ShadowToast.reset();
            type(ed, R.id.et_url, r[0]);
            tap(in(ed, R.id.b_update));
            waitForToast(r[1]);
            // After each refused URL the editor stays open and the stored implant keeps scan
            // action "profile" with no URL.
            assertEquals(1, views(ed).size());
            JSONObject stored = implant(CHIP);
            assertEquals("profile", stored.getString("scan_action"));
            assertTrue(stored.isNull("url"));
        }

        // Private needs no URL: the same text is sent and accepted.
        tap(in(ed, R.id.rb_private));
        // The refused mailto text is still in the URL field here, and choosing private makes the
        // update succeed anyway.
        tap(in(ed, R.id.b_update));
        waitGone(ed);
        assertEquals("private", implant(CHIP).getString("scan_action"));
    }
}

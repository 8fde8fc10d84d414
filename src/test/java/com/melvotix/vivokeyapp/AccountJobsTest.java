/*
 * Runs the app under Robolectric against an in-process BackendStub to check three flows: adding a
 * second chip to an account (with and without a PIN), the Advanced settings tab (its device, token
 * and custom-app lists, swipe removal and PIN change), and custom apps being created, pushed,
 * updated and deleted, including from a link. Each test logs in either through start or through
 * openTab, which calls start when no activity exists yet and then goes from the dashboard to
 * settings to one tab. Both paths seed a user with one enrolled chip and two devices. The helpers
 * find the visible controller through the settings controller's first child router and poll with
 * waitFor until that controller's view is attached. They read list text from laid-out RecyclerView
 * holders. Stub state is changed inside synchronized (stub) blocks.
 */
package com.melvotix.vivokeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.melvotix.stubs.BackendStub;
import com.melvotix.stubs.CustomAppServerStub;
import com.melvotix.vivokeyapp.controller.AddMelvoTixToAccountController;
import com.melvotix.vivokeyapp.controller.DashboardController;
import com.melvotix.vivokeyapp.controller.PinChangeController;
import com.melvotix.vivokeyapp.controller.PinRequestForNewMelvoTixController;
import com.melvotix.vivokeyapp.controller.ReadyToScanController;
import com.melvotix.vivokeyapp.controller.SettingsAddOrEditAppController;
import com.melvotix.vivokeyapp.controller.SettingsAdvancedController;
import com.melvotix.vivokeyapp.controller.SettingsController;
import com.melvotix.vivokeyapp.controller.SettingsVivoKeysEditController;
import com.melvotix.vivokeyapp.controller.SettingsVivoKeysViewController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10-12: add another MelvoTix, the Advanced tab, custom apps. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppRun {
    /**
     * Enrolled for the user at login. OTHER_CHIP is the chip the add tests try to attach.
     */
    private static final String CHIP = "e0040118009b6024";
    private static final String OTHER_CHIP = "e0040118009b6099";
    /**
     * The seeded user's starting PIN, which the PIN-change test types as the current PIN.
     */
    private static final String PIN = "123456";
    /**
     * Positions of the tabs in the settings TabLayout, as passed to openTab.
     */
    private static final int TAB_VIVOKEYS = 1, TAB_ADVANCED = 2;

    /**
     * The id the stub returned for the seeded user. It stays null until login runs.
     */
    private String user;

    // ---- job 10: add another MelvoTix ----

    @Test
    public void addAnotherMelvoTixOpensItsEditor() {
        // No PIN is required here, so tapping the new chip leads straight to its editor, and the
        // server lists it at once.
        openTab(TAB_VIVOKEYS, SettingsVivoKeysViewController.class);
        click(R.id.fab_another_melvotix);
        waitForChild(AddMelvoTixToAccountController.class);
        tapChip(OTHER_CHIP);
        waitForChild(SettingsVivoKeysEditController.class);
        assertEquals(OTHER_CHIP, text(R.id.tv_et_uid));
        assertTrue(stub.user(user).implants.containsKey(OTHER_CHIP));
    }

    @Test
    public void addAsksForThePinAndAsksAgainWhenItIsWrong() {
        // Makes the stub ask for this PIN before it accepts OTHER_CHIP.
        stub.requirePinForAdd(OTHER_CHIP, "135790");
        openTab(TAB_VIVOKEYS, SettingsVivoKeysViewController.class);
        click(R.id.fab_another_melvotix);
        waitForChild(AddMelvoTixToAccountController.class);
        tapChip(OTHER_CHIP);
        waitForChild(PinRequestForNewMelvoTixController.class);
        assertTrue(texts().contains(string(R.string.pin_add_melvotix_blurb)));
        typePin("111111");
        waitFor("the wrong PIN reported", () -> ShadowToast.showedToast("The supplied PIN was incorrect"));
        // After a wrong PIN, the same PIN screen stays on top and nothing has been added yet.
        waitForChild(PinRequestForNewMelvoTixController.class);
        assertFalse(stub.user(user).implants.containsKey(OTHER_CHIP));
        typePin("135790");
        waitForChild(SettingsVivoKeysEditController.class);
        assertEquals(OTHER_CHIP, text(R.id.tv_et_uid));
        assertTrue(stub.user(user).implants.containsKey(OTHER_CHIP));
    }

    @Test
    public void refusedOrCancelledAddIsReported() {
        openTab(TAB_VIVOKEYS, SettingsVivoKeysViewController.class);
        // The server refuses: the challenge was already handled.
        click(R.id.fab_another_melvotix);
        waitForChild(AddMelvoTixToAccountController.class);
        // Marks every pending add challenge as already handled before the chip is tapped, so the
        // server refuses the add.
        synchronized (stub) {
            for (BackendStub.Challenge c : stub.challenges.values()) if ("add".equals(c.kind)) c.cancelled = true;
        }
        tapChip(OTHER_CHIP);
        waitFor("the refusal", () -> ShadowToast.showedToast("Unable to add MelvoTix"));
        waitForChild(SettingsVivoKeysViewController.class);
        assertFalse(stub.user(user).implants.containsKey(OTHER_CHIP));
        // The PIN is asked and the user cancels it.
        ShadowToast.reset();
        stub.requirePinForAdd(OTHER_CHIP, "135790");
        // The add button is clicked only after it is visible again on the list.
        waitFor("the add button back", () -> view(R.id.fab_another_melvotix).isShown());
        click(R.id.fab_another_melvotix);
        waitForChild(AddMelvoTixToAccountController.class);
        tapChip(OTHER_CHIP);
        // The back button on the PIN screen cancels the add.
        waitForChild(PinRequestForNewMelvoTixController.class).getView().findViewById(R.id.b_back).performClick();
        waitFor("the failed add", () -> ShadowToast.showedToast("Unable to add MelvoTix"));
        waitForChild(SettingsVivoKeysViewController.class);
        assertFalse(stub.user(user).implants.containsKey(OTHER_CHIP));

        // A chip that refuses the challenge is reported once, and nothing is sent for it.
        ShadowToast.reset();
        waitFor("the add button back", () -> view(R.id.fab_another_melvotix).isShown());
        click(R.id.fab_another_melvotix);
        waitForChild(AddMelvoTixToAccountController.class);
        // A chip whose transceive returns null gives no answer to the challenge.
        VivoNfc.simulatedChip = new ChipSimulator(VivoNfc.hexStringToBytes(OTHER_CHIP)) {
            @Override
            public byte[] transceive(byte[] inData) {
                return null;
            }
        };
        devMenu(4);
        waitFor("the refusal", () -> ShadowToast.showedToast("Unable to add MelvoTix"));
        holdsFor("the list", 1000, () -> childTop() instanceof SettingsVivoKeysViewController);
    }


    // ---- job 11: the Advanced tab ----

    @Test
    public void advancedTabListsAndSwipesRemove() throws Exception {
        // start runs before the seeding because the user must exist first. openTab then skips its
        // own login, since activity is already set.
        start();
        String token = stub.addOAuthConsent(user, "Acme Partner", png());
        synchronized (stub) {
            // A fixed date, so the token row reads "Issued Jun 7, 2022".
            stub.user(user).consents.get(token).put("date_added", "2022-06-07T10:00:00Z");
        }
        seedCustomApp("Weather Station");
        SettingsAdvancedController advanced = openTab(TAB_ADVANCED, SettingsAdvancedController.class);
        // A count of 2 means one app, because each app row gives its name and its created date.
        waitFor("the lists", () -> rows(R.id.rv_custom_applications).size() == 2);
        assertEquals("Your profile was created on May 1, 2019.", text(R.id.tv_your_profile_info));
        List<String> devices = rows(R.id.rv_mobile_devices);
        // This phone comes first, unnamed. Its last-seen text is not set by login, so only its
        // prefix is checked. old-tablet's three texts fill positions 3 to 5.
        assertEquals(Arrays.asList("* Unnamed device", "Added May 1, 2019"), devices.subList(0, 2));
        assertTrue(devices.get(2).startsWith("Last seen "));
        assertEquals(Arrays.asList("Old tablet", "Added Feb 3, 2020", "Last seen Feb 4, 2020"), devices.subList(3, 6));
        assertEquals(Arrays.asList("Acme Partner", "Issued Jun 7, 2022"), rows(R.id.rv_oauth_tokens));
        // The logo loads after the row appears, so it is polled for.
        waitFor("the token's logo", () -> {
            ImageView logo = rowView(R.id.rv_oauth_tokens, 0).findViewById(R.id.iv_image);
            return logo.getVisibility() == View.VISIBLE && logo.getDrawable() != null;
        });
        assertEquals(Arrays.asList("Weather Station", "Created Mar 4, 2021"), rows(R.id.rv_custom_applications));

        // Adapter position 1 is old-tablet. This phone at 0 stays, so the session stays too.
        swipe(R.id.rv_mobile_devices, 1);
        swipe(R.id.rv_oauth_tokens, 0);
        swipe(R.id.rv_custom_applications, 0);
        waitFor("the removals on the server", () -> {
            synchronized (stub) {
                BackendStub.User u = stub.user(user);
                return u.devices.size() == 1 && u.consents.isEmpty() && u.customApps.isEmpty();
            }
        });
        assertTrue(stub.user(user).devices.containsKey(prefs.getAppId()));
        assertEquals("* Unnamed device", rows(R.id.rv_mobile_devices).get(0));
        assertEquals(3, rows(R.id.rv_mobile_devices).size());
        assertTrue(rows(R.id.rv_oauth_tokens).isEmpty());
        assertTrue(rows(R.id.rv_custom_applications).isEmpty());
        assertFalse(stub.user(user).consents.containsKey(token));
        // The swipes leave the same Advanced controller on top; no other screen opens.
        assertTrue(advanced == childTop());
    }

    /**
     * Native graphics mode decodes bitmaps for real, so these bytes, which are not an image, fail
     * to decode rather than giving a placeholder.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tokenWhoseLogoIsNoPictureCanStillBeRemoved() throws Exception {
        start();
        String token = stub.addOAuthConsent(user, "Acme Partner", "no picture".getBytes());
        openTab(TAB_ADVANCED, SettingsAdvancedController.class);
        // Size 2 is the one token's name and issued date.
        waitFor("the token", () -> rows(R.id.rv_oauth_tokens).size() == 2);
        swipe(R.id.rv_oauth_tokens, 0);
        waitFor("the removal on the server", () -> stub.user(user).consents.isEmpty());
        assertFalse(stub.user(user).consents.containsKey(token));
    }

    @Test
    public void removingThisPhoneLogsOut() {
        openTab(TAB_ADVANCED, SettingsAdvancedController.class);
        // 6 texts = 2 devices × name, added date and last-seen date.
        waitFor("the devices", () -> rows(R.id.rv_mobile_devices).size() == 6);
        // Position 0 is this phone's own device. Removing it ends the session and leaves
        // ReadyToScanController on top.
        swipe(R.id.rv_mobile_devices, 0);
        waitForTop(ReadyToScanController.class);
        assertFalse(stub.user(user).devices.containsKey(prefs.getOrCreateAppId()));
        assertFalse(stub.hasSession(user));
    }

    @Test
    public void customAppRowOpensItsEditorAndTheHeaderANewOne() throws Exception {
        start();
        seedCustomApp("Weather Station");
        openTab(TAB_ADVANCED, SettingsAdvancedController.class);
        waitFor("the apps", () -> rows(R.id.rv_custom_applications).size() == 2);
        rowView(R.id.rv_custom_applications, 0).performClick();
        SettingsAddOrEditAppController editor = waitForChild(SettingsAddOrEditAppController.class);
        assertEquals("Weather Station", text(R.id.et_name));
        // client-123 is the client_id that seedCustomApp stores.
        assertEquals("client-123", text(R.id.tv_application_id));
        editor.getView().findViewById(R.id.b_back).performClick();
        waitForChild(SettingsAdvancedController.class);
        click(R.id.ll_custom_applications_header);
        waitForChild(SettingsAddOrEditAppController.class);
        // A new editor opens empty, with create disabled until its fields are filled.
        assertEquals("", text(R.id.et_name));
        assertFalse(view(R.id.b_create).isEnabled());
    }

    @Test
    public void changePinAsksAgainOnMismatchAndShowsTheServersAnswer() {
        openTab(TAB_ADVANCED, SettingsAdvancedController.class);
        click(R.id.b_change_pin);
        waitForChild(PinChangeController.class);
        // The screen asks in turn for the current PIN, the new PIN and the confirmation, one
        // typePin call each.
        typePin(PIN);
        assertTrue(texts().contains(string(R.string.enter_new_pin_blurb)));
        typePin("654321");
        assertTrue(texts().contains(string(R.string.confirm_new_pin_blurb)));
        typePin("654320");
        waitFor("the mismatch", () -> ShadowToast.showedToast("PINs do not match."));
        // After a mismatch it goes back to asking for the new PIN, not the current one, so only
        // two more entries follow.
        assertTrue(texts().contains(string(R.string.enter_new_pin_blurb)));
        typePin("654321");
        typePin("654321");
        waitFor("the server's answer", () -> ShadowToast.showedToast("PIN changed"));
        waitForChild(SettingsAdvancedController.class);
        assertEquals("654321", stub.user(user).pin);

        click(R.id.b_change_pin);
        waitForChild(PinChangeController.class);
        // 999999 is not the current PIN while the new PIN and its confirmation match, so only the
        // server refuses, and the PIN stays 654321.
        typePin("999999");
        typePin("111111");
        typePin("111111");
        waitFor("the refusal", () -> ShadowToast.showedToast("The current PIN is wrong"));
        waitForChild(SettingsAdvancedController.class);
        assertEquals("654321", stub.user(user).pin);
    }

    // ---- job 12: custom apps ----

    @Test
    public void customAppIsCreatedPushedUpdatedAndDeleted() throws Exception {
        // A local HTTPS server. Its url becomes the redirect URL, so the app pushes the new client
        // id and secret to it.
        CustomAppServerStub appServer = new CustomAppServerStub("target/stub-tls.p12", "changeit");
        appServer.start();
        try {
            openTab(TAB_ADVANCED, SettingsAdvancedController.class);
            click(R.id.ll_custom_applications_header);
            waitForChild(SettingsAddOrEditAppController.class);
            type(R.id.et_name, "Weather Station");
            type(R.id.et_description, "Rain and sun");
            type(R.id.et_redirect_url, appServer.url());
            click(R.id.b_create);
            // tv_application_id appears only once the editor shows an app that has been created.
            waitFor("the created app", () -> activity.controllerContainer.findViewById(R.id.tv_application_id) != null);
            JSONObject app;
            synchronized (stub) {
                // The stub holds exactly one app at this point, so the first value is that app.
                app = stub.user(user).customApps.values().iterator().next();
            }
            assertEquals("Weather Station", app.getString("name"));
            assertEquals(app.getString("client_id"), text(R.id.tv_application_id));
            assertEquals(app.getString("client_secret"), text(R.id.tv_application_secret));
            // setupCount counts the pushes the app server received; 1 means the secret was sent
            // exactly once.
            waitFor("the secret on the app's server", () -> appServer.setupCount == 1);
            assertEquals(app.getString("client_id"), appServer.clientId);
            assertEquals(app.getString("client_secret"), appServer.clientSecret);
            waitFor("the push reported", () -> ShadowToast.showedToast("Weather Station secret pushed!"));

            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            click(R.id.iv_application_id_clipboard);
            // Each copy icon replaces the primary clip, so item 0 holds the value copied by the
            // latest click.
            assertEquals(app.getString("client_id"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            click(R.id.iv_application_secret_clipboard);
            assertEquals(app.getString("client_secret"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            type(R.id.et_description, "Wind too");
            click(R.id.b_update);
            waitFor("the update on the server", () -> {
                synchronized (stub) {
                    return "Wind too".equals(stub.user(user).customApps.values().iterator().next().optString("description"));
                }
            });
            // A successful update closes the editor and goes back to the Advanced tab.
            waitForChild(SettingsAdvancedController.class);

            waitFor("the app in the list", () -> rows(R.id.rv_custom_applications).size() == 2);
            rowView(R.id.rv_custom_applications, 0).performClick();
            waitForChild(SettingsAddOrEditAppController.class);
            assertEquals("Wind too", text(R.id.et_description));
            click(R.id.b_delete);
            waitFor("the deletion", () -> ShadowToast.showedToast("Deleted."));
            waitForChild(SettingsAdvancedController.class);
            assertTrue(stub.user(user).customApps.isEmpty());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            appServer.stop();
        }
    }

    @Test
    public void createRefusesARedirectUrlThatIsNotHttps() {
        openTab(TAB_ADVANCED, SettingsAdvancedController.class);
        click(R.id.ll_custom_applications_header);
        waitForChild(SettingsAddOrEditAppController.class);
        type(R.id.et_name, "Weather Station");
        type(R.id.et_redirect_url, "http://weather.example.org");
        click(R.id.b_create);
        // Checked straight after the click with no wait, so the refusal is shown before any
        // request is made.
        assertEquals(string(R.string.https_redirect_error), ShadowToast.getTextOfLatestToast());
        waitForChild(SettingsAddOrEditAppController.class);
        assertTrue(view(R.id.b_create).isShown());
        assertTrue(stub.user(user).customApps.isEmpty());
    }

    @Test
    public void appLinkOpensSettingsOnANewAppFilledFromIt() {
        start();
        // Delivers the link to the running activity as a new intent. Its n, d and r parameters
        // fill the name, description and redirect URL, percent-decoded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("vivokey://oauth/app?n=Weather%20Now&d=Rain%20today&r=https%3A%2F%2Fweather.example.org%2Fcb")));
        waitForTop(SettingsController.class);
        waitForChild(SettingsAddOrEditAppController.class);
        assertEquals("Weather Now", text(R.id.et_name));
        assertEquals("Rain today", text(R.id.et_description));
        assertEquals("https://weather.example.org/cb", text(R.id.et_redirect_url));
        assertTrue(view(R.id.b_create).isEnabled());
        // The link only fills the form; no app exists until b_create is pressed.
        assertTrue(stub.user(user).customApps.isEmpty());

        click(R.id.b_back);
        // A link that uses name instead of n is reported as invalid.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vivokey://oauth/app?name=Weather")));
        waitFor("the bad link reported", () -> texts().contains("Invalid link"));
    }

    // ---- helpers ----

    @Override
    protected MainActivity start() {
        // Turns JSON errors from the seeding into assertion failures, so tests and openTab need
        // not declare them.
        try {
            return login();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private MainActivity login() throws org.json.JSONException {
        user = stub.addUser("Ada Lovelace", "ada@example.org", PIN);
        stub.enrolChip(user, CHIP);
        // getOrCreateAppId makes sure this phone's id exists before the app starts, so the server
        // already knows it as a device.
        stub.associateApp(user, prefs.getOrCreateAppId());
        stub.associateApp(user, "old-tablet");
        synchronized (stub) {
            BackendStub.User u = stub.user(user);
            // Fixed dates, so the Advanced tab shows stable text, such as "Added Feb 3, 2020" for
            // old-tablet.
            u.profile.put("date_joined", "2019-05-01T10:00:00Z");
            u.devices.get(prefs.getAppId()).put("date_added", "2019-05-01T10:00:00Z");
            u.devices.get("old-tablet").put("name", "Old tablet").put("date_added", "2020-02-03T10:00:00Z")
                    .put("date_last_seen", "2020-02-04T10:00:00Z");
        }
        // The activity starts only after all the seeding, so its first requests see this data.
        super.start();
        waitForChallenge();
        tapChip(CHIP);
        waitForTop(DashboardController.class);
        return activity;
    }

    /** Logs in, taps the name on the dashboard and then the settings tab, as a user does. */
    private <T extends Controller> T openTab(int tab, Class<T> type) {
        // Tests that seed data call start themselves; the rest are logged in here.
        if (activity == null) start();
        click(R.id.tv_name);
        waitForTop(SettingsController.class);
        // The TabLayout's first child is its tab strip, whose children are the tabs indexed by
        // TAB_VIVOKEYS and TAB_ADVANCED.
        TabLayout tabs = views(TabLayout.class).get(0);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab).performClick();
        return waitForChild(type);
    }

    private Router childRouter() {
        // Settings shows its tabs in its first child router.
        return top().getChildRouters().get(0);
    }

    private Controller childTop() {
        Router router = childRouter();
        // The last entry in the backstack is the child that is shown.
        return router.getBackstack().get(router.getBackstackSize() - 1).controller();
    }

    private <T extends Controller> T waitForChild(final Class<T> type) {
        // The view must be attached to the window, not just created, before a test clicks in it.
        // The condition is checked again on each poll.
        waitFor(type.getSimpleName() + " on top in settings",
                () -> top() instanceof SettingsController && type.isInstance(childTop()) && childTop().getView() != null
                        && childTop().getView().isAttachedToWindow());
        return type.cast(childTop());
    }


    /** A custom app of the user's, as the server holds it; returns its uid. */
    private String seedCustomApp(String name) throws Exception {
        // Fixed uid, client id and date give the row text and the editor values that the tests
        // assert.
        JSONObject app = new JSONObject().put("uid", "app1").put("name", name).put("description", "Rain and sun")
                .put("challenge_message", "").put("redirect_url", "https://weather.example.org").put("callback_url", "")
                .put("client_id", "client-123").put("client_secret", "secret-456").put("date_created", "2021-03-04T08:00:00Z");
        synchronized (stub) {
            stub.user(user).customApps.put("app1", app);
        }
        return "app1";
    }

    private static byte[] png() throws Exception {
        // An 8x8 image with one diagonal line, encoded as real PNG bytes for a token logo.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 8; i++) image.setRGB(i, i, 0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private RecyclerView list(int id) {
        return view(id);
    }

    private View rowView(int listId, int position) {
        RecyclerView.ViewHolder holder = list(listId).findViewHolderForAdapterPosition(position);
        // A null holder means the row is not laid out; the message names the position.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The shown texts of a list's rows, in order. */
    private List<String> rows(int listId) {
        RecyclerView list = list(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Rows that are not laid out are skipped, so they add no text.
            if (holder == null) continue;
            for (int id : new int[]{R.id.tv_name, R.id.tv_added_date, R.id.tv_last_seen_date}) {
                TextView t = holder.itemView.findViewById(id);
                // Only shown, non-empty texts count, so a row adds one to three strings; for
                // example, a device row with a last-seen date adds three.
                if (t.isShown() && t.getText().length() > 0) texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    /** Ends a swipe to the right on a row: ItemTouchHelper hands the row to its callback. */
    private void swipe(int listId, int position) {
        RecyclerView list = list(listId);
        // Gets the list's ItemTouchHelper and its callback by reflection, through these field
        // names, then calls onSwiped directly with no drag gesture.
        ItemTouchHelper helper = ReflectionHelpers.getField(list, "itemTouchHelper");
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.RIGHT);
        // Runs the posted work, so the removal has started before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Indexed by digit value, so DIGITS[3] is the key for '3'.
     */
    private static final int[] DIGITS = {R.id.tv_digit0, R.id.tv_digit1, R.id.tv_digit2, R.id.tv_digit3,
            R.id.tv_digit4, R.id.tv_digit5, R.id.tv_digit6, R.id.tv_digit7, R.id.tv_digit8, R.id.tv_digit9};

    private void typePin(String pin) {
        // Each char must be 0-9: c - '0' turns '7' into 7, and any other character gives an index
        // outside the array, which throws.
        for (char c : pin.toCharArray()) click(DIGITS[c - '0']);
    }

    private void type(int id, String text) {
        EditText field = view(id);
        // setText fires the field's text watchers, and idling then runs whatever they posted.
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String string(int id) {
        // Reads from the app's resources, so the assertions follow the text the app actually
        // shows.
        return RuntimeEnvironment.getApplication().getString(id);
    }

}

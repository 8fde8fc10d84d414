package com.melvotix.vivokeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.widget.Toast;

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
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10-12: add another MelvoTix, the Advanced tab, custom apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountJobsTest.ShadowTextToast.class)
public class AccountJobsTest extends AppRun {
    private static final String CHIP = "e0040118009b6024";
    private static final String OTHER_CHIP = "e0040118009b6099";
    private static final String PIN = "123456";
    private static final int TAB_VIVOKEYS = 1, TAB_ADVANCED = 2;

    private String user;

    // ---- job 10: add another MelvoTix ----

    @Test
    public void addAnotherMelvoTixOpensItsEditor() {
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
        stub.requirePinForAdd(OTHER_CHIP, "135790");
        openTab(TAB_VIVOKEYS, SettingsVivoKeysViewController.class);
        click(R.id.fab_another_melvotix);
        waitForChild(AddMelvoTixToAccountController.class);
        tapChip(OTHER_CHIP);
        waitForChild(PinRequestForNewMelvoTixController.class);
        assertTrue(texts().contains(string(R.string.pin_add_melvotix_blurb)));
        typePin("111111");
        waitFor("the wrong PIN reported", () -> ShadowToast.showedToast("The supplied PIN was incorrect"));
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
        waitFor("the add button back", () -> view(R.id.fab_another_melvotix).isShown());
        click(R.id.fab_another_melvotix);
        waitForChild(AddMelvoTixToAccountController.class);
        tapChip(OTHER_CHIP);
        waitForChild(PinRequestForNewMelvoTixController.class).getView().findViewById(R.id.b_back).performClick();
        waitFor("the failed add", () -> ShadowToast.showedToast("Unable to add MelvoTix"));
        waitForChild(SettingsVivoKeysViewController.class);
        assertFalse(stub.user(user).implants.containsKey(OTHER_CHIP));
    }

    // ---- helpers ----

    @Override
    protected MainActivity start() {
        user = stub.addUser("Ada Lovelace", "ada@example.org", PIN);
        stub.enrolChip(user, CHIP);
        stub.associateApp(user, prefs.getOrCreateAppId());
        super.start();
        waitForChallenge();
        tapChip(CHIP);
        waitForTop(DashboardController.class);
        return activity;
    }

    /** Logs in, taps the name on the dashboard and then the settings tab, as a user does. */
    private <T extends Controller> T openTab(int tab, Class<T> type) {
        start();
        click(R.id.tv_name);
        waitForTop(SettingsController.class);
        TabLayout tabs = views(TabLayout.class).get(0);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab).performClick();
        return waitForChild(type);
    }

    private Router childRouter() {
        return top().getChildRouters().get(0);
    }

    private Controller childTop() {
        Router router = childRouter();
        return router.getBackstack().get(router.getBackstackSize() - 1).controller();
    }

    private <T extends Controller> T waitForChild(final Class<T> type) {
        waitFor(type.getSimpleName() + " on top in settings",
                () -> top() instanceof SettingsController && type.isInstance(childTop()) && childTop().getView() != null
                        && childTop().getView().isAttachedToWindow());
        return type.cast(childTop());
    }

    private static final int[] DIGITS = {R.id.tv_digit0, R.id.tv_digit1, R.id.tv_digit2, R.id.tv_digit3,
            R.id.tv_digit4, R.id.tv_digit5, R.id.tv_digit6, R.id.tv_digit7, R.id.tv_digit8, R.id.tv_digit9};

    private void typePin(String pin) {
        for (char c : pin.toCharArray()) click(DIGITS[c - '0']);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Toast.makeText as Android gives it to apps (targets up to 29): with its message view, which
     * Toaster restyles. Robolectric's own makeText leaves the view null.
     */
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            toast.setView(message);
            return toast;
        }
    }
}

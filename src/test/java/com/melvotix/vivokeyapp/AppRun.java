package com.melvotix.vivokeyapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.google.firebase.FirebaseApp;
import com.melvotix.vivokeyapp.controller.DashboardController;
import com.google.firebase.provider.FirebaseInitProvider;
import com.melvotix.stubs.BackendStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowViewAnimator;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shared set-up for the job tests: the stand-in backend on a free port, the app's settings
 * pointed at it, MainActivity started as Android would, and waits that run the main looper.
 */
@Config(shadows = AppRun.ShadowRealViewAnimator.class)
public abstract class AppRun {
    protected BackendStub stub;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected VivoPrefs prefs;

    @Before
    public void startStub() throws Exception {
        // Singletons from an earlier test in this sandbox would hold its context.
        ReflectionHelpers.setStaticField(VivoPrefs.class, "instance", null);
        VivoNfc.simulatedChip = new ChipSimulator();
        ReflectionHelpers.<Map<?, ?>>getStaticField(Pic.class, "scaledPics").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(Pic.class, "bitmapLoadResponders").clear();
        // Android starts the manifest's providers with the process, Robolectric only on demand.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melvotix.vivokeyapp.firebaseinitprovider");
        stub = new BackendStub();
        stub.start();
        prefs = VivoPrefs.get(RuntimeEnvironment.getApplication());
        prefs.setServer(stub.url());
        prefs.setTrustAllCerts(true);
        prefs.setDebugMenuEnabled(true);
    }

    @After
    public void stopApp() {
        if (controller != null) controller.pause().stop().destroy();
        stub.stop();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app and taps the chip once the login challenge has come. */
    protected void startAndTap(String chip) {
        start();
        waitForChallenge();
        tapChip(chip);
    }

    /** Starts the app and logs in with a tap of the chip, whose user the test has seeded. */
    protected void startAndLogIn(String chip) {
        startAndTap(chip);
        waitForTop(DashboardController.class);
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 15 s. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        try {
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("Timed out waiting for " + what);
    }

    /** Runs the main looper (and its clock) for the given time, failing once the condition fails. */
    protected void holdsFor(final String what, long millis, final Callable<Boolean> condition) {
        final long end = System.nanoTime() + millis * 1_000_000L;
        waitFor(what + " for " + millis + " ms", () -> {
            assertTrue(what, condition.call());
            return System.nanoTime() > end;
        });
    }

    protected Router router() {
        return ReflectionHelpers.getField(activity, "router");
    }

    protected Controller top() {
        Router router = router();
        return router.getBackstack().get(router.getBackstackSize() - 1).controller();
    }

    protected <T extends Controller> T waitForTop(final Class<T> type) {
        waitFor(type.getSimpleName() + " on top", () -> type.isInstance(top()) && top().getView() != null);
        return type.cast(top());
    }

    /** All views of a type under the controller container. */
    protected <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.controllerContainer, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** The texts of the visible TextViews (buttons and fields too), in screen order. */
    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) texts.add(view.getText().toString());
        }
        return texts;
    }

    protected <T extends View> T view(int id) {
        T view = activity.controllerContainer.findViewById(id);
        assertNotNull("view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), view);
        return view;
    }

    protected void click(int id) {
        View view = view(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the debug menu from the open screen's hidden button and picks the item. */
    protected void devMenu(int itemId) {
        click(R.id.b_secret_dev_menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("debug menu", popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap of the given chip, handed on through the debug menu as a simulated tap. */
    protected void tapChip(String uidHex) {
        VivoNfc.simulatedChip = new ChipSimulator(VivoNfc.hexStringToBytes(uidHex));
        devMenu(4);
    }

    /** Waits until the login machine shows the prompt for a challenge it got from the stand-in. */
    protected void waitForChallenge() {
        waitFor("a login challenge", () -> {
            View image = activity.controllerContainer.findViewById(R.id.iv_image);
            return image != null && image.getAlpha() == 1f && openLoginChallenge() != null;
        });
    }

    protected BackendStub.Challenge openLoginChallenge() {
        synchronized (stub) {
            for (BackendStub.Challenge c : stub.challenges.values()) {
                if ("login".equals(c.kind) && !c.used) return c;
            }
        }
        return null;
    }

    /**
     * ViewAnimator as Android runs it. Robolectric's shadow keeps the shown child apart from the
     * real one, so a TextSwitcher (EnterPinView's blurb) writes each text into the shown view and
     * then shows the other, empty one.
     */
    @Implements(ViewAnimator.class)
    public static class ShadowRealViewAnimator extends ShadowViewAnimator {
        @RealObject private ViewAnimator real;

        @Implementation
        protected void setDisplayedChild(int whichChild) {
            reflector(ViewAnimatorReflector.class, real).setDisplayedChild(whichChild);
        }

        @Implementation
        protected int getDisplayedChild() {
            return reflector(ViewAnimatorReflector.class, real).getDisplayedChild();
        }

        @Implementation
        protected View getCurrentView() {
            return reflector(ViewAnimatorReflector.class, real).getCurrentView();
        }

        @Implementation
        protected void showNext() {
            reflector(ViewAnimatorReflector.class, real).showNext();
        }

        @Implementation
        protected void showPrevious() {
            reflector(ViewAnimatorReflector.class, real).showPrevious();
        }
    }

    @ForType(ViewAnimator.class)
    interface ViewAnimatorReflector {
        @Direct void setDisplayedChild(int whichChild);
        @Direct int getDisplayedChild();
        @Direct View getCurrentView();
        @Direct void showNext();
        @Direct void showPrevious();
    }
}

/*
 * Hosts the settings screen. Its view holds a tab bar and an inner container, and a child router
 * in that container shows one tab controller at a time on top of a RootController. Each tab
 * selection pops the child router back to the root and pushes a newly built controller, so the
 * backstack holds the root, one tab, and any screens that tab pushes. Back closes the whole
 * settings screen when only a tab or the root is showing, and otherwise goes to the child router.
 * A custom app passed in beforehand makes the advanced tab open first and is handed to that tab
 * once.
 */
package com.melvotix.vivokeyapp.controller;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.CustomApp;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.SettingsView;
import com.melvotix.vivokeyapp.view.SettingsView.SettingsViewDelegate;

/**
 * The settings screen, with tabs for the user's profile, VivoKeys and advanced settings.
 */
public class SettingsController extends Controller implements VivoController, SettingsViewDelegate {
    private static final String TAG = "SettingsController";
    private SettingsView view;
    private Router childRouter;
    private AppEventsDelegate appEventsDelegate;
    private SettingsProfileViewController profileViewController;
    private SettingsVivoKeysViewController vivoKeysViewController;
    private SettingsAdvancedController advancedController;

    // If this is set, the user has just added a new app and needs to present additional details.
    private CustomApp newCustomApp = null;


    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        view = (SettingsView) inflater.inflate(R.layout.settings, container, false);
        // RETAIN_DETACH keeps this view, and with it the child router's container, when the
        // controller is detached.
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);

        childRouter = getChildRouter(view.getInnerView());
        // The root stays at the bottom, so popToRoot in the tab methods always has somewhere to
        // return to.
        childRouter.setRoot(RouterTransaction.with(new RootController()));
        // The delegate is set before selectTab, so any tab callback that selectTab makes reaches
        // onTabSelected.
        view.setDelegate(this);
        if (newCustomApp != null) {
            // A pending new app opens the advanced tab.
            view.selectTab(SettingsView.TAB_ADVANCED);
        } else {
            view.selectTab(SettingsView.TAB_PROFILE);
        }

        return view;
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
    }

    @Override
    public void onTabSelected(int tabIndex) {
        switch (tabIndex) {
            case SettingsView.TAB_PROFILE:
                showProfileTab();
                break;
            case SettingsView.TAB_VIVOKEYS:
                showVivoKeysTab();
                break;
            case SettingsView.TAB_ADVANCED:
                showAdvancedTab();
                break;
            default:
                Log.e(TAG, "Unknown tab");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public boolean handleBack() {
        // When the top child is the root or a tab, back pops this controller from the parent
        // router. A screen pushed on the child router by a tab, such as the add-or-edit app
        // screen, is instead popped by childRouter.handleBack.
        if (isShowingControllers(RootController.class, SettingsProfileViewController.class, SettingsVivoKeysViewController.class, SettingsAdvancedController.class)) {
            getRouter().popCurrentController();
            return true;
        }
        return childRouter.handleBack();
    }

    private boolean isShowingControllers(Class... classes) {
        // An empty backstack returns false. Classes are compared exactly, so a subclass of a
        // listed controller does not count as a match.
        if (childRouter.getBackstackSize() > 0) {
            Class<?> controllerClass = childRouter.getBackstack().get(childRouter.getBackstackSize() - 1).controller().getClass();
            for (Class cls : classes) {
                if (controllerClass == cls) {
                    return true;
                }
            }
        }
        return false;
    }

    public SettingsController withAppEventsDelegate(AppEventsDelegate appEventsDelegate) {
        this.appEventsDelegate = appEventsDelegate;
        return this;
    }

    public SettingsController withNewCustomApp(CustomApp newCustomApp) {
        this.newCustomApp = newCustomApp;
        return this;
    }

    public void showEditProfile() {
        showProfileTab();
        // showProfileTab has just built and pushed a new profile controller, so the call goes to
        // that fresh instance.
        profileViewController.showEditProfile();
    }

    private void showProfileTab() {
        // A new controller is built on every selection, so returning to a tab reloads its content
        // rather than restoring the earlier instance.
        profileViewController = (new SettingsProfileViewController()).withAppEventsDelegate(appEventsDelegate);
        childRouter.popToRoot();
        childRouter.pushController(RouterTransaction.with(profileViewController)
                .pushChangeHandler(new HorizontalChangeHandler())
                .popChangeHandler(new HorizontalChangeHandler()));
    }

    private void showVivoKeysTab() {
        vivoKeysViewController = (new SettingsVivoKeysViewController()).withAppEventsDelegate(appEventsDelegate);
        childRouter.popToRoot();
        childRouter.pushController(RouterTransaction.with(vivoKeysViewController)
                .pushChangeHandler(new HorizontalChangeHandler())
                .popChangeHandler(new HorizontalChangeHandler()));
    }

    private void showAdvancedTab() {
        advancedController = (new SettingsAdvancedController()).withAppEventsDelegate(appEventsDelegate).withNewCustomApp(newCustomApp);
        // Cleared right away so only the first advanced tab built after withNewCustomApp receives
        // the app; later visits open the tab normally.
        newCustomApp = null;
        childRouter.popToRoot();
        childRouter.pushController(RouterTransaction.with(advancedController)
                .pushChangeHandler(new HorizontalChangeHandler())
                .popChangeHandler(new HorizontalChangeHandler()));
    }
}

/*
 * Shows the user's server-side profile page in a web view, signed in with the backend session's
 * cookies, and opens the profile editor on request. onCreateView builds the page URL from the
 * backend server address and loads it through visitUrlAsUser. withAppEventsDelegate must be called
 * first, since onCreateView uses the delegate without a null check. When the page asks for a
 * login, the app's login thread is forced to log out.
 */
package com.melvotix.vivokeyapp.controller;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.SettingsProfileViewView;

import java.net.HttpCookie;
import java.util.List;

public class SettingsProfileViewController extends Controller implements VivoController, SettingsProfileViewView.SettingsProfileViewEventsDelegate {

    private static final String TAG = "ProfileViewC";
    private SettingsProfileViewView view;
    private AppEventsDelegate appEventsDelegate;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        view = (SettingsProfileViewView) inflater.inflate(R.layout.settings_profile_view, container, false);
        view.setDelegate(this);

        // The fixed path is appended directly to whatever getServer returns, with no separator
        // added or removed.
        String profileViewUrl = appEventsDelegate.getBackendWorker().getServer() + "/accounts/profile/view/";
        visitUrlAsUser(profileViewUrl);

        return view;
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
    }

    private void visitUrlAsUser(String url) {
        List<HttpCookie> cookies = appEventsDelegate.getBackendWorker().getCookies();
        // Null cookies mean there is no session, and the page is then not loaded at all.
        if (cookies == null) {
            Log.e(TAG, "Not logged in; can't visit URL as user for URL " + url);
            return;
        }

        Log.d(TAG, "Visit URL " + url);
        Log.d(TAG, "Using " + cookies.size() + " cookies");
        view.visitUrl(url, cookies);
    }

    public SettingsProfileViewController withAppEventsDelegate(AppEventsDelegate delegate) {
        this.appEventsDelegate = delegate;
        return this;
    }

    @Override
    public void onEditProfileClicked() {
        showEditProfile();
    }

    public void showEditProfile() {
        SettingsProfileEditController controller = new SettingsProfileEditController().withAppEventsDelegate(appEventsDelegate);
        // Vertical transitions both ways; the editor shares this screen's delegate, so its uploads
        // go through the same backend worker.
        getRouter().pushController(
                RouterTransaction.with(controller)
                        .pushChangeHandler(new VerticalChangeHandler())
                        .popChangeHandler(new VerticalChangeHandler())
        );
    }

    @Override
    public void onServerRequestedLogin() {
        if (appEventsDelegate == null) return;
        appEventsDelegate.getLoginThread().forceLogOut();
    }
}

/*
 * Shows the admin form for composing a news notification and acts on its submission. The view
 * calls action with the text, a link choice and a local-only flag. A local-only request shows the
 * notification on this device as a preview; otherwise the backend sends it. Backend results are
 * handled on the UI thread: success shows a toast and closes the screen, while failure shows the
 * code and leaves the form open for another try.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.FcmMessageListenerService;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.Toaster;
import com.melvotix.vivokeyapp.view.AdminSendNewsView;

public class AdminSendNewsController extends Controller implements VivoController, AdminSendNewsView.Delegate  {

    AppEventsDelegate app = null;
    AdminSendNewsView view;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The layout root must be an AdminSendNewsView, since it is cast and then given this
        // controller as its delegate.
        view = (AdminSendNewsView) inflater.inflate(R.layout.admin_send_news, container, false);
        view.setDelegate(this);
        return view;
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_INHERIT;
    }

    public AdminSendNewsController withAppEventsDelegate(AppEventsDelegate appEventsDelegate) {
        this.app = appEventsDelegate;
        return this;
    }

    @Override
    public void action(String bodyText, int link, String linkUrl, boolean localOnly) {
        // No link drops any entered URL and the store link replaces it with the app's store page. Any
        // other value keeps linkUrl as entered.
        switch (link) {
            case AdminSendNewsView.NOTIFICATION_LINK_NONE: linkUrl = null; break;
            case AdminSendNewsView.NOTIFICATION_LINK_PLAYSTORE: linkUrl = "http://play.google.com/store/apps/details?id=com.melvotix.vivokeyapp";
        }

        // Local only skips the backend entirely and shows the NEWS_PREVIEW form of the
        // notification.
        if (localOnly) {
            FcmMessageListenerService.showNewsNotification(this.getApplicationContext(),
                    "MelvoTix News", FcmMessageListenerService.NEWS_PREVIEW, bodyText, linkUrl);
        } else {
            // With no app delegate set, a non-local send does nothing and gives no feedback.
            if (app != null) {
                BackendWorker backend = app.getBackendWorker();
                backend.sendNewsNotification("MelvoTix News", bodyText, linkUrl,
                        new BackendWorker.BooleanResponse() {
                    @Override
                    public void success(String message) {
                        // view.post runs the toast and the pop on the UI thread, whatever thread
                        // delivers the callback.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                Toaster t = new Toaster(getApplicationContext());
                                t.showToast("Sent!", Toast.LENGTH_SHORT);
                                getRouter().popCurrentController();
                            }
                        });
                    }

                    @Override
                    public void failure(final String message, final String code) {
                        // The form stays open on failure, so the same text can be sent again.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                Toaster t = new Toaster(getApplicationContext());
                                t.showToast("Not sent: " + code, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
            }
        }
    }
}

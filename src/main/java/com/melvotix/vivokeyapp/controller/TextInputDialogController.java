/*
 * Conductor dialog screen that collects one line of text and hands it to the app as the debug
 * server value, then removes itself. Callers chain withTitle, withDefault and
 * withAppEventsDelegate, and onCreateView applies the stored values to the freshly inflated view.
 * Submission arrives through continue_, which forwards the text and pops the controller off the
 * router.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.TextInputDialogView;

public class TextInputDialogController extends Controller implements VivoController, TextInputDialogView.TextInputDialogDelegate {
    private TextInputDialogView view;
    private AppEventsDelegate delegate = null;
    /**
     * Null means keep the layout's own text and title; only non-null values are pushed into the
     * view.
     */
    private String defaultText = null;
    private String title = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        view = (TextInputDialogView) inflater.inflate(R.layout.text_input_dialog, container, false);
        view.setDelegate(this);

        // The stored values reach the view only here, so a with* call made after the view exists
        // has no visible effect until the view is created again.
        if (defaultText != null)
            view.setText(defaultText);

        if (title != null)
            view.setTitle(title);

        return view;
    }

    public TextInputDialogController withAppEventsDelegate(AppEventsDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public TextInputDialogController withTitle(String title) {
        this.title = title;
        return this;
    }

    public TextInputDialogController withDefault(String text) {
        defaultText = text;
        return this;
    }

    @Override
    public void continue_(String text) {
        // The router pop still happens when no delegate is set, so the dialog closes either way.
        if (delegate != null)
            delegate.setDebugServer(text);

        // Pops whatever controller is current, which is this dialog as long as nothing has been
        // pushed above it.
        getRouter().popCurrentController();
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_INHERIT;
    }
}

/*
 * Root controller whose view is an empty LinearLayout; it neither enables nor disables the login
 * thread, leaving that to whatever the login thread behaviour inherit rule picks.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bluelinelabs.conductor.Controller;

public class RootController extends Controller implements VivoController {
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return new LinearLayout(getApplicationContext());
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_INHERIT;
    }
}

/*
 * Conductor screen shown when Spark setup finishes, whose single action asks the app to show the
 * dashboard. onCreateView inflates the layout and registers this controller as the view's
 * delegate. The button click then goes through onGoToDashboardClicked to the AppEventsDelegate.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.SparkSetupCompleteView;

public class SparkSetupCompleteController extends Controller implements VivoController, SparkSetupCompleteView.SparkSetupCompleteViewDelegate {
    private SparkSetupCompleteView view;
    private AppEventsDelegate delegate;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        view = (SparkSetupCompleteView) inflater.inflate(R.layout.spark_setup_complete, container, false);
        view.setDelegate(this);
        return view;
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_DISABLED;
    }

    @Override
    public void onGoToDashboardClicked() {
        // A controller built without withAppDelegate silently ignores the click.
        if (delegate != null)
            delegate.showDashboardIfPossible();
    }

    /**
     * Fluent setter meant to be chained at construction, before the controller is pushed, so the
     * delegate exists by the time the button can be clicked.
     */
    public SparkSetupCompleteController withAppDelegate(AppEventsDelegate delegate) {
        this.delegate = delegate;
        return this;
    }
}

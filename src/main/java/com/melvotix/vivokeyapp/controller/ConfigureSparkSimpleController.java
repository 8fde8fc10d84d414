package com.melvotix.vivokeyapp.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.ConfigureSparkSimpleView;

/**
 * Lets the user choose what scanning their chip does, then saves that choice on the backend for
 * chipUid.
 */
public class ConfigureSparkSimpleController extends Controller
  implements VivoController, ConfigureSparkSimpleView.ConfigureSparkSimpleViewDelegate {

  private AppEventsDelegate delegate;
  private ConfigureSparkSimpleView view;
  private String chipUid;

  @Override protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    view = (ConfigureSparkSimpleView) inflater.inflate(
      R.layout.configure_spark_simple, container, false);
    view.setDelegate(this);
    return view;
  }

  @Override public LoginThreadBehaviour loginThreadBehaviour() {
    return LoginThreadBehaviour.LOGIN_THREAD_DISABLED;
  }

  @Override public void onNextClicked(int optionNumber, String value) {
    // Without a delegate there is no backend, so the click does nothing.
    if (delegate == null) { return; }
    String scanAction = null;
    // The three options map to the backend's scan action names. Any other number leaves scanAction
    // null, and it is sent on as null.
    switch (optionNumber) {
      case ConfigureSparkSimpleView.PROFILE:
        scanAction = "profile";
        break;
      case ConfigureSparkSimpleView.PRIVATE:
        scanAction = "private";
        break;
      case ConfigureSparkSimpleView.URL:
        scanAction = "url";
        break;
    }

    delegate.getBackendWorker().setChipScanAction(chipUid, scanAction, value, new BackendWorker.BooleanResponse() {
      @Override public void success(String result) {
        // Backend callbacks touch the router and dialogs, so they are posted to the UI thread.
        // Once the activity is gone, there is nothing to show them on.
        Activity activity = getActivity();
        if (activity == null) { return; }
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            // Popping before pushing replaces this screen, so back does not return to the
            // configuration form.
            getRouter().popCurrentController();
            getRouter().pushController(RouterTransaction.with(
              new SparkSetupCompleteController().withAppDelegate(delegate)));
          }
        });
      }
      @Override public void failure(final String message, final String code) {
        Activity activity = getActivity();
        if (activity == null) { return; }
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            // The dialog shows only the message, and the user is then sent to the dashboard.
            delegate.showDialog("Couldn't update user settings", message, true);
            delegate.showDashboardIfPossible();
          }
        });
      }
    });
  }

  public ConfigureSparkSimpleController withAppEventsDelegate(AppEventsDelegate delegate) {
    this.delegate = delegate;
    return this;
  }

  public ConfigureSparkSimpleController withChipUid(String chipUid) {
    this.chipUid = chipUid;
    return this;
  }


}

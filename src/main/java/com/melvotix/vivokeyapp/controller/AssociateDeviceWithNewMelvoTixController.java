/*
 * Shows a PIN-entry screen for a chip that is already set up and, after a fixed delay, sends the
 * entered PIN with that chip's UID to the backend so this app is registered for it. The owner
 * calls withAppEventsDelegate and withChipUid before use; the delegate supplies the backend
 * worker, prefs and login thread. On success the returned user ID is stored, the login thread is
 * marked logged in and the dashboard is requested on the UI thread. On failure the PIN is cleared
 * and the buttons come back; cancelling pops the screen.
 */
package com.melvotix.vivokeyapp.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.FcmMessageListenerService;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.VivoPrefs;
import com.melvotix.vivokeyapp.view.EnterPinView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Allows the user to have us associate their device with a second MelvoTix that is already set up,
 * once the user enters that key's PIN.
 */
public class AssociateDeviceWithNewMelvoTixController extends Controller
  implements VivoController, EnterPinView.EventHandler {

  private String TAG = "AssociateDeviceWithNewMelvoTixController";
  private AppEventsDelegate delegate;
  private EnterPinView view;
  /**
   * Delay in milliseconds between the user setting a PIN and the backend request (3000 is three
   * seconds); the "checking" blurb is shown during it.
   */
  private static final int CHECK_PIN_DELAY = 3000;
  /**
   * Set through withChipUid and sent with the PIN; if it was never set, null is passed to the
   * backend.
   */
  private String chipUid;

  @Override protected View onCreateView(LayoutInflater inflater,
                                        ViewGroup container) {
    view = (EnterPinView)inflater.inflate(
      R.layout.enter_pin, container, false);
    view.setEventHandler(this);
    view.setTitle(R.string.this_melvotix_is_in_use);
    view.setBlurb(R.string.the_melvotix_you_scanned_has_already_been_set_up, false);

    return view;
  }

  public AssociateDeviceWithNewMelvoTixController withAppEventsDelegate(AppEventsDelegate delegate) {
    this.delegate = delegate;
    return this;
  }

  public AssociateDeviceWithNewMelvoTixController withChipUid(String chipUid) {
    this.chipUid = chipUid;
    return this;
  }

  @Override public LoginThreadBehaviour loginThreadBehaviour() {
    return LoginThreadBehaviour.LOGIN_THREAD_DISABLED;
  }

  /**
   * Pops this screen, then goes to the dashboard (or the unlock screen) through the delegate when
   * one is set.
   */
  @Override public void onCancel() {
    getRouter().popCurrentController();
    if (delegate != null) {
      delegate.showDashboardIfPossible();
    }
  }

  @Override public void onPinSet(final String pin) {
    // The buttons stay disabled until the failure callback enables them again, so no second PIN
    // can be sent while one is pending.
    view.setButtonsEnabled(false);
    view.setBlurb(R.string.pin_checking, true);
    // A fresh Timer is made for each PIN, so doCheckPin runs on that Timer's background thread,
    // not the UI thread.
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override public void run() {
        doCheckPin(pin);
        // The only task has run, so the Timer's thread can end.
        timer.cancel();
      }
    }, CHECK_PIN_DELAY);
  }

  private void doCheckPin(String pin) {
    // The delegate is used with no null check, so withAppEventsDelegate must have been called
    // before a PIN is set.
    BackendWorker backend = delegate.getBackendWorker();
    backend.registerAppForChipWithPin(pin, chipUid, new BackendWorker.RegisterAppForChipWithPinResponse() {
      @Override public void success(String userId, String message) {
        VivoPrefs prefs = delegate.getPrefs();
        // The user ID is stored before the login thread and delegate are told, so their later
        // reads of prefs see the new user.
        prefs.setUserId(userId);
        delegate.getLoginThread().setLoggedIn();
        delegate.loginStatusChanged(true, userId);
        FcmMessageListenerService.
          updateServerFcmTokenManualAsync(getActivity(), prefs, delegate.getBackendWorker());
        Activity activity = getActivity();
        // The callback can arrive after the screen has left its activity; then nothing more is
        // shown, though the login state above is already saved.
        if (activity == null) {
          return;
        }
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            delegate.showDashboardIfPossible();
          }
        });
      }
      @Override public void failure(String message, String code) {
        Activity activity = getActivity();
        if (activity == null) {
          return;
        }
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            // View changes must run on the UI thread; the blurb goes back to its first text and
            // the buttons are enabled last, after the toast.
            view.clearPin();
            view.setBlurb(R.string.the_melvotix_you_scanned_has_already_been_set_up, true);
            Toast.makeText(getApplicationContext(), "Incorrect PIN", Toast.LENGTH_SHORT).show();
            view.setButtonsEnabled(true);
          }
        });
      }
    });
  }

}

/*
 * Runs a PIN change as three entries on one PIN view: the current PIN, the new PIN, and the new
 * PIN again. Which step is active comes from which of the two PIN fields is still null, and those
 * fields are reset each time the view is built. When the confirmation matches, the change goes to
 * the backend worker. Both the success and the failure callbacks post a toast with the returned
 * message and pop the screen.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.EnterPinView;

public class PinChangeController
    extends Controller
    implements VivoController, EnterPinView.EventHandler
{
    private EnterPinView view;
    private AppEventsDelegate appEventsDelegate;

    /**
     * null means that step has not been entered yet; the two fields fill in order.
     */
    private String currentPin = null;
    private String newPin = null;

    // ---------------------------------------------------------------------------------------------
    public PinChangeController withAppEventsDelegate(AppEventsDelegate appEventsDelegate)
    {
        this.appEventsDelegate = appEventsDelegate;
        return this;
    }

    // ---------------------------------------------------------------------------------------------
    // Conductor
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        view = (EnterPinView)inflater.inflate(
                R.layout.enter_pin, container, false);
        view.setEventHandler(this);

        // Resetting here means a newly built view always starts again from the current-PIN step.
        currentPin = null;
        newPin = null;

        view.setTitle(R.string.change_pin_title);
        view.setBlurb(R.string.enter_current_pin_blurb, false);

        return view;
    }

    // ---------------------------------------------------------------------------------------------
    // VivoController
    @Override
    public LoginThreadBehaviour loginThreadBehaviour()
    {
        // The login thread stays on while this screen is showing.
        return LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
    }

    // ---------------------------------------------------------------------------------------------
    // EnterPinView.EventHandler
    @Override
    public void onCancel()
    {
        getRouter().popCurrentController();
    }

    @Override
    public void onPinSet(String currentPinAttempt)
    {
        // Cleared first so each step starts from an empty entry.
        view.clearPin();

        // Example: entries 1234, 5678, 5678 set currentPin to 1234, set newPin to 5678, and then
        // send changePin(1234, 5678).
        if (null == this.currentPin)
        {
            currentPin = currentPinAttempt;
            view.setBlurb(R.string.enter_new_pin_blurb, true);
        }
        else if (null == newPin)
        {
            newPin = currentPinAttempt;
            view.setBlurb(R.string.confirm_new_pin_blurb, true);
        }
        else if (currentPinAttempt.equals(newPin) && (null != this.appEventsDelegate))
        {
            appEventsDelegate.getBackendWorker().changePin(currentPin,
                                                           newPin,
                                                           new BackendWorker.BooleanResponse() {
                                                               @Override
                                                               public void success(String msg)
                                                               {
                                                                   complete(msg);
                                                               }
                                                               @Override
                                                               public void failure(String message, String code)
                                                               {
                                                                   complete(message);
                                                               }
                                                           });
        }
        else
        {
            // With entries 1234, 5678, 5679, newPin goes back to null but currentPin stays 1234,
            // so the next entry is taken as the new PIN again.
            view.showPinMismatchText();
            newPin = null;
            view.setBlurb(R.string.enter_new_pin_blurb, true);
        }
    }

    private void complete(final String msg)
    {
        // view.post runs the toast and the pop on the UI thread, whichever thread the backend
        // callback comes in on.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                getRouter().popCurrentController();
            }
        });
    }
}

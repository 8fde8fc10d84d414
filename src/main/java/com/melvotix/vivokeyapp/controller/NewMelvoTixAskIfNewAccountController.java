/*
 * Shows a screen that asks whether the user wants a new account or has an existing one, and routes
 * from there. The builder-style setters store the app delegate, the profile-events delegate and
 * the chip UID, and the view reports button presses back through the event handler methods.
 * Choosing a new account replaces this screen with the account-creation screen and hands it all
 * three values. The other two choices end the flow through the events delegate's cancelled
 * callback.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.NewMelvoTixAskIfNewAccountView;

public class NewMelvoTixAskIfNewAccountController
    extends Controller
    implements VivoController, NewMelvoTixAskIfNewAccountView.EventHandler
{
    static private final String TAG = "NewMelvoTixAskIfNewAccountController";

    static private final int MINIMUM_PIN_LENGTH = 4;

    private NewMelvoTixAskIfNewAccountView view;
    private AppEventsDelegate appDelegate;
    /**
     * Stays null unless the builder sets it, so every call on it is guarded.
     */
    private CreatingProfileController.NewMelvoTixEventsDelegate eventsDelegate = null;
    private String chipUid;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        // attachToRoot is false because Conductor adds the returned view to the container itself.
        view = (NewMelvoTixAskIfNewAccountView) inflater.inflate(R.layout.new_vivo_key_spark_redesign,
                                                                container,
                                                                false);
        view.setEventHandler(this);

        return view;
    }

    /**
     * Returns this so the setters can be chained on a new controller before it is pushed.
     */
    public NewMelvoTixAskIfNewAccountController withAppEventsDelegate(AppEventsDelegate appDelegate)
    {
        this.appDelegate = appDelegate;
        return this;
    }

    public NewMelvoTixAskIfNewAccountController withNewMelvoTixEventsDelegate
            (CreatingProfileController.NewMelvoTixEventsDelegate delegate)
    {
        this.eventsDelegate = delegate;
        return this;
    }

    public NewMelvoTixAskIfNewAccountController withChipUid(String chipUid)
    {
        this.chipUid = chipUid;
        return this;
    }

    // NewMelvoTixAskIfNewAccountView.EventHandler

    @Override
    public void newAccountPressed()
    {
        // Popping before the push replaces this screen instead of stacking on it, so back from the
        // next screen skips this question.
        getRouter().popCurrentController();
        getRouter().pushController(
                RouterTransaction.with(new NewMelvoTixCreateNewAccountController()
                                               .withConfig(appDelegate, eventsDelegate, chipUid)));
    }

    @Override
    public void existingAccountPressed()
    {
        // appDelegate is called without a null check, so withAppEventsDelegate must have been
        // called before this button can be pressed.
        appDelegate.showDialog("Not implemented", "UI not present", true);
        if (eventsDelegate != null)
        {
            eventsDelegate.cancelled();
        }
    }

    @Override
    public void cancelPressed()
    {
        if (eventsDelegate != null)
        {
            eventsDelegate.cancelled();
        }
    }

    // VivoController

    @Override
    public LoginThreadBehaviour loginThreadBehaviour()
    {
        // The login thread is turned off while this screen is showing.
        return LoginThreadBehaviour.LOGIN_THREAD_DISABLED;
    }
}

/*
 * Asks once for a PIN to add a new chip and hands the result to a listener. The view is set up
 * with its title and blurb, and there is no confirmation step. Both a finished entry and a cancel
 * pop this screen first and then tell the listener, if one is set.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.EnterPinView;

public class PinRequestForNewMelvoTixController
    extends Controller
    implements VivoController, EnterPinView.EventHandler
{
    private EnterPinView view;

    /**
     * Package-private, so only controllers in this package can receive the result.
     */
    interface PinRequestListener
    {
        void pinInputCompleted(String pin);
        void pinInputCancelled();
    }

    /**
     * Stays null unless withPinRequestListener is called, and then results are dropped after the
     * pop.
     */
    private PinRequestListener pinRequestListener = null;


    public PinRequestForNewMelvoTixController()
    {
    }

    // ---------------------------------------------------------------------------------------------
    // Conductor
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        view = (EnterPinView)inflater.inflate(
                R.layout.enter_pin, container, false);
        view.setEventHandler(this);

        // Only the title and blurb set here set this screen apart from the other PIN screens that
        // share the layout.
        view.setTitle(R.string.pin_add_melvotix_title);
        view.setBlurb(R.string.pin_add_melvotix_blurb, false);
        return view;
    }

    // ---------------------------------------------------------------------------------------------
    // Events
    public PinRequestForNewMelvoTixController withPinRequestListener(PinRequestListener pinRequestListener)
    {
        this.pinRequestListener = pinRequestListener;
        return this;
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
        // The pop comes before the callback, so a listener that pushes a new controller puts it on
        // top of the screen that was here before.
        getRouter().popCurrentController();

        if (null != pinRequestListener)
        {
            pinRequestListener.pinInputCancelled();
        }
    }

    @Override
    public void onPinSet(String providedPin)
    {
        // A single entry is accepted as is, and the PIN is not checked or confirmed here.
        getRouter().popCurrentController();

        if (null != pinRequestListener)
        {
            pinRequestListener.pinInputCompleted(providedPin);
        }
    }

}

package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.EnterPinView;

/**
 * Two-pass PIN entry. The first entry is stored, and only a matching second entry starts profile
 * creation.
 */
public class NewMelvoTixCreateNewAccountPinController
    extends Controller
    implements VivoController, EnterPinView.EventHandler
{
    private static final String TAG = "NewAccountPin";

    static private final int STATE_REQUEST_PIN = 0;
    static private final int STATE_CONFIRM_PIN = 1;

    /**
     * Starts in the request step. onPinSet moves between the two states.
     */
    private int state = STATE_REQUEST_PIN;
    private String name;
    private String email;
    private String chipUid;
    private String pin;

    private AppEventsDelegate appDelegate;
    private CreatingProfileController.NewMelvoTixEventsDelegate eventsDelegate;

    // VivoController

    @Override
    public LoginThreadBehaviour loginThreadBehaviour()
    {
        return LoginThreadBehaviour.LOGIN_THREAD_DISABLED;
    }

    // View

    private EnterPinView view;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        view = (EnterPinView) inflater.inflate(R.layout.enter_pin, container, false);
        view.setEventHandler(this);
        // A view made again (after a rotation) asks for the entry that the state waits for.
        if (state == STATE_CONFIRM_PIN) view.useConfirmText(); else view.useRequestText();
        return view;
    }

    public NewMelvoTixCreateNewAccountPinController withConfig(AppEventsDelegate appDelegate,
                                                              CreatingProfileController.NewMelvoTixEventsDelegate eventsDelegate,
                                                              String chipUid,
                                                              String name,
                                                              String email)
    {
        this.appDelegate = appDelegate;
        this.eventsDelegate = eventsDelegate;
        this.chipUid = chipUid;
        this.name = name;
        this.email = email;
        return this;
    }

    // EnterPinView.EventHandler

    @Override
    public void onCancel()
    {
        // go back to /our/ previous controller (NOT the previous on the stack)
        getRouter().popCurrentController();
    }

    @Override
    public void onPinSet(String pin)
    {
        switch (state)
        {
            case STATE_REQUEST_PIN:
                // No length or content check here. The first entry is kept, and the view is reset
                // for the confirmation pass.
                this.pin = pin;
                view.clearPin();
                view.useConfirmText();
                state = STATE_CONFIRM_PIN;
                break;

            case STATE_CONFIRM_PIN:
                // pin is the confirmation just entered. this.pin is the first entry.
                if (pin.equals(this.pin))
                {
                    // remove this controller (ie: just jump to creating the profile)
                    getRouter().popCurrentController();

                    // The confirmed PIN travels with the name, email and chip UID gathered on
                    // earlier screens.
                    CreatingProfileController creatingProfileController =
                            new CreatingProfileController()
                                    .withData(appDelegate, eventsDelegate, chipUid, name, email, pin);

                    // start() waits until postAttach, so creation begins only once the profile
                    // controller's view is attached. It runs once: a dialog closed over the
                    // screen attaches it again, and that must not create the profile again.
                    creatingProfileController.addLifecycleListener(new Controller.LifecycleListener() {
                        @Override
                        public void postAttach(Controller controller, View view)
                        {
                            super.postAttach(controller, view);
                            controller.removeLifecycleListener(this);
                            ((CreatingProfileController) controller).start();
                        }
                    });

                    // Show the profile creation view.
                    getRouter().pushController(RouterTransaction.with(creatingProfileController));
                }
                else
                {
                    // On a mismatch the next entry is treated as a fresh first PIN and overwrites
                    // this.pin.
                    Toast.makeText(getApplicationContext(), "PINs do not match.", Toast.LENGTH_SHORT).show();

                    // go back to the first PIN entry
                    state = STATE_REQUEST_PIN;
                    this.view.clearPin();
                    view.useRequestText();
                }
                break;
        }
    }


}

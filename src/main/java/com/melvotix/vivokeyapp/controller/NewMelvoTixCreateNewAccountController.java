/*
 * Collects a name and email for a new account and then moves on to PIN entry. When the view is
 * built, the fields are filled from the incoming user details kept in VivoPrefs. On detach, the
 * current field values are written back, so leaving the screen and returning keeps what was typed.
 * A valid submit pushes the PIN controller and passes along the delegates, the chip UID, the name
 * and the email. Cancel pops this screen and asks the app delegate to show the dashboard.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.UserDetailsUtils;
import com.melvotix.vivokeyapp.VivoPrefs;
import com.melvotix.vivokeyapp.view.NewMelvoTixCreateNewAccountView;

import org.json.JSONObject;

public class NewMelvoTixCreateNewAccountController
        extends Controller
        implements VivoController, NewMelvoTixCreateNewAccountView.EventHandler
{
    private static final String TAG = "NewAccountController";

    private NewMelvoTixCreateNewAccountView view;
    private AppEventsDelegate appDelegate;
    private CreatingProfileController.NewMelvoTixEventsDelegate eventsDelegate;
    private String chipUid;


    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        // attachToRoot is false because Conductor adds the returned view to the container itself.
        view = (NewMelvoTixCreateNewAccountView)inflater.inflate(R.layout.new_account_redesign, container, false);
        view.setEventHandler(this);

        // pre-populate the fields if we have the data from the incoming session
        JSONObject jsonData = VivoPrefs.get(getActivity()).getUserDetailsIncoming();
        // Reads back the details saved by onDetach, so a rebuilt view shows the earlier input.
        view.setName(UserDetailsUtils.getName(jsonData));
        view.setEmail(UserDetailsUtils.getEmail(jsonData));

        return view;
    }

    /**
     * Returns this so the config can be set inline when this controller is created for a push.
     */
    public NewMelvoTixCreateNewAccountController withConfig(AppEventsDelegate appDelegate,
                                                           CreatingProfileController.NewMelvoTixEventsDelegate eventsDelegate,
                                                           String chipUid)
    {
        this.appDelegate = appDelegate;
        this.eventsDelegate = eventsDelegate;
        this.chipUid = chipUid;
        return this;
    }

    // NewMelvoTixCreateNewAccountView.EventHandler

    @Override
    public void onCreateProfilePressed(String name, String email)
    {
        // Either field empty shows a toast and stays on this screen, so nothing is pushed until
        // both have text.
        if (name.isEmpty() || email.isEmpty())
        {
            Toast.makeText(getApplicationContext(), "Please enter something for each field", Toast.LENGTH_SHORT).show();
            return;
        }
        // This controller stays on the stack under the PIN screen, and both directions use a
        // horizontal slide, so going back slides this form back in.
        getRouter().pushController(
                RouterTransaction.with(new NewMelvoTixCreateNewAccountPinController()
                                               .withConfig(appDelegate, eventsDelegate, chipUid, name, email))
                                 .pushChangeHandler(new HorizontalChangeHandler())
                                 .popChangeHandler(new HorizontalChangeHandler()));
    }

    @Override
    public void onAvatarPressed()
    {
        // The request code tells the image-pick result apart as being for a new user.
        appDelegate.pickImage(AppEventsDelegate.PICK_IMAGE_NEW_USER);
    }

    // Controller

    @Override
    protected void onDetach(View view)
    {
        // allows for filling out the fields, then coming back to this page and having everything
        // persisted so far on the new-melvotix form.
        VivoPrefs prefs = VivoPrefs.get(getActivity());
        // Reads the whole stored object, overwrites only name and email, and writes it back, so
        // any other stored fields are kept.
        JSONObject jsonData = prefs.getUserDetailsIncoming();
        UserDetailsUtils.setName(jsonData, this.view.getName());
        UserDetailsUtils.setEmail(jsonData, this.view.getEmail());
        prefs.setUserDetailsIncoming(jsonData);
    }

    @Override
    public boolean handleBack()
    {
        // Returning true consumes the back press after popping only this controller.
        getRouter().popCurrentController();
        return true;
    }

    // Cancel

    @Override
    public void onCancelPressed()
    {
        // The pop happens whether or not a delegate is set; only the dashboard step needs one.
        getRouter().popCurrentController();
        if (appDelegate != null)
        {
            appDelegate.showDashboardIfPossible();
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

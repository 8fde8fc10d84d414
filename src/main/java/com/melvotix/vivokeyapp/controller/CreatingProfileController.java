/*
 * Runs the profile creation screen for a new chip: a timed animation plays in a child router while
 * three backend calls run in sequence, creating the user, uploading the avatar if one exists, then
 * registering the app. withData supplies the delegates, chip UID, name, email and PIN before
 * start(), which runs the backend steps only when all four strings are non-null. At 3 s and 5 s
 * the animation moves to a linking step and then pushes the completion page, whose configure
 * button routes to configureSparkClicked. Results go back to the owner through
 * NewMelvoTixEventsDelegate.
 */
package com.melvotix.vivokeyapp.controller;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.LoginThread;
import com.melvotix.vivokeyapp.Pic;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.VivoPrefs;
import com.melvotix.vivokeyapp.view.CreatingProfileCompleteFrag;
import com.melvotix.vivokeyapp.view.CreatingProfileView;
import com.melvotix.vivokeyapp.view.VivoViewUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CreatingProfileController extends Controller implements VivoController,
  CreatingProfileCompleteFrag.ConfigureSparkClickListener {

  private static final String TAG = "CreatingProfileC";
  private CreatingProfileView view;
  /**
   * Child router over the inner view; its root is a RootController with the progress page pushed
   * on top.
   */
  private Router childRouter;
  private CreatingProfileProgressController progressController;
  private AppEventsDelegate appEventsDelegate;
  private NewMelvoTixEventsDelegate newMelvoTixEventsDelegate;

  private String chipUid;
  private String name;
  private String email;
  private String pin;
  /**
   * One Timer carries both animation steps, kept so a second start() or onDestroy can cancel the
   * steps that have not run.
   */
  private Timer timer;

  /**
   * Callbacks to the owner with the result: success with the chip UID after registration, or
   * failure with the backend message.
   */
  public interface NewMelvoTixEventsDelegate {
    void success(String chipUid);
    void failure(String error);
    void cancelled();
  }

  @Override public LoginThreadBehaviour loginThreadBehaviour() {
    return LoginThreadBehaviour.LOGIN_THREAD_DISABLED;
  }

  @Override protected View onCreateView(LayoutInflater inflater,
                                        ViewGroup container) {
    view = (CreatingProfileView) inflater.inflate(R.layout.creating_profile,
      container, false);
    // RETAIN_DETACH keeps the view when the controller is detached, so the child router and its
    // pages are kept with it.
    setRetainViewMode(RetainViewMode.RETAIN_DETACH);
    childRouter = getChildRouter(view.getInnerView());

    progressController = new CreatingProfileProgressController();
    childRouter.setRoot(RouterTransaction.with(new RootController()));
    childRouter.pushController(RouterTransaction.with(progressController));

    return view;
  }

  @Override public void configureSparkClicked() {
    // The creation screen is popped before the configure screen is pushed, so going back from
    // there does not return here.
    getRouter().popCurrentController();
    getRouter().pushController(RouterTransaction.with(
      new ConfigureSparkSimpleController()
        .withAppEventsDelegate(appEventsDelegate)
        .withChipUid(chipUid)));
  }

  public void start() {
    // The animation starts even when data is missing; only the backend steps are skipped, with a
    // log line.
    startCreationAnimation();
    if (name != null && chipUid != null && email != null && pin != null) {
      createProfile();
    } else {
      Log.d(TAG, "Unable to create settings -- not called .withData");
    }
  }

  private void startCreationAnimation() {
    final Activity activity = getActivity();
    // Before attachment getActivity() is null and no animation is started; the activity captured
    // here is used by both timer tasks.
    if (activity == null) { return; }

    view.animateSwirl(true);

    // Cancelling an earlier Timer stops a second start() from running two sets of animation steps.
    if (timer != null) { timer.cancel(); }
    timer = new Timer();
    // Both tasks run on the Timer thread and post to the UI thread; they follow fixed times (3000
    // ms linking, 5000 ms complete) and do not wait on the backend calls.
    timer.schedule(new TimerTask() {
      @Override public void run() {
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            view.showLinkingSpark();
            progressController.showLinkingSparkText();
          }
        });
      }
    }, 3000);

    timer.schedule(new TimerTask() {
      @Override public void run() {
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            view.showProfileCreated();
            CreatingProfileCompleteController completeController =
              new CreatingProfileCompleteController();
            completeController.setName(name);
            // Passing this controller as listener makes the complete page's configure button call
            // configureSparkClicked.
            completeController.setConfigureSparkClickListener(CreatingProfileController.this);
            childRouter.pushController(RouterTransaction.with(completeController));
          }
        });
      }
    }, 5000);
  }


  /**
   * Leaving the screen drops the animation steps that haven't run yet, and ends the Timer's thread.
   */
  @Override protected void onDestroy() {
    if (timer != null) { timer.cancel(); }
  }

  public CreatingProfileController withData(AppEventsDelegate appEventsDelegate,
                                            NewMelvoTixEventsDelegate newMelvoTixEventsDelegate,
                                            String chipUid, String name, String email, String pin) {
    this.appEventsDelegate = appEventsDelegate;
    this.newMelvoTixEventsDelegate = newMelvoTixEventsDelegate;
    this.chipUid = chipUid;
    this.name = name;
    this.email = email;
    this.pin = pin;
    return this;
  }

  /**
   * Copies the incoming user details and avatar into the current slots once the user exists; the
   * old avatar is deleted first, and a failed copy is only logged, so the steps go on.
   */
  private void currentUserIsNowIncomingUser() {
    VivoPrefs prefs = appEventsDelegate.getPrefs();
    prefs.setUserDetails(prefs.getUserDetailsIncoming());
    Pic.deleteAvatar(getApplicationContext());
    try {
      Pic.moveIncomingAvatarToAvatar(getApplicationContext());
    } catch (IOException e) {
      Log.e(TAG, "Couldn't copy avatar images");
    }
  }

  /*
   * Registering a chip calls createUserForChip(), then uploads the avatar if there is one,
   * followed by registerApp().
   */

  private void createProfile() {
    createProfileCreateUser();
  }

  private void createProfileCreateUser() {
    // Step 1 - .createUserForChip()
    appEventsDelegate.getBackendWorker().createUserForChip(chipUid, pin, name, email, new BackendWorker.GotUserResponse() {
      @Override public void success() {
        currentUserIsNowIncomingUser();
        // The login thread is marked logged in, with the default session length, before the avatar
        // upload and app registration run.
        appEventsDelegate.getLoginThread().setLoggedIn(LoginThread.DEFAULT_SESSION_LENGTH_MILLIS);
        createProfileUploadAvatar();
      }
      @Override public void failure(String message, String code) {
        // Each failing step shows a dialog and reports the message to the owner; the later steps
        // are not run.
        appEventsDelegate.showDialog("Couldn't create user", message, true);
        newMelvoTixEventsDelegate.failure(message);
      }
    });
  }

  private void createProfileUploadAvatar() {
    // Step 2 - upload avatar image
    boolean avatarWasUploaded = false;
    // With an avatar, uploadAvatar's return value decides: true leaves step 3 to the success
    // callback, false runs it just below. A started upload that fails only shows a toast, and step
    // 3 does not run.
    if (Pic.fullAvatarExists(getApplicationContext())) {
      avatarWasUploaded = Pic.uploadAvatar(getApplicationContext(),
        appEventsDelegate.getBackendWorker(), new BackendWorker.BooleanResponse() {
          @Override public void success(String result) {
            createProfileRegisterApp();
          }
          @Override public void failure(String message, String code) {
            VivoViewUtil.showToast(view, "Couldn't upload avatar: " + message);
          }
        });
    }
    if (!avatarWasUploaded) {
      createProfileRegisterApp();
    }
  }

  private void createProfileRegisterApp() {
    // Step 3 - .registerApp()
    BackendWorker backend = appEventsDelegate.getBackendWorker();
    backend.registerApp(new BackendWorker.BooleanResponse() {
      @Override public void success(String result) {
        // The app delegate is told about the registered chip before the owner's success callback.
        appEventsDelegate.chipWasRegistered(chipUid);
        newMelvoTixEventsDelegate.success(chipUid);
      }
      @Override public void failure(String message, String code) {
        appEventsDelegate.showDialog("Couldn't register app", message, true);
        newMelvoTixEventsDelegate.failure(message);
      }
    });
  }
}

/*
 * Edits the signed-in user's profile (name, email, introduction, links and avatar), saving it
 * locally and to the backend. onCreateView loads the stored details into profile, and the view's
 * change callbacks edit that object in place and set profileChanged. onUpdatePressed runs
 * storeChanges, which uploads the profile and any incoming avatar in parallel and pops the screen
 * once both report back. withAppEventsDelegate has to be called before the view is created, since
 * storeChanges uses the delegate without a null check. Email verification is separate: an edited
 * address is sent to the server first, then the verification mail is requested.
 */
package com.melvotix.vivokeyapp.controller;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.BackendWorker;
import com.melvotix.vivokeyapp.Pic;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.UserDetailsUtils;
import com.melvotix.vivokeyapp.VivoPrefs;
import com.melvotix.vivokeyapp.view.SettingsProfileEditView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsProfileEditController extends Controller implements VivoController, SettingsProfileEditView.SettingsProfileEditEventsDelegate {

    private static final String TAG = "ProfileEditC";

    private AppEventsDelegate appEventsDelegate = null;
    private SettingsProfileEditView view;
    private VivoPrefs prefs;
    /**
     * Working copy shown in the view and edited by the change callbacks; it is what storeChanges
     * saves.
     */
    private JSONObject profile;
    /**
     * Set by every edit callback and cleared by storeChanges once it starts an upload, so a save
     * with no edits skips the profile upload.
     */
    private boolean profileChanged = false;
    /**
     * Details as loaded when the view was created; onVerifyEmailPressed compares the edited email
     * against it to decide whether the server must be told the new address first.
     */
    private JSONObject originalProfile;

    /**
     * Join point for the two independent uploads in storeChanges: each completion method sets its
     * own flag, and the stored runnable runs once both flags are true, whichever report arrives
     * last. The methods are synchronized because backend callbacks may arrive on other threads, so
     * both flags are read together under one lock.
     */
    private static class WaitForChanges {
        private boolean profileSet= false, avatarSet = false;
        private Runnable onChangesStored;

        public WaitForChanges(Runnable onChangesStored) {
            this.onChangesStored = onChangesStored;
        }

        public synchronized void profileChangeComplete() {
            profileSet = true;
            notifyIfAllSet();
        }

        public synchronized void avatarChangeComplete() {
            avatarSet = true;
            notifyIfAllSet();
        }

        /**
         * Example: if the avatar reports first, only avatarSet is true and nothing runs; the later
         * profile report makes both true and runs onChangesStored on that caller's thread.
         */
        private synchronized void notifyIfAllSet() {
            if (profileSet && avatarSet) {
                onChangesStored.run();
            }
        }
    }

    /**
     * Saves the edits and then runs onChangesStored on the UI thread. Each half completes its part
     * of WaitForChanges on success and on failure alike, either from the backend callback or at
     * once when there is nothing to upload, so a failed upload still stops the swirl and
     * re-enables the buttons.
     */
    private void storeChanges(final Runnable onChangesStored) {
        // Once both the profile and the avatar are stored, the completion runnable is run
        // on the UI thread.
        WaitForChanges waitForChanges = new WaitForChanges(new Runnable() {
            @Override
            public void run() {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.animateSwirl(false);
                        view.enableButtons(true);
                        onChangesStored.run();
                    }
                });
            }
        });

        // The buttons stay disabled until both halves report back, which keeps a second press from
        // starting another save part-way through.
        view.enableButtons(false);
        view.animateSwirl(true);

        if (profileChanged) {
            // The local copy is written before the upload, so it keeps the edits even if the
            // server rejects them.
            prefs.setUserDetails(profile);

            appEventsDelegate.getBackendWorker().setUserDetails(profile, new BackendWorker.BooleanResponse() {
                @Override
                public void success(String message) {
                    Log.d(TAG, "Profile uploaded");
                    waitForChanges.profileChangeComplete();
                }

                @Override
                public void failure(String message, String errcode) {
                    Log.w(TAG, "Profile upload failed");
                    waitForChanges.profileChangeComplete();
                }
            });

            // Cleared when the upload is started, not when it finishes, so pressing update again
            // without further edits sends no profile.
            profileChanged = false;
        } else {
            waitForChanges.profileChangeComplete();
        }

        Context context = getApplicationContext();
        // When an incoming avatar file is present, it is moved into the avatar slot and then
        // uploaded; the upload call follows whether or not the move succeeded. Without one, the
        // avatar half completes at once.
        if (Pic.incomingAvatarExists(context)) {
            try {
                Pic.moveIncomingAvatarToAvatar(context);
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(TAG, "Couldn't copy incoming avatar to avatar: will not be able to upload");
                // Nothing else we can do
            }

            Pic.uploadAvatar(context, appEventsDelegate.getBackendWorker(), new BackendWorker.BooleanResponse() {
                @Override
                public void success(String hash) {
                    Log.d(TAG, "Avatar uploaded; new hash " + hash);
                    waitForChanges.avatarChangeComplete();
                }

                @Override
                public void failure(String message, String errcode) {
                    Log.d(TAG, "Avatar failed to upload: " + message);
                    waitForChanges.avatarChangeComplete();
                }
            });
        } else {
            waitForChanges.avatarChangeComplete();
        }
    }

    public SettingsProfileEditController withAppEventsDelegate(AppEventsDelegate delegate) {
        appEventsDelegate = delegate;
        return this;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The stored details are read twice: profile is the object the edits change, and
        // originalProfile is kept as the reference for the email comparison.
        view = (SettingsProfileEditView) inflater.inflate(R.layout.settings_profile_edit, container, false);
        view.setDelegate(this);
        prefs = VivoPrefs.get(getApplicationContext());
        profile = prefs.getUserDetails();
        originalProfile = prefs.getUserDetails();

        refreshContents();

        // The listener is only registered when a delegate was supplied before this point;
        // onDestroyView clears it again.
        registerProfileUploadProgressListener();
        return view;
    }

    private void refreshContents() {
        Log.d(TAG, "Refresh contents: profile " + profile.toString());
        view.setName(UserDetailsUtils.getName(profile));
        view.setEmail(UserDetailsUtils.getEmail(profile));
        view.setVerifiedEmail(UserDetailsUtils.getVerifiedEmail(profile));
        view.setIntroduction(UserDetailsUtils.getText(profile));
        view.setLinks(wrapAsLinkArray(UserDetailsUtils.getLinks(profile)));
    }

    /**
     * Wraps each plain link string in the view's Link type, keeping the order; an empty list gives
     * an empty list. unwrapLinkObjects does the reverse when the view reports changes.
     */
    private List<SettingsProfileEditView.Link> wrapAsLinkArray(List<String> texts) {
        ArrayList<SettingsProfileEditView.Link> links = new ArrayList<>();
        for (String text : texts) {
            links.add(new SettingsProfileEditView.Link(text));
        }

        return links;
    }

    @Override
    protected void onDestroyView(View view) {
        // Removes the listener registered in onCreateView, whose callback posts swirl updates to
        // this view.
        if (appEventsDelegate != null) {
            appEventsDelegate.getBackendWorker().clearProfileUploadListener();
        }
    }

    @Override
    public LoginThreadBehaviour loginThreadBehaviour() {
        return LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
    }


    @Override
    public void onCrossPressed() {
        getRouter().popCurrentController();
    }

    @Override
    public void onNameChanged(String name) {
        UserDetailsUtils.setName(profile, name);
        profileChanged = true;
    }

    @Override
    public void onEmailChanged(String email) {
        UserDetailsUtils.setEmail(profile, email);
        profileChanged = true;
    }

    @Override
    public void onIntroductionChanged(String text) {
        UserDetailsUtils.setText(profile, text);
        profileChanged = true;
    }

    @Override
    public void onLinksChanged(List<SettingsProfileEditView.Link> links) {
        UserDetailsUtils.setLinks(profile, unwrapLinkObjects(links));
        profileChanged = true;
    }

    private List<String> unwrapLinkObjects(List<SettingsProfileEditView.Link> links) {
        ArrayList<String> linkTexts = new ArrayList<>();
        for (SettingsProfileEditView.Link link : links) {
            linkTexts.add(link.text);
        }
        return linkTexts;
    }

    @Override
    public void onAvatarPressed() {
        if (appEventsDelegate != null) {
            appEventsDelegate.pickImage(AppEventsDelegate.PICK_IMAGE_EDIT_PROFILE);
        }
    }

    @Override
    public void onCancelPressed() {
        // Discards any incoming avatar so that a later storeChanges does not move and upload it.
        Pic.deleteIncomingAvatar(getApplicationContext());
        getRouter().popCurrentController();
    }

    @Override
    public void onUpdatePressed() {
        // The screen is popped only after both uploads report back, whether or not they succeeded.
        storeChanges(new Runnable() {
            @Override
            public void run() {
                getRouter().popCurrentController();
            }
        });
    }

    @Override
    public void onVerifyEmailPressed() {
        // The state is set again with a message once the request finishes, with
        // VERIFY_EMAIL_FAILED used on any failure.
        view.setVerifyEmailState(SettingsProfileEditView.VERIFY_EMAIL_REQUESTED, null);
        if (!UserDetailsUtils.getEmail(profile).equals(UserDetailsUtils.getEmail(originalProfile))) {
            JSONObject update = new JSONObject();
            UserDetailsUtils.setEmail(update, UserDetailsUtils.getEmail(profile));
            try {
                prefs.updateUserDetails(update);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (appEventsDelegate == null) return;
            appEventsDelegate.getBackendWorker().setUserDetails(update, new BackendWorker.BooleanResponse() {
                @Override
                public void success(String message) {
                    requestEmailVerification();
                }

                @Override
                public void failure(String message, String errcode) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setVerifyEmailState(SettingsProfileEditView.VERIFY_EMAIL_FAILED, "Couldn't update email address for verification");
                        }
                    });
                }
            });
        } else {
            requestEmailVerification();
        }
    }

    private void requestEmailVerification() {
        if (appEventsDelegate == null) return;

        // Either reply may arrive on another thread, so each state change is posted to the view.
        appEventsDelegate.getBackendWorker().requestEmailVerification(new BackendWorker.BooleanResponse() {
            @Override
            public void success(String message) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setVerifyEmailState(SettingsProfileEditView.VERIFY_EMAIL_REQUESTED, "Verification email sent");
                    }
                });
            }

            @Override
            public void failure(String message, String errcode) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setVerifyEmailState(SettingsProfileEditView.VERIFY_EMAIL_FAILED, "Couldn't send verification email");
                    }
                });
            }
        });
    }

    @Override
    public boolean handleBack() {
        // Back pops this screen without saving the edits.
        this.getRouter().popCurrentController();
        return true;
    }

    private void registerProfileUploadProgressListener() {
        if (appEventsDelegate == null) return;

        appEventsDelegate.getBackendWorker().setProfileUploadListener(new BackendWorker.ProfileUploadListener() {
            @Override
            public void profileUploadInProgress(final boolean inProgress) {
                // Note that this hook may be called on a different thread - the BackendWorker thread
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.animateSwirl(inProgress);
                    }
                });
            }
        });
    }

}

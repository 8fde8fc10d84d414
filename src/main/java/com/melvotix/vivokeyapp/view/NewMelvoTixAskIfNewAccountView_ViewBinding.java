/*
 * Binds the new-profile and existing-profile buttons of a NewMelvoTixAskIfNewAccountView, stores
 * them on the target and forwards their taps. A cancel button is hooked only if the layout has
 * one. unbind undoes each of these steps and throws if called again.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class NewMelvoTixAskIfNewAccountView_ViewBinding implements Unbinder {
  private NewMelvoTixAskIfNewAccountView target;

  private View bNewProfileView;

  private View bExistingProfileView;

  private View bCancelView;

  public NewMelvoTixAskIfNewAccountView_ViewBinding(NewMelvoTixAskIfNewAccountView target) {
    this(target, target);
  }

  public NewMelvoTixAskIfNewAccountView_ViewBinding(final NewMelvoTixAskIfNewAccountView target,
      View source) {
    this.target = target;

    View view;
    // Required lookup: a missing id or a view that is not a Button throws IllegalStateException
    // naming the field and handler.
    view = Utils.findRequiredView(source, R.id.b_new_profile, "field 'bNewProfile' and method 'newProfilePressed'");
    target.bNewProfile = Utils.castView(view, R.id.b_new_profile, "field 'bNewProfile'", Button.class);
    bNewProfileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.newProfilePressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_existing_profile, "field 'bExistingProfile' and method 'existingProfilePressed'");
    target.bExistingProfile = Utils.castView(view, R.id.b_existing_profile, "field 'bExistingProfile'", Button.class);
    bExistingProfileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.existingProfilePressed();
      }
    });
    // Plain findViewById returns null instead of throwing, so a layout without b_cancel still
    // binds; bCancelView then stays null and cancelPressed is never called from here.
    view = source.findViewById(R.id.b_cancel);
    if (view != null) {
      bCancelView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.cancelPressed();
        }
      });
    }
  }

  @Override
  public void unbind() {
    NewMelvoTixAskIfNewAccountView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the button fields so the target holds no layout references after unbind.
    target.bNewProfile = null;
    target.bExistingProfile = null;

    bNewProfileView.setOnClickListener(null);
    bNewProfileView = null;
    bExistingProfileView.setOnClickListener(null);
    bExistingProfileView = null;
    // Matches the optional lookup above; without the check unbind would throw NullPointerException
    // for a layout with no cancel button.
    if (bCancelView != null) {
      bCancelView.setOnClickListener(null);
      bCancelView = null;
    }
  }
}

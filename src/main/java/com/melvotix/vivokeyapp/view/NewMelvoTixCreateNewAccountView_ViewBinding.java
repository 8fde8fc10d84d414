/*
 * Binds NewMelvoTixCreateNewAccountView's name and email edit texts and avatar image by id. Taps
 * on the avatar, create-profile and back views go to the target's avatarClicked,
 * createProfileClicked and backClicked. The clickable views are kept here. unbind nulls the three
 * target fields and detaches all three listeners, throwing on a second call.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class NewMelvoTixCreateNewAccountView_ViewBinding implements Unbinder {
  private NewMelvoTixCreateNewAccountView target;

  private View ivAvatarView;

  private View bCreateProfileView;

  private View bBackView;

  public NewMelvoTixCreateNewAccountView_ViewBinding(NewMelvoTixCreateNewAccountView target) {
    this(target, target);
  }

  public NewMelvoTixCreateNewAccountView_ViewBinding(
      final NewMelvoTixCreateNewAccountView target, View source) {
    this.target = target;

    View view;
    target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
    // ivAvatar is both a stored field and a click source, so it is looked up once and then cast;
    // its id is written in camel case, unlike the others, and must match the layout exactly.
    view = Utils.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar' and method 'avatarClicked'");
    target.ivAvatar = Utils.castView(view, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    ivAvatarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.avatarClicked();
      }
    });
    // Create and back get no target field; only this object and their listeners reference them.
    view = Utils.findRequiredView(source, R.id.b_create_profile, "method 'createProfileClicked'");
    bCreateProfileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createProfileClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_back, "method 'backClicked'");
    bBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // The local copy lets the target's fields be cleared after this.target is nulled.
    NewMelvoTixCreateNewAccountView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etName = null;
    target.etEmail = null;
    target.ivAvatar = null;

    // Each listener captured target and would keep calling it, so all three are removed along with
    // the references.
    ivAvatarView.setOnClickListener(null);
    ivAvatarView = null;
    bCreateProfileView.setOnClickListener(null);
    bCreateProfileView = null;
    bBackView.setOnClickListener(null);
    bBackView = null;
  }
}

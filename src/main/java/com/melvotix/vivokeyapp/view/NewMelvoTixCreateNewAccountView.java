/*
 * Collects a name and email for a new profile, shows an avatar image, and hands create, avatar and
 * back taps to an optional EventHandler. After ButterKnife.bind fills the fields in
 * onFinishInflate, the avatar view goes to Pic.displayScaledPicAsync with the key avatar_incoming.
 * A create tap passes the current text of both fields to the handler.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.Pic;

public class NewMelvoTixCreateNewAccountView extends ScrollView {

  public interface EventHandler {
    void onCreateProfilePressed(String name, String email);
    void onAvatarPressed();
    void onCancelPressed();
  }
  private EventHandler eventHandler = null;

  public NewMelvoTixCreateNewAccountView(Context context) {
    super(context);
  }

  public NewMelvoTixCreateNewAccountView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NewMelvoTixCreateNewAccountView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public NewMelvoTixCreateNewAccountView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    ButterKnife.bind(this);
    // Must follow bind, since ivAvatar is still null before it.
    Pic.displayScaledPicAsync(getContext(), this, ivAvatar, "avatar_incoming");
  }

  public void setEventHandler(EventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }

  EditText etName;

  EditText etEmail;

  ImageView ivAvatar;

  /**
   * Returns whatever is typed, possibly empty; nothing here trims or validates it.
   */
  public String getName() {
    return etName.getText().toString();
  }

  public String getEmail() {
    return etEmail.getText().toString();
  }

  /**
   * A null argument leaves the field as it is rather than clearing it; an empty string does clear
   * it.
   */
  public void setName(String name) {

    if (name != null) {
      etName.setText(name);
    }
  }
  public void setEmail(String email) {
    if (email != null) {
      etEmail.setText(email);
    }
  }

  /**
   * Reads both fields at tap time with no checks, so the handler may receive empty strings and
   * must validate them itself.
   */
  public void createProfileClicked() {
    if (eventHandler != null) {
      eventHandler.onCreateProfilePressed(etName.getText().toString(), etEmail.getText().toString());
    }
  }

  /**
   * The back button maps to the handler's onCancelPressed.
   */
  public void backClicked() {
    if (eventHandler != null) {
      eventHandler.onCancelPressed();
    }
  }

  public void avatarClicked() {
    if (eventHandler != null) {
      eventHandler.onAvatarPressed();
    }
  }

}

/*
 * Asks whether to create a new account or use an existing one, with a cancel option, and relays
 * each choice to an optional EventHandler. The three package-private press methods are the click
 * targets the binding wires up, and the two profile buttons are also stored as fields.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

public class NewMelvoTixAskIfNewAccountView extends RelativeLayout {

  public interface EventHandler {
    void newAccountPressed();
    void existingAccountPressed();
    void cancelPressed();
  }
  /**
   * Null until setEventHandler is called; each press method checks it, so taps before then are
   * dropped.
   */
  private EventHandler eventHandler = null;
  public void setEventHandler(EventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }

  public NewMelvoTixAskIfNewAccountView(Context context) {
    super(context);
  }

  public NewMelvoTixAskIfNewAccountView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NewMelvoTixAskIfNewAccountView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public NewMelvoTixAskIfNewAccountView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    ButterKnife.bind(this);
  }

  Button bNewProfile;
  /**
   * Profile wording maps to the handler's account wording: a new-profile tap calls
   * newAccountPressed.
   */
  void newProfilePressed() {
    if (eventHandler != null) {
      eventHandler.newAccountPressed();
    }
  }

  Button bExistingProfile;
  void existingProfilePressed() {
    if (eventHandler != null) {
      eventHandler.existingAccountPressed();
    }
  }

  /**
   * Reached only when the layout contains b_cancel, since the binding treats that button as
   * optional.
   */
  void cancelPressed() {
    if (eventHandler != null) {
      eventHandler.cancelPressed();
    }
  }

}

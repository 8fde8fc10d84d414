package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.Pic;
import com.melvotix.vivokeyapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable form for the signed-in user's name, email, introduction, links and avatar. Every
 * edit is reported to the delegate as it happens; text put in by the setters is not.
 */
public class SettingsProfileEditView extends ScrollView {

  public interface SettingsProfileEditEventsDelegate {
    void onCrossPressed();
    void onNameChanged(String name);
    void onEmailChanged(String email);
    void onIntroductionChanged(String text);
    void onLinksChanged(List<Link> links);
    void onAvatarPressed();
    void onCancelPressed();
    void onUpdatePressed();
    void onVerifyEmailPressed();
  }

  public static class Link {
    public String text;

    public Link(String text) {
      this.text = text;
    }
  }

  /**
   * States for setVerifyEmailState. REQUESTED covers both the request in progress (no message)
   * and its success (with a message); the button stays disabled in both.
   */
  public static final int VERIFY_EMAIL_VERIFIED = 0;
  public static final int VERIFY_EMAIL_OFFERED = 1;
  public static final int VERIFY_EMAIL_REQUESTED = 2;
  public static final int VERIFY_EMAIL_FAILED = 3;

  ImageButton ibBack;
  ImageView ivAvatar;
  ImageView ivAvatarSwirl;
  EditText etName;
  EditText etEmail;
  EditText etIntroduction;
  LinearLayout llLinks;
  Button bVerifyEmail;
  TextView tvVerifyEmailState;
  Button bCancel;
  Button bUpdate;

  private SettingsProfileEditEventsDelegate delegate = null;
  private Animation spinAnimation;
  private int verifyEmailState = VERIFY_EMAIL_OFFERED;
  // True while a setter fills in text, so the watchers do not report it as an edit.
  private boolean settingText = false;

  public SettingsProfileEditView(Context context) {
    super(context);
  }

  public SettingsProfileEditView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SettingsProfileEditView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public SettingsProfileEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Must run first: the avatar and the link list below use the bound fields.
    ButterKnife.bind(this);
    spinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spin);
    setLinks(new ArrayList<Link>());
    avatarChanged();
  }

  public void setDelegate(SettingsProfileEditEventsDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * Shows the picked (incoming) avatar if there is one, else the stored avatar, else the
   * placeholder. Call it on the UI thread after a new picture has been stored.
   */
  public void avatarChanged() {
    Context context = getContext();
    if (Pic.incomingAvatarExists(context)) {
      Pic.displayScaledPicAsync(context, this, ivAvatar, "avatar_incoming");
    } else if (Pic.fullAvatarExists(context)) {
      Pic.displayScaledPicAsync(context, this, ivAvatar, "avatar");
    } else {
      ivAvatar.setImageResource(R.mipmap.avatar_placeholder);
    }
  }

  /**
   * null leaves the current text unchanged.
   */
  public void setName(String name) {
    setText(etName, name);
  }

  public void setEmail(String email) {
    setText(etEmail, email);
  }

  public void setIntroduction(String text) {
    setText(etIntroduction, text);
  }

  private void setText(EditText editText, String text) {
    if (text != null) {
      settingText = true;
      editText.setText(text);
      settingText = false;
    }
  }

  public void setVerifiedEmail(boolean verified) {
    setVerifyEmailState(verified ? VERIFY_EMAIL_VERIFIED : VERIFY_EMAIL_OFFERED, null);
  }

  /**
   * VERIFIED hides the button and says so; OFFERED shows the button alone; REQUESTED disables it
   * and shows the message (a sending note when null); FAILED shows the message and enables the
   * button again for a retry.
   */
  public void setVerifyEmailState(int state, String message) {
    verifyEmailState = state;
    bVerifyEmail.setVisibility(state == VERIFY_EMAIL_VERIFIED ? GONE : VISIBLE);
    bVerifyEmail.setEnabled(state == VERIFY_EMAIL_OFFERED || state == VERIFY_EMAIL_FAILED);
    String text = message;
    if (state == VERIFY_EMAIL_VERIFIED) {
      text = getContext().getString(R.string.profile_edit_email_verified);
    } else if (state == VERIFY_EMAIL_OFFERED) {
      text = null;
    } else if (state == VERIFY_EMAIL_REQUESTED && message == null) {
      text = getContext().getString(R.string.profile_edit_verify_email_sending);
    }
    tvVerifyEmailState.setText(text == null ? "" : text);
    tvVerifyEmailState.setVisibility(text == null ? GONE : VISIBLE);
  }

  /**
   * Shows one field per link plus an empty one for adding a link.
   */
  public void setLinks(List<Link> links) {
    settingText = true;
    llLinks.removeAllViews();
    for (Link link : links) {
      addLinkField(link.text);
    }
    addLinkField("");
    settingText = false;
  }

  private void addLinkField(String text) {
    EditText field = new EditText(getContext());
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    field.setHint(R.string.profile_edit_link_hint);
    field.setText(text);
    field.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (!settingText) {
          linksEdited();
        }
      }
    });
    llLinks.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Keeps one empty field at the end, and reports the non-empty fields in order.
   */
  private void linksEdited() {
    int count = llLinks.getChildCount();
    if (count == 0 || ((EditText) llLinks.getChildAt(count - 1)).length() != 0) {
      addLinkField("");
    }
    List<Link> links = new ArrayList<>();
    for (int i = 0; i < llLinks.getChildCount(); i++) {
      String text = ((EditText) llLinks.getChildAt(i)).getText().toString().trim();
      if (!text.isEmpty()) {
        links.add(new Link(text));
      }
    }
    if (delegate != null) {
      delegate.onLinksChanged(links);
    }
  }

  /**
   * Clearing first lets animateSwirl(false) stop a running spin. The swirl shows only while it
   * spins.
   */
  public void animateSwirl(boolean animate) {
    ivAvatarSwirl.clearAnimation();
    ivAvatarSwirl.setVisibility(animate ? VISIBLE : INVISIBLE);
    if (animate) {
      ivAvatarSwirl.startAnimation(spinAnimation);
    }
  }

  public void enableButtons(boolean enabled) {
    ibBack.setEnabled(enabled);
    bCancel.setEnabled(enabled);
    bUpdate.setEnabled(enabled);
  }

  void onNameTextChanged(CharSequence text) {
    if (!settingText && delegate != null) {
      delegate.onNameChanged(text.toString());
    }
  }

  /**
   * An edited address is no longer the verified one, so verification is offered again.
   */
  void onEmailTextChanged(CharSequence text) {
    if (!settingText) {
      if (verifyEmailState == VERIFY_EMAIL_VERIFIED) {
        setVerifyEmailState(VERIFY_EMAIL_OFFERED, null);
      }
      if (delegate != null) {
        delegate.onEmailChanged(text.toString());
      }
    }
  }

  void onIntroductionTextChanged(CharSequence text) {
    if (!settingText && delegate != null) {
      delegate.onIntroductionChanged(text.toString());
    }
  }

  public void crossClicked() {
    if (delegate != null) {
      delegate.onCrossPressed();
    }
  }

  public void avatarClicked() {
    if (delegate != null) {
      delegate.onAvatarPressed();
    }
  }

  public void verifyEmailClicked() {
    if (delegate != null) {
      delegate.onVerifyEmailPressed();
    }
  }

  public void cancelClicked() {
    if (delegate != null) {
      delegate.onCancelPressed();
    }
  }

  public void updateClicked() {
    if (delegate != null) {
      delegate.onUpdatePressed();
    }
  }
}

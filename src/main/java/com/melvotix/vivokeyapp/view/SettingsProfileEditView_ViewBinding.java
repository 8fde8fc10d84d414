/*
 * Connects a SettingsProfileEditView to its layout. The constructor looks up each required view by
 * id, casts it and stores it in the target's fields. It then attaches debounced click listeners
 * that call the target's crossClicked, avatarClicked, verifyEmailClicked, cancelClicked and
 * updateClicked, and text watchers that pass each new name, email or introduction text to the
 * target. unbind undoes this once: it removes the three watchers and five click listeners and
 * nulls every bound field, so the target keeps no views after its layout is gone. The constructor
 * must run first, and unbind may run only one time.
 */
package com.melvotix.vivokeyapp.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

/**
 * Binds the profile form's fields, wires the cross, avatar, verify, cancel and update clicks, and
 * forwards text changes of the name, email and introduction fields.
 */
public class SettingsProfileEditView_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; once it is null, the binding is spent.
   */
  private SettingsProfileEditView target;

  // Kept so unbind can detach the listeners; a watcher must be removed by the same instance.
  private View bBackView;
  private View ivAvatarView;
  private View bVerifyEmailView;
  private View bCancelView;
  private View bUpdateView;
  private TextWatcher nameWatcher;
  private TextWatcher emailWatcher;
  private TextWatcher introductionWatcher;

  /**
   * Uses the target itself as the root to search, which the language allows only because the
   * target is a View whose own children carry these ids.
   */
  public SettingsProfileEditView_ViewBinding(SettingsProfileEditView target) {
    this(target, target);
  }

  public SettingsProfileEditView_ViewBinding(final SettingsProfileEditView target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if source has no view with this id. The description string names the
    // field and the method, so the error says which binding failed.
    view = Utils.findRequiredView(source, R.id.b_back, "field 'ibBack' and method 'crossClicked'");
    target.ibBack = Utils.castView(view, R.id.b_back, "field 'ibBack'", ImageButton.class);
    // Kept as a plain View so that unbind can still clear its listener after target.ibBack has
    // been set to null.
    bBackView = view;
    // DebouncingOnClickListener ignores clicks that come right after one it has already handled,
    // so a quick double tap calls crossClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.crossClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar' and method 'avatarClicked'");
    target.ivAvatar = Utils.castView(view, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    ivAvatarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.avatarClicked();
      }
    });
    // Views that need no listener are found and cast in a single step.
    target.ivAvatarSwirl = Utils.findRequiredViewAsType(source, R.id.ivAvatarSwirl, "field 'ivAvatarSwirl'", ImageView.class);
    target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
    // Runs on every edit, setText included, and forwards the whole current text; the start, before
    // and count arguments are dropped.
    nameWatcher = new SimpleWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onNameTextChanged(p0);
      }
    };
    target.etName.addTextChangedListener(nameWatcher);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
    emailWatcher = new SimpleWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onEmailTextChanged(p0);
      }
    };
    target.etEmail.addTextChangedListener(emailWatcher);
    target.etIntroduction = Utils.findRequiredViewAsType(source, R.id.et_introduction, "field 'etIntroduction'", EditText.class);
    introductionWatcher = new SimpleWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onIntroductionTextChanged(p0);
      }
    };
    target.etIntroduction.addTextChangedListener(introductionWatcher);
    target.llLinks = Utils.findRequiredViewAsType(source, R.id.ll_links, "field 'llLinks'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.b_verify_email, "field 'bVerifyEmail' and method 'verifyEmailClicked'");
    target.bVerifyEmail = Utils.castView(view, R.id.b_verify_email, "field 'bVerifyEmail'", Button.class);
    bVerifyEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.verifyEmailClicked();
      }
    });
    target.tvVerifyEmailState = Utils.findRequiredViewAsType(source, R.id.tv_verify_email_state, "field 'tvVerifyEmailState'", TextView.class);
    view = Utils.findRequiredView(source, R.id.b_cancel, "field 'bCancel' and method 'cancelClicked'");
    target.bCancel = Utils.castView(view, R.id.b_cancel, "field 'bCancel'", Button.class);
    bCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_update, "field 'bUpdate' and method 'updateClicked'");
    target.bUpdate = Utils.castView(view, R.id.b_update, "field 'bUpdate'", Button.class);
    bUpdateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsProfileEditView target = this.target;
    // A second call to unbind throws here instead of touching fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the teardown steps, so even if one of them throws, any later unbind still
    // sees the binding as spent.
    this.target = null;

    // Watchers are removed while etName, etEmail and etIntroduction are still set. Nulling those
    // fields first would leave no field to remove the watchers through.
    target.etName.removeTextChangedListener(nameWatcher);
    target.etEmail.removeTextChangedListener(emailWatcher);
    target.etIntroduction.removeTextChangedListener(introductionWatcher);
    nameWatcher = null;
    emailWatcher = null;
    introductionWatcher = null;

    target.ibBack = null;
    target.ivAvatar = null;
    target.ivAvatarSwirl = null;
    target.etName = null;
    target.etEmail = null;
    target.etIntroduction = null;
    target.llLinks = null;
    target.bVerifyEmail = null;
    target.tvVerifyEmailState = null;
    target.bCancel = null;
    target.bUpdate = null;

    // Listeners are cleared through the stored views, because the matching target fields were
    // nulled above.
    bBackView.setOnClickListener(null);
    bBackView = null;
    ivAvatarView.setOnClickListener(null);
    ivAvatarView = null;
    bVerifyEmailView.setOnClickListener(null);
    bVerifyEmailView = null;
    bCancelView.setOnClickListener(null);
    bCancelView = null;
    bUpdateView.setOnClickListener(null);
    bUpdateView = null;
  }

  /**
   * Only onTextChanged is forwarded.
   */
  private abstract static class SimpleWatcher implements TextWatcher {
    /**
     * The empty before and after callbacks let each anonymous watcher above override onTextChanged
     * alone.
     */
    @Override
    public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
    }

    @Override
    public void afterTextChanged(Editable p0) {
    }
  }
}

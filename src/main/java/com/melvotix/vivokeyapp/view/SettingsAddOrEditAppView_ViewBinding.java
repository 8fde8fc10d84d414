/*
 * Wires SettingsAddOrEditAppView to its layout for ButterKnife. The constructor finds each
 * required view by ID in the source view, casts it and assigns it to the target's field. It then
 * attaches a debouncing click listener to the back button and a TextWatcher to each of the five
 * text fields that forwards onTextChanged to the target's matching handler. Each listened-to view
 * and its listener are kept in fields so unbind can detach those same objects later, and unbind
 * clears everything and may run only once.
 */
package com.melvotix.vivokeyapp.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class SettingsAddOrEditAppView_ViewBinding implements Unbinder {
  /**
   * This field becomes null after unbind, which is how a second unbind call is detected.
   */
  private SettingsAddOrEditAppView target;

  /**
   * The views are held as plain View and cast to TextView only when watchers are added or removed.
   */
  private View bBackView;

  private TextWatcher etNameTextWatcher;

  private View etNameView;

  private TextWatcher etDescriptionTextWatcher;

  private View etDescriptionView;

  private TextWatcher etChallengeMessageTextWatcher;

  private View etChallengeMessageView;

  private TextWatcher etRedirectUrlTextWatcher;

  private View etRedirectUrlView;

  private TextWatcher etCallbackUrlTextWatcher;

  private View etCallbackUrlView;

  public SettingsAddOrEditAppView_ViewBinding(SettingsAddOrEditAppView target) {
    // The one-argument form searches the target itself as the root, as ButterKnife.bind(this) in
    // the view does.
    this(target, target);
  }

  public SettingsAddOrEditAppView_ViewBinding(final SettingsAddOrEditAppView target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the ID is absent, and the description string names the field and
    // method in the message, so a layout missing b_back fails at bind time rather than with a
    // later null.
    view = Utils.findRequiredView(source, R.id.b_back, "field 'ibBack' and method 'onCrossButtonPressed'");
    // castView checks the view's type and reports a mismatch using the same field description.
    target.ibBack = Utils.castView(view, R.id.b_back, "field 'ibBack'", ImageButton.class);
    bBackView = view;
    // The debouncing listener drops rapid repeat clicks, so one tap gives one onCrossButtonPressed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCrossButtonPressed();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pbProgressBar, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.et_name, "field 'etName' and method 'onNameChanged'");
    target.etName = Utils.castView(view, R.id.et_name, "field 'etName'", EditText.class);
    // Only onTextChanged forwards anything; the before and after callbacks stay empty because the
    // view binds only the TEXT_CHANGED callback.
    etNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // castParam casts the CharSequence to the Editable type that onNameChanged declares, and
        // its message names both methods if the cast fails.
        target.onNameChanged(Utils.castParam(p0, "onTextChanged", 0, "onNameChanged", 0, Editable.class));
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etNameTextWatcher);
    // Kept so unbind can remove this exact watcher from this exact view.
    etNameView = view;
    // The same steps of find, cast, watch and remember repeat for each remaining text field.
    view = Utils.findRequiredView(source, R.id.et_description, "field 'etDescription' and method 'onDescriptionChanged'");
    target.etDescription = Utils.castView(view, R.id.et_description, "field 'etDescription'", EditText.class);
    etDescriptionTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onDescriptionChanged(Utils.castParam(p0, "onTextChanged", 0, "onDescriptionChanged", 0, Editable.class));
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etDescriptionTextWatcher);
    etDescriptionView = view;
    view = Utils.findRequiredView(source, R.id.et_challenge_message, "field 'etChallengeMessage' and method 'onMessageChanged'");
    target.etChallengeMessage = Utils.castView(view, R.id.et_challenge_message, "field 'etChallengeMessage'", EditText.class);
    etChallengeMessageTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onMessageChanged(Utils.castParam(p0, "onTextChanged", 0, "onMessageChanged", 0, Editable.class));
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etChallengeMessageTextWatcher);
    etChallengeMessageView = view;
    view = Utils.findRequiredView(source, R.id.et_redirect_url, "field 'etRedirectUrl' and method 'onRedirectUrlChanged'");
    target.etRedirectUrl = Utils.castView(view, R.id.et_redirect_url, "field 'etRedirectUrl'", EditText.class);
    etRedirectUrlTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onRedirectUrlChanged(Utils.castParam(p0, "onTextChanged", 0, "onRedirectUrlChanged", 0, Editable.class));
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etRedirectUrlTextWatcher);
    etRedirectUrlView = view;
    view = Utils.findRequiredView(source, R.id.et_callback_url, "field 'etCallbackUrl' and method 'onCallbackUrlChanged'");
    target.etCallbackUrl = Utils.castView(view, R.id.et_callback_url, "field 'etCallbackUrl'", EditText.class);
    etCallbackUrlTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onCallbackUrlChanged(Utils.castParam(p0, "onTextChanged", 0, "onCallbackUrlChanged", 0, Editable.class));
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etCallbackUrlTextWatcher);
    etCallbackUrlView = view;
    // The container has no listener, so no view for it needs saving.
    target.llFragContainer = Utils.findRequiredViewAsType(source, R.id.ll_settings_add_or_edit_app_frag_container, "field 'llFragContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SettingsAddOrEditAppView target = this.target;
    // A second unbind throws instead of trying to detach listeners from views already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any method of the view that uses these fields would hit a null until it is bound
    // again.
    target.ibBack = null;
    target.progressBar = null;
    target.etName = null;
    target.etDescription = null;
    target.etChallengeMessage = null;
    target.etRedirectUrl = null;
    target.etCallbackUrl = null;
    target.llFragContainer = null;

    // Listeners are removed through the saved views rather than the target's fields, because those
    // fields were just cleared.
    bBackView.setOnClickListener(null);
    bBackView = null;
    ((TextView) etNameView).removeTextChangedListener(etNameTextWatcher);
    etNameTextWatcher = null;
    etNameView = null;
    ((TextView) etDescriptionView).removeTextChangedListener(etDescriptionTextWatcher);
    etDescriptionTextWatcher = null;
    etDescriptionView = null;
    ((TextView) etChallengeMessageView).removeTextChangedListener(etChallengeMessageTextWatcher);
    etChallengeMessageTextWatcher = null;
    etChallengeMessageView = null;
    ((TextView) etRedirectUrlView).removeTextChangedListener(etRedirectUrlTextWatcher);
    etRedirectUrlTextWatcher = null;
    etRedirectUrlView = null;
    ((TextView) etCallbackUrlView).removeTextChangedListener(etCallbackUrlTextWatcher);
    etCallbackUrlTextWatcher = null;
    etCallbackUrlView = null;
  }
}

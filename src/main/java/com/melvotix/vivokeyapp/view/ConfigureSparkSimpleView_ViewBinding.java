/*
 * Wires ConfigureSparkSimpleView to its layout with three listener kinds: debounced clicks for the
 * profile option and Next, a checked-change listener for the URL option, and a focus listener for
 * the URL box. Each wired View is kept so unbind can clear that same listener type and null the
 * fields; unbind may run only once.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class ConfigureSparkSimpleView_ViewBinding implements Unbinder {
  private ConfigureSparkSimpleView target;

  private View rbProfileView;

  private View rbUrlView;

  private View etUrlView;

  private View bNextView;

  public ConfigureSparkSimpleView_ViewBinding(ConfigureSparkSimpleView target) {
    this(target, target);
  }

  public ConfigureSparkSimpleView_ViewBinding(final ConfigureSparkSimpleView target, View source) {
    this.target = target;

    View view;
    // The profile option is bound to a click handler, not a checked-change one, so
    // onProfileClicked fires only on a user tap.
    view = Utils.findRequiredView(source, R.id.rb_profile, "field 'rbProfile' and method 'onProfileClicked'");
    target.rbProfile = Utils.castView(view, R.id.rb_profile, "field 'rbProfile'", RadioButton.class);
    rbProfileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfileClicked();
      }
    });
    // The private option is bound as a field only, with no listener to remove later.
    target.rbPrivate = Utils.findRequiredViewAsType(source, R.id.rb_private, "field 'rbPrivate'", RadioButton.class);
    // A checked-change listener also fires when the state changes from code, not only from taps.
    view = Utils.findRequiredView(source, R.id.rb_url, "field 'rbUrl' and method 'onUrlCheckChanged'");
    target.rbUrl = Utils.castView(view, R.id.rb_url, "field 'rbUrl'", RadioButton.class);
    rbUrlView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // castParam narrows the CompoundButton to RadioButton to match the handler's parameter and
        // fails if the view is another type.
        target.onUrlCheckChanged(Utils.castParam(p0, "onCheckedChanged", 0, "onUrlCheckChanged", 0, RadioButton.class), p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.et_url, "field 'etUrl' and method 'onUrlFocusChanged'");
    target.etUrl = Utils.castView(view, R.id.et_url, "field 'etUrl'", EditText.class);
    etUrlView = view;
    // Focus changes are delivered as they happen, without debouncing.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onUrlFocusChanged(p1);
      }
    });
    // Next is bound only as a click target, with no field on the view.
    view = Utils.findRequiredView(source, R.id.b_next, "method 'onNextClicked'");
    bNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClicked();
      }
    });
  }

  /**
   * Each listener is cleared with the same setter used to attach it, so all three listener types
   * are detached.
   */
  @Override
  public void unbind() {
    ConfigureSparkSimpleView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rbProfile = null;
    target.rbPrivate = null;
    target.rbUrl = null;
    target.etUrl = null;

    // The view references are needed here to detach listeners, so they are nulled only afterwards.
    rbProfileView.setOnClickListener(null);
    rbProfileView = null;
    ((CompoundButton) rbUrlView).setOnCheckedChangeListener(null);
    rbUrlView = null;
    etUrlView.setOnFocusChangeListener(null);
    etUrlView = null;
    bNextView.setOnClickListener(null);
    bNextView = null;
  }
}

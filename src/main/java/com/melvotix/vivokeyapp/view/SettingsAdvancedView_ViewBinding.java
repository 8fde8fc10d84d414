/*
 * Wires SettingsAdvancedView's package-private fields to views found by id under a source view,
 * and routes two clicks to its handler methods. The single-argument constructor uses the view
 * itself as the source. Each lookup is required and fails with the field or method named in its
 * message when the id is missing or the type is wrong. unbind reverses the wiring and can run only
 * once.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

import io.huannguyen.swipeablerv.view.SWRecyclerView;

public class SettingsAdvancedView_ViewBinding implements Unbinder {
  private SettingsAdvancedView target;

  /**
   * These views are kept so unbind can detach their click listeners.
   */
  private View viewCustomApplicationsHeader;

  private View viewChangePin;

  public SettingsAdvancedView_ViewBinding(SettingsAdvancedView target) {
    this(target, target);
  }

  public SettingsAdvancedView_ViewBinding(final SettingsAdvancedView target, View source) {
    this.target = target;

    View view;
    target.tvYourProfileInfo = Utils.findRequiredViewAsType(source, R.id.tv_your_profile_info, "field 'tvYourProfileInfo'", TextView.class);
    target.rvMobileDevices = Utils.findRequiredViewAsType(source, R.id.rv_mobile_devices, "field 'rvMobileDevices'", SWRecyclerView.class);
    target.rvOAuthTokens = Utils.findRequiredViewAsType(source, R.id.rv_oauth_tokens, "field 'rvOAuthTokens'", SWRecyclerView.class);
    target.rvCustomApplications = Utils.findRequiredViewAsType(source, R.id.rv_custom_applications, "field 'rvCustomApplications'", SWRecyclerView.class);
    target.pbProgressBar = Utils.findRequiredViewAsType(source, R.id.pbProgressBar, "field 'pbProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.ll_custom_applications_header, "method 'onCustomApplicationsHeaderPressed'");
    viewCustomApplicationsHeader = view;
    // DebouncingOnClickListener drops taps that follow too quickly after an accepted click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCustomApplicationsHeaderPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_change_pin, "method 'onChangePinPressed'");
    viewChangePin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChangePinPressed();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsAdvancedView target = this.target;
    // A second unbind finds target already null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvYourProfileInfo = null;
    target.rvMobileDevices = null;
    target.rvOAuthTokens = null;
    target.rvCustomApplications = null;
    target.pbProgressBar = null;

    viewCustomApplicationsHeader.setOnClickListener(null);
    viewCustomApplicationsHeader = null;
    viewChangePin.setOnClickListener(null);
    viewChangePin = null;
  }
}

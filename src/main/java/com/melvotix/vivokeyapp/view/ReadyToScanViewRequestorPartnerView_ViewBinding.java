/*
 * Fills the five child fields of a partner requestor panel by id on construction and nulls them on
 * unbind, which may run only once.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class ReadyToScanViewRequestorPartnerView_ViewBinding implements Unbinder {
  private ReadyToScanViewRequestorPartnerView target;

  public ReadyToScanViewRequestorPartnerView_ViewBinding(
      ReadyToScanViewRequestorPartnerView target) {
    // Using the panel as the source limits lookups to its own descendants.
    this(target, target);
  }

  public ReadyToScanViewRequestorPartnerView_ViewBinding(
      ReadyToScanViewRequestorPartnerView target, View source) {
    this.target = target;

    // An absent id or wrong view type throws here, with the quoted field name in the message.
    target.tvRequestorName = Utils.findRequiredViewAsType(source, R.id.tv_requestor_name, "field 'tvRequestorName'", TextView.class);
    // tv_requestor_explanation feeds the field tvDescription, so setRequestorDescription and
    // setRequestorChallengeMessage both write to that view.
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_requestor_explanation, "field 'tvDescription'", TextView.class);
    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_requestor_logo, "field 'ivLogo'", ImageView.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    target.rlRequestor = Utils.findRequiredViewAsType(source, R.id.rl_requestor, "field 'rlRequestor'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ReadyToScanViewRequestorPartnerView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields means a second call fails at the check.
    this.target = null;

    target.tvRequestorName = null;
    target.tvDescription = null;
    target.ivLogo = null;
    target.ivAvatar = null;
    target.rlRequestor = null;
  }
}

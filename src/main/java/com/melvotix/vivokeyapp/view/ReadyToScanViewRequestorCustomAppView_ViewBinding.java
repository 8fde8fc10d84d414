/*
 * Binds the four child fields of a custom-app requestor panel by id and clears them on unbind; a
 * second unbind throws IllegalStateException.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class ReadyToScanViewRequestorCustomAppView_ViewBinding implements Unbinder {
  private ReadyToScanViewRequestorCustomAppView target;

  public ReadyToScanViewRequestorCustomAppView_ViewBinding(
      ReadyToScanViewRequestorCustomAppView target) {
    // The panel is its own search root, so ids are looked up among its descendants.
    this(target, target);
  }

  public ReadyToScanViewRequestorCustomAppView_ViewBinding(
      ReadyToScanViewRequestorCustomAppView target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another type; the quoted text names
    // the field in that error.
    target.tvRequestorName = Utils.findRequiredViewAsType(source, R.id.tv_requestor_name, "field 'tvRequestorName'", TextView.class);
    target.tvRequestorDescription = Utils.findRequiredViewAsType(source, R.id.tv_requestor_description, "field 'tvRequestorDescription'", TextView.class);
    target.rlRequestor = Utils.findRequiredViewAsType(source, R.id.rl_requestor, "field 'rlRequestor'", RelativeLayout.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
  }

  @Override
  public void unbind() {
    ReadyToScanViewRequestorCustomAppView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeat call hit the check above.
    this.target = null;

    target.tvRequestorName = null;
    target.tvRequestorDescription = null;
    target.rlRequestor = null;
    target.ivAvatar = null;
  }
}

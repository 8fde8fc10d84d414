/*
 * Looks up the five child views that CreatingProfileView animates by their ids under a source view
 * and assigns them to its package-visible fields; unbind nulls them again. findRequiredViewAsType
 * fails when an id is missing or has the wrong type, so every layout using this view must contain
 * all five.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class CreatingProfileView_ViewBinding implements Unbinder {
  private CreatingProfileView target;

  public CreatingProfileView_ViewBinding(CreatingProfileView target) {
    this(target, target);
  }

  public CreatingProfileView_ViewBinding(CreatingProfileView target, View source) {
    this.target = target;

    target.ivAvatarSwirl = Utils.findRequiredViewAsType(source, R.id.ivAvatarSwirl, "field 'ivAvatarSwirl'", ImageView.class);
    target.ivAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    target.ivSpark = Utils.findRequiredViewAsType(source, R.id.iv_spark, "field 'ivSpark'", ImageView.class);
    target.ivChain = Utils.findRequiredViewAsType(source, R.id.iv_chain, "field 'ivChain'", ImageView.class);
    target.rlAction = Utils.findRequiredViewAsType(source, R.id.rl_action, "field 'rlAction'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CreatingProfileView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target before clearing the fields makes any second unbind throw instead of
    // repeating.
    this.target = null;

    target.ivAvatarSwirl = null;
    target.ivAvatar = null;
    target.ivSpark = null;
    target.ivChain = null;
    target.rlAction = null;
  }
}

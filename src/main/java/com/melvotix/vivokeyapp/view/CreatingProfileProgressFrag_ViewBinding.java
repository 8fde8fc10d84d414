/*
 * Binds the tv_blurb TextView found under a source view into the target's tvBlurb field, and nulls
 * it again on unbind. The one-argument constructor searches the target itself. Unbind clears its
 * target reference, so a second call throws IllegalStateException.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class CreatingProfileProgressFrag_ViewBinding implements Unbinder {
  private CreatingProfileProgressFrag target;

  public CreatingProfileProgressFrag_ViewBinding(CreatingProfileProgressFrag target) {
    this(target, target);
  }

  public CreatingProfileProgressFrag_ViewBinding(CreatingProfileProgressFrag target,
      View source) {
    this.target = target;

    target.tvBlurb = Utils.findRequiredViewAsType(source, R.id.tv_blurb, "field 'tvBlurb'", TextView.class);
  }

  @Override
  public void unbind() {
    CreatingProfileProgressFrag target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvBlurb = null;
  }
}

/*
 * Wires CreatingProfileCompleteFrag to its layout: it binds the name label, attaches a debounced
 * click listener on the configure button that calls onConfigureSparkClick, and keeps that button
 * so unbind can detach it.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class CreatingProfileCompleteFrag_ViewBinding implements Unbinder {
  private CreatingProfileCompleteFrag target;

  private View bConfigureSparkView;

  public CreatingProfileCompleteFrag_ViewBinding(CreatingProfileCompleteFrag target) {
    this(target, target);
  }

  public CreatingProfileCompleteFrag_ViewBinding(final CreatingProfileCompleteFrag target,
      View source) {
    this.target = target;

    View view;
    // Fails at construction if the label id is missing or is not a TextView.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.b_configure_spark, "method 'onConfigureSparkClick'");
    bConfigureSparkView = view;
    // The debounced listener keeps a rapid double tap from starting configuration twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfigureSparkClick();
      }
    });
  }

  /**
   * Clears the label field and the button listener; a second call throws.
   */
  @Override
  public void unbind() {
    CreatingProfileCompleteFrag target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;

    bConfigureSparkView.setOnClickListener(null);
    bConfigureSparkView = null;
  }
}

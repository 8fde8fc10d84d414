/*
 * Attaches a debounced click handler to the b_next view in SparkSetupCompleteView's layout and
 * detaches it on unbind. Construction throws if b_next is missing.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class SparkSetupCompleteView_ViewBinding implements Unbinder {
  private SparkSetupCompleteView target;

  private View bNextView;

  public SparkSetupCompleteView_ViewBinding(SparkSetupCompleteView target) {
    this(target, target);
  }

  public SparkSetupCompleteView_ViewBinding(final SparkSetupCompleteView target, View source) {
    this.target = target;

    View view;
    // Only a click method is bound, so no target field is set.
    view = Utils.findRequiredView(source, R.id.b_next, "method 'onGoToDashboardClicked'");
    bNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoToDashboardClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // Only the first unbind succeeds; target is set to null so a later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    bNextView.setOnClickListener(null);
    bNextView = null;
  }
}

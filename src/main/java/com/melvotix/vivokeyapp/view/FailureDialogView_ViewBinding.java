/*
 * Binds FailureDialogView's title and message text views by id and routes taps on the continue
 * button to target.continue_(). The button is kept only here so unbind can detach its listener;
 * unbind also nulls both target fields and throws if called twice.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class FailureDialogView_ViewBinding implements Unbinder {
  private FailureDialogView target;

  private View bContinueView;

  public FailureDialogView_ViewBinding(FailureDialogView target) {
    this(target, target);
  }

  public FailureDialogView_ViewBinding(final FailureDialogView target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'title'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'message'", TextView.class);
    // The button gets no field on the target; the description names just the handler, for the
    // error thrown if b_continue is missing.
    view = Utils.findRequiredView(source, R.id.b_continue, "method 'continue_'");
    bContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continue_();
      }
    });
  }

  @Override
  public void unbind() {
    FailureDialogView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.message = null;

    // The listener captured target, so it must be removed or taps would still reach the view.
    bContinueView.setOnClickListener(null);
    bContinueView = null;
  }
}

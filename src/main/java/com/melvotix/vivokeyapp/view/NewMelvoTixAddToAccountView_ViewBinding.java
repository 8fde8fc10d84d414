/*
 * Attaches click listeners to the continue and cancel buttons of a NewMelvoTixAddToAccountView
 * that call its add and cancel methods, and removes them in unbind. No target fields are written,
 * so unbind only detaches the two listeners.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class NewMelvoTixAddToAccountView_ViewBinding implements Unbinder {
  private NewMelvoTixAddToAccountView target;

  private View bContinueView;

  private View bCancelView;

  public NewMelvoTixAddToAccountView_ViewBinding(NewMelvoTixAddToAccountView target) {
    this(target, target);
  }

  public NewMelvoTixAddToAccountView_ViewBinding(final NewMelvoTixAddToAccountView target,
      View source) {
    this.target = target;

    View view;
    // The view with id b_continue drives add(); both ids are required, and a missing one throws
    // IllegalStateException at bind time.
    view = Utils.findRequiredView(source, R.id.b_continue, "method 'add'");
    bContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.add();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_cancel, "method 'cancel'");
    bCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    // No local copy of target is needed because no target fields are cleared afterward; a second
    // call still throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    bContinueView.setOnClickListener(null);
    bContinueView = null;
    bCancelView.setOnClickListener(null);
    bCancelView = null;
  }
}

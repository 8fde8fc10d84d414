/*
 * Wires ClaimMelvoTixAndAccountView to its layout: it looks up the PIN field, both buttons and the
 * progress bar, and attaches debounced click listeners that call claimClicked and cancelClicked.
 * The clicked Views are kept so unbind can detach the listeners and clear the fields; unbind works
 * only once.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class ClaimMelvoTixAndAccountView_ViewBinding implements Unbinder {
  private ClaimMelvoTixAndAccountView target;

  private View bContinueView;

  private View bCancelView;

  public ClaimMelvoTixAndAccountView_ViewBinding(ClaimMelvoTixAndAccountView target) {
    this(target, target);
  }

  public ClaimMelvoTixAndAccountView_ViewBinding(final ClaimMelvoTixAndAccountView target,
      View source) {
    this.target = target;

    View view;
    target.etPin = Utils.findRequiredViewAsType(source, R.id.et_pin, "field 'etPin'", EditText.class);
    // One lookup serves both the field and the click handler, then castView checks the type for
    // the field.
    view = Utils.findRequiredView(source, R.id.b_continue, "field 'bContinue' and method 'claimClicked'");
    target.bContinue = Utils.castView(view, R.id.b_continue, "field 'bContinue'", Button.class);
    // The untyped View is kept separately so unbind can remove its listener after the field is
    // nulled.
    bContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.claimClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_cancel, "field 'bCancel' and method 'cancelClicked'");
    target.bCancel = Utils.castView(view, R.id.b_cancel, "field 'bCancel'", Button.class);
    bCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelClicked();
      }
    });
    // A missing or mistyped progress bar id fails binding at construction, not later when progress
    // is shown.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ClaimMelvoTixAndAccountView target = this.target;
    // Unbinding twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etPin = null;
    target.bContinue = null;
    target.bCancel = null;
    target.progressBar = null;

    // Removing the listeners stops a late click from calling into a view whose fields are now
    // null.
    bContinueView.setOnClickListener(null);
    bContinueView = null;
    bCancelView.setOnClickListener(null);
    bCancelView = null;
  }
}

/*
 * Wires a ReadyToScanView to its layout. The constructor looks up eight child views by id, assigns
 * them to the view's fields, and attaches debouncing click listeners that call cancel, bigQuestion
 * and showSecretDevMenu on the view. The three clickable views are kept here so unbind can detach
 * their listeners after nulling the target's fields; a second unbind throws IllegalStateException.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class ReadyToScanView_ViewBinding implements Unbinder {
  private ReadyToScanView target;

  /**
   * These are read only by unbind, to remove the listeners.
   */
  private View bCancelClickView;
  private View bBigQuestionClickView;
  private View ivShowSecretDevMenuClickView;

  public ReadyToScanView_ViewBinding(ReadyToScanView target) {
    this(target, target);
  }

  /**
   * target is final because the anonymous listeners capture it.
   */
  public ReadyToScanView_ViewBinding(final ReadyToScanView target, View source) {
    this.target = target;

    target.fadeContainer = Utils.findRequiredViewAsType(source, R.id.rl_fade, "field 'fadeContainer'", RelativeLayout.class);
    target.scanContainer = Utils.findRequiredViewAsType(source, R.id.rl_scan, "field 'scanContainer'", RelativeLayout.class);
    target.readyToScanImage = Utils.findRequiredViewAsType(source, R.id.iv_image, "field 'readyToScanImage'", ImageView.class);
    View view;
    // Splitting the lookup into findRequiredView and castView lets the same View serve both the
    // field and the click listener; either step throws on an absent id or wrong type.
    view = Utils.findRequiredView(source, R.id.b_cancel, "field 'bCancel' and method 'cancel'");
    target.bCancel = Utils.castView(view, R.id.b_cancel, "field 'bCancel'", ImageButton.class);
    bCancelClickView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap normally reaches
    // cancel() once, and cancel() then forwards to the EventHandler if one is set.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_big_question, "field 'bBigQuestion' and method 'bigQuestion'");
    target.bBigQuestion = Utils.castView(view, R.id.b_big_question, "field 'bBigQuestion'", ImageButton.class);
    bBigQuestionClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.bigQuestion();
      }
    });
    target.ivBullseye = Utils.findRequiredViewAsType(source, R.id.ivBullseye, "field 'ivBullseye'", ImageView.class);
    target.rlRequestorContainer = Utils.findRequiredViewAsType(source, R.id.rl_requestor_container, "field 'rlRequestorContainer'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.b_secret_dev_menu, "field 'ivShowSecretDevMenu' and method 'showSecretDevMenu'");
    target.ivShowSecretDevMenu = Utils.castView(view, R.id.b_secret_dev_menu, "field 'ivShowSecretDevMenu'", ImageView.class);
    ivShowSecretDevMenuClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSecretDevMenu();
      }
    });
  }

  @Override
  public void unbind() {
    ReadyToScanView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fadeContainer = null;
    target.scanContainer = null;
    target.readyToScanImage = null;
    target.bCancel = null;
    target.bBigQuestion = null;
    target.ivBullseye = null;
    target.rlRequestorContainer = null;
    target.ivShowSecretDevMenu = null;

    // Removing the listeners stops later taps from calling into the unbound view.
    bCancelClickView.setOnClickListener(null);
    bCancelClickView = null;
    bBigQuestionClickView.setOnClickListener(null);
    bBigQuestionClickView = null;
    ivShowSecretDevMenuClickView.setOnClickListener(null);
    ivShowSecretDevMenuClickView = null;
  }
}

/*
 * Presents an add-or-cancel choice and forwards each button tap to an optional Delegate; the
 * buttons are hooked up by ButterKnife.bind during onFinishInflate.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

public class NewMelvoTixAddToAccountView extends RelativeLayout {

  public interface Delegate {
    void addPressed();
    void cancelPressed();
  }

  private Delegate delegate;

  public NewMelvoTixAddToAccountView(Context context) {
    super(context);
  }

  public NewMelvoTixAddToAccountView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NewMelvoTixAddToAccountView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public NewMelvoTixAddToAccountView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    ButterKnife.bind(this);
  }

  /**
   * Replaces any earlier delegate; passing null makes add and cancel no-ops.
   */
  public void setDelegate(Delegate del) {
    delegate = del;
  }

  /**
   * Run by the continue button's listener; ignored until a delegate is set.
   */
  public void add() {
    if (delegate != null) {
      delegate.addPressed();
    }
  }

  public void cancel() {
    if (delegate != null) {
      delegate.cancelPressed();
    }
  }

}

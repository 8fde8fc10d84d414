/*
 * Wires an EnterPinView to its layout. The two-argument constructor looks up each child by id from
 * source and stores the title, blurb and PIN text views in the target's fields. It also attaches
 * click listeners that forward digit, delete and back taps to the target's handler methods.
 * Clickable views are also kept in this object's own fields so unbind can later detach their
 * listeners. unbind may run once after construction: it nulls the target's fields and removes
 * every listener, and a second call throws.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class EnterPinView_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind treats null here as its already-cleared flag.
   */
  private EnterPinView target;

  /**
   * The clickable views are held only so unbind can remove their listeners; digit views also go
   * into target.digit0 to digit9, but the delete and back views exist only here.
   */
  private View tvDigit0View;

  private View tvDigit1View;

  private View tvDigit2View;

  private View tvDigit3View;

  private View tvDigit4View;

  private View tvDigit5View;

  private View tvDigit6View;

  private View tvDigit7View;

  private View tvDigit8View;

  private View tvDigit9View;

  private View tvDeleteView;

  private View bBackView;

  /**
   * Uses the target as its own lookup root, so its children must already be attached when this
   * runs.
   */
  public EnterPinView_ViewBinding(EnterPinView target) {
    this(target, target);
  }

  public EnterPinView_ViewBinding(final EnterPinView target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException naming the field if the id is absent
    // from source or the view is not a TextView, so a layout missing any of these ids fails at
    // bind time instead of leaving a null field.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvBlurb = Utils.findRequiredViewAsType(source, R.id.tv_blurb, "field 'tvBlurb'", TextView.class);
    target.tvBlurbShadow = Utils.findRequiredViewAsType(source, R.id.tv_blurb_shadow, "field 'tvBlurbShadow'", TextView.class);
    target.tsBlurb = Utils.findRequiredViewAsType(source, R.id.ts_blurb, "field 'tsBlurb'", TextSwitcher.class);
    // The six PIN cells are bound as plain text views; no listener is attached to them here, so
    // whatever they show comes from the target's own code.
    target.tvPin1 = Utils.findRequiredViewAsType(source, R.id.tv_pin1, "field 'tvPin1'", TextView.class);
    target.tvPin2 = Utils.findRequiredViewAsType(source, R.id.tv_pin2, "field 'tvPin2'", TextView.class);
    target.tvPin3 = Utils.findRequiredViewAsType(source, R.id.tv_pin3, "field 'tvPin3'", TextView.class);
    target.tvPin4 = Utils.findRequiredViewAsType(source, R.id.tv_pin4, "field 'tvPin4'", TextView.class);
    target.tvPin5 = Utils.findRequiredViewAsType(source, R.id.tv_pin5, "field 'tvPin5'", TextView.class);
    target.tvPin6 = Utils.findRequiredViewAsType(source, R.id.tv_pin6, "field 'tvPin6'", TextView.class);
    // Each digit key takes four steps: look the view up once (the description names both field and
    // handler for the error message), cast it to TextView for the target field, keep the raw view
    // for unbind, then attach a listener. Tapping key 7, for example, reaches
    // target.onDigit7Clicked() with no argument, so the digit is known only by which handler runs.
    view = Utils.findRequiredView(source, R.id.tv_digit0, "field 'digit0' and method 'onDigit0Clicked'");
    target.digit0 = Utils.castView(view, R.id.tv_digit0, "field 'digit0'", TextView.class);
    tvDigit0View = view;
    // DebouncingOnClickListener ignores clicks until it re-enables itself on a later main-thread
    // message, so two taps landing before then produce one handler call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // target here is the captured constructor parameter, not this.target, so the listener
        // keeps calling the view after unbind unless removed; that is why unbind detaches every
        // listener.
        target.onDigit0Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_digit1, "field 'digit1' and method 'onDigit1Clicked'");
    target.digit1 = Utils.castView(view, R.id.tv_digit1, "field 'digit1'", TextView.class);
    tvDigit1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDigit1Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_digit2, "field 'digit2' and method 'onDigit2Clicked'");
    target.digit2 = Utils.castView(view, R.id.tv_digit2, "field 'digit2'", TextView.class);
    tvDigit2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDigit2Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_digit3, "field 'digit3' and method 'onDigit3Clicked'");
    target.digit3 = Utils.castView(view, R.id.tv_digit3, "field 'digit3'", TextView.class);
    tvDigit3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDigit3Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_digit4, "field 'digit4' and method 'onDigit4Clicked'");
    target.digit4 = Utils.castView(view, R.id.tv_digit4, "field 'digit4'", TextView.class);
    tvDigit4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDigit4Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_digit5, "field 'digit5' and method 'onDigit5Clicked'");
    target.digit5 = Utils.castView(view, R.id.tv_digit5, "field 'digit5'", TextView.class);
    tvDigit5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDigit5Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_digit6, "field 'digit6' and method 'onDigit6Clicked'");
    target.digit6 = Utils.castView(view, R.id.tv_digit6, "field 'digit6'", TextView.class);
    tvDigit6View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDigit6Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_digit7, "field 'digit7' and method 'onDigit7Clicked'");
    target.digit7 = Utils.castView(view, R.id.tv_digit7, "field 'digit7'", TextView.class);
    tvDigit7View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDigit7Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_digit8, "field 'digit8' and method 'onDigit8Clicked'");
    target.digit8 = Utils.castView(view, R.id.tv_digit8, "field 'digit8'", TextView.class);
    tvDigit8View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDigit8Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_digit9, "field 'digit9' and method 'onDigit9Clicked'");
    target.digit9 = Utils.castView(view, R.id.tv_digit9, "field 'digit9'", TextView.class);
    tvDigit9View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDigit9Clicked();
      }
    });
    // Delete and back are only click sources with no target field, so the lookup skips the cast
    // and the description names just the method.
    view = Utils.findRequiredView(source, R.id.tv_delete, "method 'onDeleteClicked'");
    tvDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_back, "method 'onBackClicked'");
    bBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local before this.target is nulled so the rest of the method can still clear the
    // target's fields.
    EnterPinView target = this.target;
    // A second unbind finds null here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this block the target's view fields are null, so EnterPinView code reading them after
    // unbind gets null.
    target.tvTitle = null;
    target.tvBlurb = null;
    target.tvBlurbShadow = null;
    target.tsBlurb = null;
    target.tvPin1 = null;
    target.tvPin2 = null;
    target.tvPin3 = null;
    target.tvPin4 = null;
    target.tvPin5 = null;
    target.tvPin6 = null;
    target.digit0 = null;
    target.digit1 = null;
    target.digit2 = null;
    target.digit3 = null;
    target.digit4 = null;
    target.digit5 = null;
    target.digit6 = null;
    target.digit7 = null;
    target.digit8 = null;
    target.digit9 = null;

    // Listeners are removed through this object's own references; delete and back have no other
    // reference, and the target's digit fields were already cleared above.
    tvDigit0View.setOnClickListener(null);
    tvDigit0View = null;
    tvDigit1View.setOnClickListener(null);
    tvDigit1View = null;
    tvDigit2View.setOnClickListener(null);
    tvDigit2View = null;
    tvDigit3View.setOnClickListener(null);
    tvDigit3View = null;
    tvDigit4View.setOnClickListener(null);
    tvDigit4View = null;
    tvDigit5View.setOnClickListener(null);
    tvDigit5View = null;
    tvDigit6View.setOnClickListener(null);
    tvDigit6View = null;
    tvDigit7View.setOnClickListener(null);
    tvDigit7View = null;
    tvDigit8View.setOnClickListener(null);
    tvDigit8View = null;
    tvDigit9View.setOnClickListener(null);
    tvDigit9View = null;
    tvDeleteView.setOnClickListener(null);
    tvDeleteView = null;
    bBackView.setOnClickListener(null);
    bBackView = null;
  }
}

/*
 * PIN keypad layout. Ten digit keys fill a six-slot PIN from left to right, delete empties the
 * rightmost filled slot, and every change redraws six bullet views. Once the last slot is filled,
 * the digits are joined and passed to EventHandler.onPinSet, and back calls onCancel. Callers
 * switch the blurb text through a TextSwitcher, set the title, block input with setButtonsEnabled
 * and reset with clearPin.
 */
package com.melvotix.vivokeyapp.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.R;

public class EnterPinView extends RelativeLayout {

  private static final String PIN_BULLET = "\u25CF";
  /**
   * PIN_LENGTH must match the six tvPin views.
   */
  private static final int PIN_LENGTH = 6;

  TextView digit0;
  TextView digit1;
  TextView digit2;
  TextView digit3;
  TextView digit4;
  TextView digit5;
  TextView digit6;
  TextView digit7;
  TextView digit8;
  TextView digit9;

  TextView tvTitle;
  TextSwitcher tsBlurb;
  TextView tvBlurb;
  TextView tvBlurbShadow;
  TextView tvPin1;
  TextView tvPin2;
  TextView tvPin3;
  TextView tvPin4;
  TextView tvPin5;
  TextView tvPin6;

  /**
   * A null entry means an empty slot. Filled slots always form a prefix of the array, because add
   * fills the first null and delete clears the last non-null.
   */
  private String[] pin = new String[PIN_LENGTH];

  private boolean buttonsEnabled = true;
  private EventHandler eventHandler;

  public void setEventHandler(EventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }

  public EnterPinView(Context context) {
    super(context);
  }

  public EnterPinView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EnterPinView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public EnterPinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  private TextView[] pinViews;
  private Vibrator vibrator;

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    ButterKnife.bind(this);
    Context context = getContext();
    tsBlurb.setInAnimation(context, android.R.anim.slide_in_left);
    tsBlurb.setOutAnimation(context, android.R.anim.slide_out_right);
    // The blurb views are moved from this layout into the switcher, so it has the two TextViews it
    // alternates between when setText is called.
    removeView(tvBlurb);
    removeView(tvBlurbShadow);
    tsBlurb.addView(tvBlurb);
    tsBlurb.addView(tvBlurbShadow);

    // Index i maps to tvPin(i+1), the order in which setPin draws bullets.
    pinViews = new TextView[PIN_LENGTH];
    pinViews[0] = tvPin1;
    pinViews[1] = tvPin2;
    pinViews[2] = tvPin3;
    pinViews[3] = tvPin4;
    pinViews[4] = tvPin5;
    pinViews[5] = tvPin6;

    for (int i = 0; i < PIN_LENGTH; i++) {
      pin[i] = null;
    }
    setPin();

    // Fetched once here; flashDigit uses it on every accepted key press.
    vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
  }

  private void onDigitClicked(String digit, TextView view) {
    // While disabled, taps neither change the PIN nor flash or vibrate.
    if (!buttonsEnabled) {
      return;
    }

    add(digit);
    flashDigit(view);
  }

  void onDigit0Clicked() {
    onDigitClicked("0", digit0);
  }
  void onDigit1Clicked() {
    onDigitClicked("1", digit1);
  }
  void onDigit2Clicked() {
    onDigitClicked("2", digit2);
  }
  void onDigit3Clicked() {
    onDigitClicked("3", digit3);
  }
  void onDigit4Clicked() {
    onDigitClicked("4", digit4);
  }
  void onDigit5Clicked() {
    onDigitClicked("5", digit5);
  }
  void onDigit6Clicked() {
    onDigitClicked("6", digit6);
  }
  void onDigit7Clicked() {
    onDigitClicked("7", digit7);
  }
  void onDigit8Clicked() {
    onDigitClicked("8", digit8);
  }
  void onDigit9Clicked() {
    onDigitClicked("9", digit9);
  }

  /**
   * Each accepted key press gives a 50 ms vibration and fades the key's background from aquamarine
   * to transparent over 250 ms, interpolating through ARGB.
   */
  private void flashDigit(final TextView digit) {
    vibrator.vibrate(50);
    Resources resources = getResources();
    int fromColor = resources.getColor(R.color.vivoAquamarine);
    int toColor = resources.getColor(R.color.vivoTransparent);
    ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
    animator.setDuration(250);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        digit.setBackgroundColor((int) animation.getAnimatedValue());
      }
    });
    animator.start();
  }

  void onDeleteClicked() {
    // Scanning from the end clears the last filled slot; on an empty PIN nothing changes.
    for (int i = pin.length - 1; i >= 0; i--) {
      if (pin[i] != null) {
        pin[i] = null;
        break;
      }
    }
    setPin();
  }

  void onBackClicked() {
    if (eventHandler != null) {
      eventHandler.onCancel();
    }
  }

  public void clearPin() {
    for (int i = 0; i < PIN_LENGTH; i++) {
      pin[i] = null;
    }
    setPin();
  }

  public void useRequestText() {
    setBlurb(R.string.pin_request_message, false);
  }

  public void useConfirmText() {
    setBlurb(R.string.pin_confirm_message, false);
  }

  public interface EventHandler {
    void onPinSet(String pin);
    void onCancel();
  }

  public void setBlurb(int resourceId, boolean gross) {
    CharSequence text = getResources().getText(resourceId);
    tsBlurb.setText(text);
  }

  public void setButtonsEnabled(boolean enabled) {
    buttonsEnabled = enabled;
  }

  public void setTitle(int stringId) {
    tvTitle.setText(stringId);
  }

  public void showPinMismatchText() {
    VivoViewUtil.showToast(this, "PINs do not match.");
  }

  /**
   * With all six slots full the digit is dropped, yet maybeDoPinEntered still runs. Each further
   * press therefore reports the same PIN again unless input is disabled or the PIN is cleared.
   */
  private void add(String value) {
    for (int i = 0; i < PIN_LENGTH; i++) {
      if (pin[i] == null) {
        pin[i] = value;
        break;
      }
    }
    setPin();
    maybeDoPinEntered();
  }

  private void setPin() {
    // pinViews is null until onFinishInflate has run, so earlier calls only update the pin array.
    if (pinViews != null) {
      for (int i = 0; i < PIN_LENGTH; i++) {
        pinViews[i].setText(pin[i] == null ? "" : PIN_BULLET);
      }
    }
  }

  private void maybeDoPinEntered() {
    // If we have 6 characters, then we're done with pin entry
    if (pin[PIN_LENGTH - 1] == null || eventHandler == null) {
      return;
    }
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < PIN_LENGTH; i++) {
      builder.append(pin[i]);
    }
    eventHandler.onPinSet(builder.toString());
  }
}

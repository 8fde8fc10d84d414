/*
 * Animates a profile-linking sequence in stages that callers run in order. After inflation it
 * binds its child views, loads the spin animation and requests the incoming avatar image.
 * animateSwirl toggles the swirl. showLinkingSpark lifts the avatar onto the rlAction panel and
 * drops a pulsing chain and a spark below it. showProfileCreated fades the chain and moves the
 * spark onto the avatar's lower-right corner.
 */
package com.melvotix.vivokeyapp.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.Pic;
import com.melvotix.vivokeyapp.R;

public class CreatingProfileView extends RelativeLayout {

  public static final String TAG = "CreateProfileV";

  private Animation spinAnimation;

  ImageView ivAvatarSwirl;
  ImageView ivAvatar;
  ImageView ivSpark;
  ImageView ivChain;
  RelativeLayout rlAction;

  public CreatingProfileView(Context context) {
    super(context);
  }

  public CreatingProfileView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreatingProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CreatingProfileView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    ButterKnife.bind(this);
    spinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.spin);
    Pic.displayScaledPicAsync(getContext(), this, ivAvatar, "avatar_incoming");
  }

  public RelativeLayout getInnerView() {
    return rlAction;
  }

  public void animateSwirl(boolean animate) {
    // Clearing first means false stops the swirl and true restarts it with the shared spin
    // animation.
    ivAvatarSwirl.clearAnimation();
    if (animate) {
      ivAvatarSwirl.setAnimation(spinAnimation);
    }
  }

  public void showLinkingSpark() {
    ivAvatar.setZ(1);

    ivSpark.setVisibility(VISIBLE);
    ivChain.setVisibility(VISIBLE);

    int avatarHeight = ivAvatar.getHeight();

    final int top = getInnerView().getTop();
    // Lifts the avatar so 80% of its height sits above the panel top: a panel top of 400 and an
    // avatar height of 100 give newY 320.
    final int newY = (int) (top - (avatarHeight * 0.8));
    // Chain and spark move by translationY, which is relative to their laid-out positions, so they
    // use this travel distance rather than an absolute y.
    final float delta = newY - ivAvatar.getY();

    Log.d(TAG, "ivAvatar pre "+ivAvatar.getX()+", "+ivAvatar.getY());
    ivAvatar.animate().y(newY).setDuration(500);
    Log.d(TAG, "Avatar moving from "+ivAvatar.getY()+" to "+newY);
    Log.d(TAG, "Avatar new bottom "+(newY + ivAvatar.getHeight()));

    // Offset to the avatar center
    final float chainY = delta + (avatarHeight /2);
    // Continuing the example with the avatar at y 100: delta is 220, chainY is 220 + 50 = 270, and
    // a 20-pixel chain gives 280. Both halvings use integer division.
    final float chainNewY = chainY + (ivChain.getHeight() / 2);
    ivChain.animate()
        .translationY(chainNewY)
        .setDuration(500)
        .start();

    ObjectAnimator chainWidthAnimator = ObjectAnimator.ofFloat(ivChain, "scaleX", 0f, 1f);
    chainWidthAnimator.setRepeatMode(ValueAnimator.REVERSE);
    // REVERSE with 100 repeats pulses scaleX from 0 to 1 to 0 over 101 runs of 750 ms, about 76
    // seconds.
    chainWidthAnimator.setRepeatCount(100);
    chainWidthAnimator.setDuration(750);
    chainWidthAnimator.start();

    float halfSparkHeight = ivSpark.getHeight() / 2;
    float chainHeight = ivChain.getHeight();
    // Avatar center + half of spark + chain
    float sparkY = chainY + halfSparkHeight + chainHeight;
    ivSpark.animate()
        .translationY(sparkY)
        .setDuration(500)
        .start();

    ivAvatarSwirl.animate()
        .alpha(0)
        .setDuration(250);
  }

  public void showProfileCreated() {
    ivChain.animate()
        .alpha(0)
        .setDuration(250);
    ivSpark.setZ(2);
    // Avatar bottom and right corner
    float x = (ivAvatar.getX() + ivAvatar.getWidth());
    float y = (ivAvatar.getY() + ivAvatar.getHeight());
    // Avatar bottom and right corner + spark
    ivSpark.animate()
        .y(y - (ivSpark.getHeight() * 8 / 10))
        .setDuration(250);
    ivSpark.animate()
        .x(x - (ivSpark.getWidth() * 8 / 10))
        .setDuration(250);
  }
}

package com.melvotix.vivokeyapp.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler;
import com.melvotix.vivokeyapp.view.ReadyToScanView;

import java.util.ArrayList;
import java.util.List;

/**
 * A change handler that takes the input view and animates the scanContainer modally over it.
 */
public class ReadyToScanChangeHandler extends AnimatorChangeHandler {

    private static String TAG = "ReadyToScanChangeHandler";

    public ReadyToScanChangeHandler() {
        super();
    }

    public ReadyToScanChangeHandler(long duration) {
        super(duration);
    }

    /**
     * Push fades fadeContainer in and slides scanContainer up from one container height below. Pop
     * reverses both. The view must be a ReadyToScanView or the cast throws.
     */
    @Override
    protected Animator getAnimator(ViewGroup container, View from, View to, boolean isPush, boolean toAddedToContainer) {
        AnimatorSet animatorSet = new AnimatorSet();
        List<Animator> animators = new ArrayList<>();

        if(isPush && to != null){
            ReadyToScanView view = (ReadyToScanView)to;
            //Run the fade animation over the full container.
            float fromAlpha = toAddedToContainer ? 0f : view.getAlpha();
            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view.fadeContainer, View.ALPHA, fromAlpha, 1.0f);
            //Run the animation to translate the scanContainer upward by its height.
            ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(view.scanContainer, View.TRANSLATION_Y, view.fadeContainer.getHeight(), 0);
            translateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            //Add the animators to the set so all will play together
            animators.add(fadeAnimator);
            animators.add(translateAnimator);
        }
        else if(!isPush && from != null){
            ReadyToScanView view = (ReadyToScanView)from;
            //Reverse the fade animation over the full container.
            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view.fadeContainer, View.ALPHA, 0.0f);
            //Reverse the animation to translate the scanContainer downward by its height.
            ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(view.scanContainer, View.TRANSLATION_Y, 0f, view.fadeContainer.getHeight());
            translateAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            //Add the animators to the set so all will play together
            animators.add(fadeAnimator);
            animators.add(translateAnimator);
        }
        // If neither branch runs, such as a push with a null to view, the set is empty and the
        // change completes with no animation.
        animatorSet.playTogether(animators);
        return animatorSet;
    }

    @Override
    protected void resetFromView(View from) {
        //No need to reset anything.
    }
}

/*
 * Animation that grows a ViewGroup's layout height from 0 to a fixed target by rewriting its
 * LayoutParams on every frame.
 */
package com.melvotix.vivokeyapp.view;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AccordionAnimator extends Animation {
    private static final String TAG = "Accordion";

    private final ViewGroup view;
    private final int targetHeight;

    public AccordionAnimator(ViewGroup v, int targetHeight) {
        view = v;
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Height scales linearly with interpolated time and truncates, e.g. target 200 at time 0.5
        // gives 100, at 0.333 gives 66; it always starts from 0, not the current height.
        int newHeight = (int)(targetHeight * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // True because the view's size really changes each frame.
        return true;
    }
}

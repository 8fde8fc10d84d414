/*
 * A RelativeLayout for the screen shown when setup is complete; its only job is to pass the button
 * click to a delegate. The generated binding calls onGoToDashboardClicked when the button is
 * pressed, and the call does nothing until setDelegate has been called.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

public class SparkSetupCompleteView extends RelativeLayout {
    public interface SparkSetupCompleteViewDelegate {
        void onGoToDashboardClicked();
    }

    private SparkSetupCompleteViewDelegate delegate = null;

    public SparkSetupCompleteView(Context context) {
        super(context);
    }

    public SparkSetupCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SparkSetupCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SparkSetupCompleteView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // Bind controls.
        ButterKnife.bind(this);
    }

    public void setDelegate(SparkSetupCompleteViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Called by the binding's debounced click handler; a null delegate makes the click a no-op.
     */
    public void onGoToDashboardClicked() {
        if (delegate != null) {
            delegate.onGoToDashboardClicked();
        }
    }
}

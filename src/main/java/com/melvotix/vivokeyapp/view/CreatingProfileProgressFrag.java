/*
 * Progress screen for profile creation whose blurb text can be switched to a message about linking
 * Spark once that stage starts.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.R;

public class CreatingProfileProgressFrag extends RelativeLayout {
    @BindView(R.id.tv_blurb) TextView tvBlurb;

    public CreatingProfileProgressFrag(Context context) {
        super(context);
    }

    public CreatingProfileProgressFrag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreatingProfileProgressFrag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CreatingProfileProgressFrag(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the blurb label after inflation; before this it is null.
        ButterKnife.bind(this);
    }

    /**
     * Replaces the blurb with a string resource; there is no method to switch back.
     */
    public void showLinkingSparkText() {
        tvBlurb.setText(R.string.linking_melvotix_spark);
    }
}

/*
 * Requestor panel for a custom app. The static inflate builds it unattached from its layout,
 * onFinishInflate binds the child views and hands ivAvatar to Pic.displayScaledPicAsync, and
 * onLayout moves the text panel down to the avatar's vertical middle. The two setters write
 * straight into the bound name and description text views.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.Pic;
import com.melvotix.vivokeyapp.R;

public class ReadyToScanViewRequestorCustomAppView extends ReadyToScanViewRequestorBase {
    @BindView(R.id.tv_requestor_name)
    TextView tvRequestorName;

    @BindView(R.id.tv_requestor_description)
    TextView tvRequestorDescription;

    @BindView(R.id.rl_requestor)
    RelativeLayout rlRequestor;

    @BindView(R.id.ivAvatar)
    ImageView ivAvatar;

    public ReadyToScanViewRequestorCustomAppView(Context context) {
        super(context);
    }

    public ReadyToScanViewRequestorCustomAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadyToScanViewRequestorCustomAppView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReadyToScanViewRequestorCustomAppView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setRequestorName(String name) {
        tvRequestorName.setText(name);
    }

    public void setRequestorDescription(String description) {
        tvRequestorDescription.setText(description);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // This runs after super.onLayout, so the avatar's position is final. An avatar at y 20
        // that is 80 high puts the panel at y 60.
        rlRequestor.setY(ivAvatar.getY() + ivAvatar.getHeight() / 2);
    }

    public static ReadyToScanViewRequestorCustomAppView inflate(LayoutInflater inflator, ViewGroup parent) {
        // attachToRoot false returns the panel itself for the cast; the caller must add it to
        // parent.
        return (ReadyToScanViewRequestorCustomAppView) inflator.inflate(R.layout.ready_to_scan_requestor_custom_app, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);

        // This must follow bind, which fills ivAvatar.
        Pic.displayScaledPicAsync(getContext(), this, ivAvatar, "avatar");
        ivAvatar.setVisibility(VISIBLE);
    }
}

/*
 * Requestor panel for a partner. After inflation it binds its children and hands ivAvatar to
 * Pic.displayScaledPicAsync, and each layout pass sets the text panel's top at the avatar's
 * vertical middle. setRequestorName and setLogo each show one of the name text and logo image and
 * hide the other, so the last call decides the header.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.Pic;
import com.melvotix.vivokeyapp.R;

public class ReadyToScanViewRequestorPartnerView extends ReadyToScanViewRequestorBase {
    @BindView(R.id.tv_requestor_name)
    public TextView tvRequestorName;

    @BindView(R.id.tv_requestor_explanation)
    public TextView tvDescription;

    @BindView(R.id.iv_requestor_logo)
    public ImageView ivLogo;

    @BindView(R.id.ivAvatar)
    public ImageView ivAvatar;

    @BindView(R.id.rl_requestor)
    public RelativeLayout rlRequestor;

    public ReadyToScanViewRequestorPartnerView(Context context) {
        super(context);
    }

    public ReadyToScanViewRequestorPartnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadyToScanViewRequestorPartnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReadyToScanViewRequestorPartnerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);

        // This is placed after bind because ivAvatar is null until then.
        Pic.displayScaledPicAsync(getContext(), this, ivAvatar, "avatar");
        ivAvatar.setVisibility(VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Example: an avatar at y 30 that is 100 high places the panel at y 80; integer halving
        // drops any odd pixel.
        rlRequestor.setY(ivAvatar.getY() + ivAvatar.getHeight() / 2);
    }

    @Override
    public void setRequestorDescription(String description) {
        tvDescription.setText(description);
    }

    public void setRequestorChallengeMessage(String message) {
        // This uses the same text view as setRequestorDescription, so whichever runs last is
        // shown.
        tvDescription.setText(message);
    }

    public void setRequestorName(String name) {
        tvRequestorName.setVisibility(VISIBLE);
        ivLogo.setVisibility(GONE);
        tvRequestorName.setText(name);
    }

    public void setLogo(Bitmap logoBmp) {
        tvRequestorName.setVisibility(GONE);
        ivLogo.setVisibility(VISIBLE);
        ivLogo.setImageBitmap(logoBmp);
    }

    public void setUserCustomApp() {
        // Only the logo's picture changes; which of the name or logo is visible stays as it was.
        ivLogo.setImageResource(R.mipmap.lego);
    }
}

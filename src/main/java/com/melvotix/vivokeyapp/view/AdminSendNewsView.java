/*
 * Admin form for composing a news message with an optional link: a Play Store link, a typed URL,
 * or none. ButterKnife binds the fields after inflation, and the radio buttons enable the URL box
 * only for the URL option. Preview and Send both pass the message, link type code and URL text to
 * the Delegate, differing only in the preview flag.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melvotix.vivokeyapp.R;

public class AdminSendNewsView extends ScrollView {
    /**
     * Link type codes handed to Delegate.action; getNotificationLinkType maps the checked radio
     * button to one of them.
     */
    public static final int NOTIFICATION_LINK_NONE = 1;
    public static final int NOTIFICATION_LINK_PLAYSTORE = 2;
    public static final int NOTIFICATION_LINK_URL = 3;

    @BindView(R.id.et_message) EditText message;
    @BindView(R.id.rg_notification_link) RadioGroup rgNotificationLink;
    @BindView(R.id.et_url) EditText url;
    private Delegate delegate = null;

    public AdminSendNewsView(Context context) {
        super(context);
    }

    public AdminSendNewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdminSendNewsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdminSendNewsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fields are null until this bind runs, so no handler works before inflation finishes.
        ButterKnife.bind(this);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @OnClick({R.id.rb_notify_link_none, R.id.rb_notify_link_playstore, R.id.rb_notify_link_url})
    public void onLinkActionChanged() {
        // Called after any radio click, so the URL box is enabled exactly when the URL option is
        // checked.
        url.setEnabled(getNotificationLinkType() == NOTIFICATION_LINK_URL);
    }

    @OnClick(R.id.b_preview)
    public void onPreviewClicked() {
        // URL text is sent even when the box is disabled; the receiver must use linkType to decide
        // whether it matters.
        if (delegate != null)
            delegate.action(message.getText().toString(), getNotificationLinkType(), url.getText().toString(), true);
    }

    @OnClick(R.id.b_send)
    public void onSendClicked() {
        if (delegate != null)
            delegate.action(message.getText().toString(), getNotificationLinkType(), url.getText().toString(), false);
    }

    private int getNotificationLinkType() {
        // With nothing checked the group returns -1, which lands in default and yields NONE.
        switch (rgNotificationLink.getCheckedRadioButtonId()) {
            case R.id.rb_notify_link_playstore: return NOTIFICATION_LINK_PLAYSTORE;
            case R.id.rb_notify_link_url: return NOTIFICATION_LINK_URL;
            case R.id.rb_notify_link_none:
            default:
                return NOTIFICATION_LINK_NONE;
        }
    }

    /**
     * Receives each Preview or Send press; preview is true for Preview and false for Send.
     */
    public interface Delegate {
        void action(String msg, int linkType, String url, boolean preview);
    }
}

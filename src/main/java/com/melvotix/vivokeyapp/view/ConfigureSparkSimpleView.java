/*
 * Spark configuration step where the user picks profile, private or a custom URL. Only the URL
 * option enables the URL box; its content is checked through VivoUrlCleaner when focus changes and
 * again on Next. Next reports the chosen option code and the box's text to the delegate, and only
 * when validation passes.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.VivoUrlCleaner;

public class ConfigureSparkSimpleView extends RelativeLayout {
    /**
     * Option codes given to the delegate; 0 is also possible when no option is checked.
     */
    public static final int PROFILE = 1;
    public static final int PRIVATE = 2;
    public static final int URL = 3;

    @BindView(R.id.rb_profile) RadioButton rbProfile;
    @BindView(R.id.rb_private) RadioButton rbPrivate;
    @BindView(R.id.rb_url) RadioButton rbUrl;
    @BindView(R.id.et_url) EditText etUrl;

    private ConfigureSparkSimpleViewDelegate delegate = null;

    public ConfigureSparkSimpleView(Context context) {
        super(context);
    }

    public ConfigureSparkSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfigureSparkSimpleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ConfigureSparkSimpleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Starts disabled because the URL option presumably begins unchecked; onUrlCheckChanged
        // re-enables it.
        etUrl.setEnabled(false);
    }

    public void setDelegate(ConfigureSparkSimpleViewDelegate delegate) {
        this.delegate = delegate;
    }

    @OnClick(R.id.rb_profile)
    public void onProfileClicked() {
    }

    @OnCheckedChanged(R.id.rb_url)
    public void onUrlCheckChanged(RadioButton btn, boolean checked) {
        // Called for both checking and unchecking, so the box follows the URL option's state.
        etUrl.setEnabled(checked);
    }

    /**
     * Validates on both gaining and losing focus. validateUrlUi's first argument is true only when
     * the URL option is checked.
     */
    @OnFocusChange(R.id.et_url)
    public void onUrlFocusChanged(boolean hasFocus) {
        // The last argument differs from onNextClicked's call, which passes false.
        VivoUrlCleaner.validateUrlUi(rbUrl.isChecked(), etUrl, getContext(), true);
    }

    @OnClick(R.id.b_next)
    public void onNextClicked() {
        // When the URL option is unchecked validation is not required, so profile and private can
        // proceed whatever the box holds.
        boolean validationRequired = rbUrl.isChecked();
        boolean clean = VivoUrlCleaner.validateUrlUi(validationRequired, etUrl, getContext(), false);

        if (delegate != null && clean) {
            // Stays 0 if no option is checked, and 0 is what the delegate then receives.
            int configured = 0;

            if (rbProfile.isChecked())
                configured = PROFILE;
            else if (rbPrivate.isChecked())
                configured = PRIVATE;
            else if (rbUrl.isChecked())
                configured = URL;

            // Passes the box's current text for every option, so receivers must read configured
            // before using it.
            delegate.onNextClicked(configured, etUrl.getText().toString());
        }
    }

    /**
     * Called only after validation succeeds.
     */
    public interface ConfigureSparkSimpleViewDelegate {
        void onNextClicked(int configured, String cleanedUrl);
    }
}

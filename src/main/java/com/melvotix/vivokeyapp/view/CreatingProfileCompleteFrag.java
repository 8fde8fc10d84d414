/*
 * Screen shown once profile creation finishes: it shows a name and a button to configure Spark.
 * ButterKnife binds the name label and the click after inflation, and the click is passed to a
 * ConfigureSparkClickListener set by the owner.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melvotix.vivokeyapp.R;

public class CreatingProfileCompleteFrag extends RelativeLayout {
    @BindView(R.id.tv_name) TextView tvName;

    private ConfigureSparkClickListener listener = null;

    public CreatingProfileCompleteFrag(Context context) {
        super(context);
    }

    public CreatingProfileCompleteFrag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreatingProfileCompleteFrag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CreatingProfileCompleteFrag(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before setName, which writes into the bound label.
        ButterKnife.bind(this);
    }

    /**
     * Calling before inflation finishes would hit a null label.
     */
    public void setName(String name) {
        tvName.setText(name);
    }

    public void setListener(ConfigureSparkClickListener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener the click is dropped.
     */
    @OnClick(R.id.b_configure_spark)
    void onConfigureSparkClick() {
        if (listener != null)
            listener.configureSparkClicked();
    }

    /**
     * Implemented by the owner to move on to Spark configuration.
     */
    public interface ConfigureSparkClickListener {
        void configureSparkClicked();
    }
}

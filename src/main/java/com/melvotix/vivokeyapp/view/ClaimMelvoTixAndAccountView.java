/*
 * Screen for claiming with a PIN, offering Continue and Cancel and a busy state. After inflation
 * ButterKnife binds the fields, and button clicks are forwarded to an EventHandler registered by
 * the owner. The owner calls showIndeterminateProgress around its claim work to lock the PIN field
 * and swap the Continue button for a spinner.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melvotix.vivokeyapp.R;

public class ClaimMelvoTixAndAccountView extends RelativeLayout {
    @BindView(R.id.et_pin) EditText etPin;
    @BindView(R.id.b_continue) Button bContinue;
    @BindView(R.id.b_cancel) Button bCancel;
    @BindView(R.id.progressbar) ProgressBar progressBar;

    /**
     * Optional; with no handler the buttons do nothing.
     */
    private EventHandler eventHandler = null;

    public ClaimMelvoTixAndAccountView(Context context) {
        super(context);
    }

    public ClaimMelvoTixAndAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClaimMelvoTixAndAccountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClaimMelvoTixAndAccountView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Fields stay null until bind runs, so showIndeterminateProgress must not be called before
        // inflation finishes.
        ButterKnife.bind(this);
    }

    public void setEventHandler(EventHandler handler) {
        this.eventHandler = handler;
    }

    /**
     * True disables PIN entry and hides Continue behind the spinner; false restores both, so
     * repeated claims are blocked while work is in progress.
     */
    public void showIndeterminateProgress(boolean show) {
        if (show) {
            etPin.setEnabled(false);
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // when the spinner appears.
            bContinue.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            etPin.setEnabled(true);
            bContinue.setVisibility(View.VISIBLE);
            // Cancel stays enabled in both states, so the user can back out during progress.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @OnClick(R.id.b_cancel)
    void cancelClicked() {
        if (eventHandler != null)
            eventHandler.cancel();
    }

    @OnClick(R.id.b_continue)
    void claimClicked() {
        // The PIN is passed as raw text, unchecked, possibly empty.
        if (eventHandler != null)
            eventHandler.claim(etPin.getText().toString());
    }

    public interface EventHandler {
        void cancel();
        void claim(String pin);
    }
}

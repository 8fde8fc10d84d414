/*
 * A RelativeLayout dialog body with a title and an editable text field. The generated binding
 * fills editText and tvTitle, so setTitle, setText and getText must wait until inflation has
 * finished. Pressing the continue button calls continue_, which hands the current text to the
 * delegate if one is set.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class TextInputDialogView extends RelativeLayout {
    /**
     * Public and non-private so the binding can assign them; null before onFinishInflate and after
     * unbind.
     */
    public EditText editText;
    public TextView tvTitle;

    private TextInputDialogDelegate delegate = null;
    public interface TextInputDialogDelegate {
        void continue_(String text);
    }

    public TextInputDialogView(Context context) {
        super(context);
    }

    public TextInputDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextInputDialogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void setDelegate(TextInputDialogDelegate delegate) {
        this.delegate = delegate;
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * Returns the text as typed, without trimming; an empty field gives an empty string.
     */
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * The text is read at click time, so the delegate gets whatever is in the field at that
     * moment.
     */
    public void continue_() {
        if (delegate != null) {
            delegate.continue_(getText());
        }
    }
}

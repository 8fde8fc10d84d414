/*
 * Shows a failure message with a title and HTML-formatted text and passes a continue tap to one
 * registered handler. ButterKnife.bind in onFinishInflate fills title and message and hooks the
 * continue button, so the setters work only after inflation has finished.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class FailureDialogView extends RelativeLayout {

  public interface EventHandler {
    void continue_();
  }

  private EventHandler eventHandler;

  public FailureDialogView(Context context) {
    super(context);
  }

  public FailureDialogView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FailureDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public FailureDialogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    ButterKnife.bind(this);
  }

  TextView title;
  public void setTitle(String t) {
    title.setText(t);
  }


  TextView message;
  public void setMessage(String m) {
    // Html.fromHtml turns markup in m into styled text; setClickable lets the text view receive
    // taps.
    message.setText(Html.fromHtml(m));
    message.setClickable(true);
  }


  /**
   * Returns this so setup calls can be chained.
   */
  public FailureDialogView setEventHandler(EventHandler e) {
    eventHandler = e;
    return this;
  }

  /**
   * Does nothing when no handler is set.
   */
  public void continue_() {
    if (eventHandler != null) {
      eventHandler.continue_();
    }
  }

}

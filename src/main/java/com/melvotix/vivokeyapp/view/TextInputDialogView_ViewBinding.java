/*
 * Sets TextInputDialogView's text field and title from the layout's it_text and tv_title views,
 * and routes b_continue clicks to continue_. A missing or mistyped view makes construction throw.
 * unbind clears the fields and the click handler, and it may be called only once.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class TextInputDialogView_ViewBinding implements Unbinder {
  private TextInputDialogView target;

  private View bContinueView;

  public TextInputDialogView_ViewBinding(TextInputDialogView target) {
    this(target, target);
  }

  public TextInputDialogView_ViewBinding(final TextInputDialogView target, View source) {
    this.target = target;

    View view;
    // The type check happens here, so a layout where it_text is not an EditText fails at bind time
    // instead of at first use.
    target.editText = Utils.findRequiredViewAsType(source, R.id.it_text, "field 'editText'", EditText.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.b_continue, "method 'continue_'");
    bContinueView = view;
    // Debouncing stops a quick double tap from calling continue_, and so the delegate, twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continue_();
      }
    });
  }

  @Override
  public void unbind() {
    // Copies target to a local before nulling the field so the view's fields can still be cleared
    // afterward.
    TextInputDialogView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editText = null;
    target.tvTitle = null;

    bContinueView.setOnClickListener(null);
    bContinueView = null;
  }
}

/*
 * Wires AdminSendNewsView to its layout: it fills the view's EditText and RadioGroup fields,
 * attaches click listeners that call the view's handler methods, and keeps each clicked View so
 * unbind can detach it. Construction does all binding at once; unbind reverses it and may be
 * called only once.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class AdminSendNewsView_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which also serves as the marker that bindings are gone.
   */
  private AdminSendNewsView target;

  private View rbNotifyLinkNoneView;

  private View rbNotifyLinkPlaystoreView;

  private View rbNotifyLinkUrlView;

  private View bPreviewView;

  private View bSendView;

  /**
   * A view binding itself: the view is both target and the tree searched for ids.
   */
  public AdminSendNewsView_ViewBinding(AdminSendNewsView target) {
    this(target, target);
  }

  public AdminSendNewsView_ViewBinding(final AdminSendNewsView target, View source) {
    this.target = target;

    View view;
    // Each lookup fails immediately if the id is missing or has the wrong type, naming the field
    // in the message.
    target.rgNotificationLink = Utils.findRequiredViewAsType(source, R.id.rg_notification_link, "field 'rgNotificationLink'", RadioGroup.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.et_message, "field 'message'", EditText.class);
    target.url = Utils.findRequiredViewAsType(source, R.id.et_url, "field 'url'", EditText.class);
    // All three radio buttons route to the same onLinkActionChanged handler, which rereads the
    // group state instead of using the clicked view.
    view = Utils.findRequiredView(source, R.id.rb_notify_link_none, "method 'onLinkActionChanged'");
    rbNotifyLinkNoneView = view;
    // ButterKnife's debouncing listener ignores rapid repeat clicks, so a double tap on Send does
    // not fire the delegate twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLinkActionChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.rb_notify_link_playstore, "method 'onLinkActionChanged'");
    rbNotifyLinkPlaystoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLinkActionChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.rb_notify_link_url, "method 'onLinkActionChanged'");
    rbNotifyLinkUrlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLinkActionChanged();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_preview, "method 'onPreviewClicked'");
    bPreviewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreviewClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_send, "method 'onSendClicked'");
    bSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendClicked();
      }
    });
  }

  /**
   * Drops the view's references and removes every listener so the listeners no longer call into
   * the view.
   */
  @Override
  public void unbind() {
    AdminSendNewsView target = this.target;
    // A second unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rgNotificationLink = null;
    target.message = null;
    target.url = null;

    // Listeners are removed before the saved View references are nulled, since those references
    // are the only handle to them.
    rbNotifyLinkNoneView.setOnClickListener(null);
    rbNotifyLinkNoneView = null;
    rbNotifyLinkPlaystoreView.setOnClickListener(null);
    rbNotifyLinkPlaystoreView = null;
    rbNotifyLinkUrlView.setOnClickListener(null);
    rbNotifyLinkUrlView = null;
    bPreviewView.setOnClickListener(null);
    bPreviewView = null;
    bSendView.setOnClickListener(null);
    bSendView = null;
  }
}

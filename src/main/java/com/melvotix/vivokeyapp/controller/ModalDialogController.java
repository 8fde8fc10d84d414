/*
 * Dialog screen showing a title and message set through the with methods before inflation; its
 * continue button calls continue_, which tells the delegate the error was acknowledged.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.FailureDialogView;

public class ModalDialogController extends Controller implements VivoController, FailureDialogView.EventHandler {

  private FailureDialogView view;
  private String title;
  private String message;
  private AppEventsDelegate delegate;
  private boolean isError;

  @Override protected View onCreateView(LayoutInflater inflater,
                                        ViewGroup container) {
    view = (FailureDialogView)inflater.inflate(R.layout.failure_dialog, container, false);
    view.setEventHandler(this);
    // A null title or message leaves the layout's own text in place.
    if (title != null) {
      view.setTitle(title);
    }
    if (message != null) {
      view.setMessage(message);
    }
    return view;
  }

  @Override public LoginThreadBehaviour loginThreadBehaviour() {
    return LoginThreadBehaviour.LOGIN_THREAD_INHERIT;
  }

  public ModalDialogController withTitle(String title) {
    this.title = title;
    return this;
  }

  public ModalDialogController withMessage(String message) {
    this.message = message;
    return this;
  }

  public ModalDialogController withAppEventsDelegate(final AppEventsDelegate delegate) {
    this.delegate = delegate;
    return this;
  }

  public ModalDialogController withIsError(boolean isError) {
    this.isError = isError;
    return this;
  }

  @Override public void continue_() {
    // Without a delegate, continue_ does nothing here.
    if (delegate != null) {
      delegate.errorAcknowledged();
    }
  }
}

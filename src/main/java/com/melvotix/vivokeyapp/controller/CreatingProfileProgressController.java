/*
 * Progress page shown in the creation screen's child router, with a text step the parent triggers.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.CreatingProfileProgressFrag;

public class CreatingProfileProgressController extends Controller implements VivoController {

  private CreatingProfileProgressFrag view;

  @Override protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    view = (CreatingProfileProgressFrag)inflater.inflate(
      R.layout.creating_profile_progress_frag, container, false);
    return view;
  }

  @Override public LoginThreadBehaviour loginThreadBehaviour() {
    return LoginThreadBehaviour.LOGIN_THREAD_INHERIT;
  }

  /**
   * Forwards to the view, so it must be called only after onCreateView has run; before that the
   * view field is null.
   */
  public void showLinkingSparkText() {
    view.showLinkingSparkText();
  }
}

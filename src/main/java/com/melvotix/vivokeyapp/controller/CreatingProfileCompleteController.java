/*
 * Final page shown inside the profile creation screen, holding a name and a configure click
 * listener that are given before its view exists and applied when the view is inflated.
 */
package com.melvotix.vivokeyapp.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Controller;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.view.CreatingProfileCompleteFrag;

public class CreatingProfileCompleteController extends Controller implements VivoController {

  private CreatingProfileCompleteFrag view;
  private String name = null;
  private CreatingProfileCompleteFrag.ConfigureSparkClickListener listener;

  @Override protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    view = (CreatingProfileCompleteFrag) inflater.inflate(
      R.layout.creating_profile_complete_frag, container, false);
    // Each value is applied only when set; setName after inflation only stores the field, and it
    // reaches the view at the next onCreateView.
    if (name != null) {
      view.setName(name);
    }
    if (listener != null) {
      view.setListener(listener);
    }
    return view;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setConfigureSparkClickListener(CreatingProfileCompleteFrag.ConfigureSparkClickListener listener) {
    this.listener = listener;
  }

  @Override public LoginThreadBehaviour loginThreadBehaviour() {
    return LoginThreadBehaviour.LOGIN_THREAD_INHERIT;
  }
}

/*
 * Sets SettingsVivoKeysViewView's view fields from views found by id in the given source, and
 * routes add-button clicks to onAnotherMelvoTixClicked. ButterKnife's required lookups throw if an
 * id is missing or has the wrong type. unbind reverses the wiring and may run only once.
 */
package com.melvotix.vivokeyapp.view;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

import io.huannguyen.swipeablerv.view.SWRecyclerView;

public class SettingsVivoKeysViewView_ViewBinding implements Unbinder {
  private SettingsVivoKeysViewView target;

  private View fabAnotherMelvoTixView;

  public SettingsVivoKeysViewView_ViewBinding(SettingsVivoKeysViewView target) {
    this(target, target);
  }

  public SettingsVivoKeysViewView_ViewBinding(final SettingsVivoKeysViewView target, View source) {
    this.target = target;

    View view;
    target.rvVivoKeys = Utils.findRequiredViewAsType(source, R.id.rv_vivokeys, "field 'rvVivoKeys'", SWRecyclerView.class);
    target.pbProgressBar = Utils.findRequiredViewAsType(source, R.id.pbProgressBar, "field 'pbProgressBar'", ProgressBar.class);
    // One lookup serves both the field and the click method, which is why the error description
    // names both.
    view = Utils.findRequiredView(source, R.id.fab_another_melvotix, "field 'fabAnotherMelvoTix' and method 'onAnotherMelvoTixClicked'");
    target.fabAnotherMelvoTix = Utils.castView(view, R.id.fab_another_melvotix, "field 'fabAnotherMelvoTix'", FloatingActionButton.class);
    fabAnotherMelvoTixView = view;
    // The debouncing listener drops rapid repeat clicks, so one burst of taps makes a single add
    // request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAnotherMelvoTixClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsVivoKeysViewView target = this.target;
    // A second unbind throws, because target was cleared to null the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvVivoKeys = null;
    target.pbProgressBar = null;
    target.fabAnotherMelvoTix = null;

    fabAnotherMelvoTixView.setOnClickListener(null);
    fabAnotherMelvoTixView = null;
  }
}

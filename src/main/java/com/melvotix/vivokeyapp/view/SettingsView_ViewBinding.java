/*
 * Binds SettingsView's inner container and tab bar by id and routes back button clicks to
 * onBackClicked through a listener that drops rapid repeat clicks; unbind clears the fields and
 * the listener and throws if called twice.
 */
package com.melvotix.vivokeyapp.view;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class SettingsView_ViewBinding implements Unbinder {
    private SettingsView target;

    /**
     * Held so unbind can remove the back button's listener, as the view has no field for it.
     */
    private View bBackView;

    public SettingsView_ViewBinding(SettingsView target) {
        this(target, target);
    }

    public SettingsView_ViewBinding(final SettingsView target, View source) {
        this.target = target;

        View view;
        target.rlInner = Utils.findRequiredViewAsType(source, R.id.rl_tabcontainer, "field 'rlInner'", RelativeLayout.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tl_tabs, "field 'tabLayout'", TabLayout.class);
        view = Utils.findRequiredView(source, R.id.b_back, "method 'onBackClicked'");
        bBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBackClicked();
            }
        });
    }

    @Override
    public void unbind() {
        SettingsView target = this.target;
        // Clearing target first makes a second unbind fail here instead of nulling the fields
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rlInner = null;
        target.tabLayout = null;

        bBackView.setOnClickListener(null);
        bBackView = null;
    }
}

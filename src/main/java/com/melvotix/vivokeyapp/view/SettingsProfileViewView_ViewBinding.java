/*
 * Connects a SettingsProfileViewView to its layout: the constructor looks up the web view by id
 * and stores it in the view's field, and wires the edit profile button so its clicks reach
 * onEditProfileClicked; unbind undoes both and may run only once.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class SettingsProfileViewView_ViewBinding implements Unbinder {
    private SettingsProfileViewView target;

    /**
     * Kept only so unbind can detach the click listener, since the button has no field on the
     * view.
     */
    private View bEditProfileView;

    public SettingsProfileViewView_ViewBinding(SettingsProfileViewView target) {
        // With one argument the view is also the root searched for the ids.
        this(target, target);
    }

    public SettingsProfileViewView_ViewBinding(final SettingsProfileViewView target, View source) {
        this.target = target;

        View view;
        target.wvProfile = Utils.findRequiredViewAsType(source, R.id.wv_profile, "field 'wvProfile'", WebView.class);
        view = Utils.findRequiredView(source, R.id.b_edit_profile, "method 'onEditProfileClicked'");
        bEditProfileView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onEditProfileClicked();
            }
        });
    }

    @Override
    public void unbind() {
        SettingsProfileViewView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.wvProfile = null;

        bEditProfileView.setOnClickListener(null);
        bEditProfileView = null;
    }
}

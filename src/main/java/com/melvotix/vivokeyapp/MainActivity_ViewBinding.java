/*
 * Binds MainActivity's controllerContainer field to the view with id controller_container. The
 * view is looked up in the window's decor view unless a source view is passed, and the lookup
 * throws if the view is missing or is not a ViewGroup. unbind clears the field and can run only
 * once.
 */
package com.melvotix.vivokeyapp;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.controllerContainer = Utils.findRequiredViewAsType(source, R.id.controller_container, "field 'controllerContainer'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.controllerContainer = null;
    }
}

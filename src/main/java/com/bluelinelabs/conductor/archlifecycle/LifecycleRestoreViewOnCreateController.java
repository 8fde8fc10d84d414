package com.bluelinelabs.conductor.archlifecycle;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.os.Bundle;

import com.bluelinelabs.conductor.RestoreViewOnCreateController;

/**
 * Restore-view-on-create controller that also exposes an arch-components Lifecycle. Every
 * constructor must create the owner, because getLifecycle reads it without a null check.
 */
public abstract class LifecycleRestoreViewOnCreateController extends RestoreViewOnCreateController implements LifecycleOwner {
    private final ControllerLifecycleOwner mLifecycleOwner;

    public LifecycleRestoreViewOnCreateController() {
        mLifecycleOwner = new ControllerLifecycleOwner(this);
    }


    /**
     * Constructor that takes args as a bundle so that they can be restored when the Controller is restored
     *
     * @param args Any args that should be set
     */
    public LifecycleRestoreViewOnCreateController(Bundle args) {
        // Args go to the superclass first so they come back on restore. The lifecycle owner is
        // then built the same way as in the no-arg constructor.
        super(args);
        mLifecycleOwner = new ControllerLifecycleOwner(this);
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleOwner.getLifecycle();
    }
}

/*
 * Abstract RelativeLayout base for the requestor panels placed in the scan prompt's container;
 * each subclass supplies its own way to show the requestor's name and description.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class ReadyToScanViewRequestorBase extends RelativeLayout {
    public ReadyToScanViewRequestorBase(Context context) {
        super(context);
    }

    public ReadyToScanViewRequestorBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadyToScanViewRequestorBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReadyToScanViewRequestorBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Both setters use the subclass's bound views, so call them only after inflation.
     */
    abstract public void setRequestorName(String name);
    abstract public void setRequestorDescription(String description);
}

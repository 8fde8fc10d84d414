/*
 * Hosts a tab bar with a back button and an inner container, and turns tab choices into numbered
 * events for a delegate. After inflation three tagged tabs are created; the tab listener maps each
 * tag to a TAB_ constant and forwards it, and selectTab switches tabs so that the delegate hears
 * once for a valid tab number. All forwards are skipped while no delegate is set.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

public class SettingsView extends RelativeLayout
    implements TabLayout.OnTabSelectedListener {

    // Data

    private static final String TAG = "SettingsView";

    /**
     * These start at 1; onTabSelected sends 0 for a tag that matches none of them.
     */
    public static final int TAB_PROFILE = 1;
    public static final int TAB_VIVOKEYS = 2;
    public static final int TAB_ADVANCED = 3;


    // Views

    RelativeLayout rlInner;
    TabLayout tabLayout;

    private TabLayout.Tab tProfile, tVivoKeys, tAdvanced;


    // Other / internal

    private SettingsViewDelegate delegate = null;



    // Constructors

    public SettingsView(Context context) {
        super(context);
    }

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }



    // View setup

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);

        // The first tab added to an empty TabLayout becomes selected, but the listener is attached
        // only after all three tabs exist, so that initial Profile selection is not reported to
        // the delegate.
        tProfile = tabLayout.newTab();
        tProfile.setText("Profile");
        tProfile.setTag("profile");
        tabLayout.addTab(tProfile);

        tVivoKeys = tabLayout.newTab();
        tVivoKeys.setText("VivoKeys");
        tVivoKeys.setTag("vivokeys");
        tabLayout.addTab(tVivoKeys);

        tAdvanced = tabLayout.newTab();
        tAdvanced.setText("Advanced");
        tAdvanced.setTag("advanced");
        tabLayout.addTab(tAdvanced);

        tabLayout.addOnTabSelectedListener(this);

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int tabInt = 0;
        String tag = (String)tab.getTag();
        // A tab with no tag is logged and dropped; a tag that is not a String would fail the cast
        // above.
        if (tag == null) {
            Log.e(TAG, "Unknown tab selected");
            return;
        }
        switch(tag) {
            case "profile": tabInt=TAB_PROFILE; break;
            case "vivokeys": tabInt=TAB_VIVOKEYS; break;
            case "advanced": tabInt=TAB_ADVANCED; break;
        }

        if (delegate != null)
            delegate.onTabSelected(tabInt);
    }

    /**
     * Unselection needs no action, and reselection is covered by selectTab calling the delegate
     * directly.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


    // Public interface

    public void onBackClicked() {
        if (delegate != null)
            delegate.onBackPressed();
    }

    /**
     * select() on an unselected tab fires onTabSelected, which tells the delegate. An already
     * selected tab gets the direct call below instead. Numbers outside TAB_* select nothing but
     * are still passed on.
     */
    public void selectTab(int tab) {
        // Example: with Profile at position 0 selected, selectTab(TAB_VIVOKEYS) moves selection to
        // position 1, the listener reports 2, and the check below skips a second call;
        // selectTab(TAB_PROFILE) leaves position 0 unchanged and reports 1 directly.
        int selectedBefore = tabLayout.getSelectedTabPosition();
        switch(tab) {
            case TAB_PROFILE:
                tProfile.select();
                break;
            case TAB_VIVOKEYS:
                tVivoKeys.select();
                break;
            case TAB_ADVANCED:
                tAdvanced.select();
                break;
        }
        if (delegate != null && tabLayout.getSelectedTabPosition() == selectedBefore)
            delegate.onTabSelected(tab);
    }

    /**
     * Returns the inner container bound from the layout; it is null until inflation has finished
     * and after unbinding.
     */
    public RelativeLayout getInnerView() {
        return rlInner;
    }

    public void setDelegate(SettingsViewDelegate delegate) {
        this.delegate = delegate;
    }


    // Inner types / interfaces

    public interface SettingsViewDelegate {
        void onBackPressed();
        void onTabSelected(int tab);
    }
}

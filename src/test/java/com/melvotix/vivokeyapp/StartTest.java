package com.melvotix.vivokeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melvotix.vivokeyapp.view.ReadyToScanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {
    @Test
    public void startShowsTheUnlockScreenWithItsChallenge() {
        start();
        assertEquals(1, views(ReadyToScanView.class).size());
        assertEquals(View.GONE, activity.controllerContainer.findViewById(R.id.b_cancel).getVisibility());
        waitForChallenge();
        assertTrue(stub.challenges.size() >= 1);
    }
}

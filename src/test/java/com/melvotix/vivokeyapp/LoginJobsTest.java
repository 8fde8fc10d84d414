package com.melvotix.vivokeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melvotix.vivokeyapp.controller.DashboardController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppRun {
    @Test
    public void enrolledChipLogsIn() {
        String user = stub.addUser("Ada Lovelace", "ada@example.org", "1234");
        stub.enrolChip(user, "e0040118009b6024");
        stub.associateApp(user, prefs.getOrCreateAppId());
        start();
        waitForChallenge();
        tapChip("e0040118009b6024");
        waitForTop(DashboardController.class);
        assertEquals("Ada Lovelace", ((TextView) view(R.id.tv_name)).getText().toString());
    }
}

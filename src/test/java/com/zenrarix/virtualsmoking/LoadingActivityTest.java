package com.zenrarix.virtualsmoking;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void launcherIntentShowsATip() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenrarix.virtualsmoking");
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        String tip = ((TextView) activity.findViewById(R.id.txt_tip)).getText().toString();
        assertTrue(tip, Arrays.asList(activity.getResources().getStringArray(R.array.loading_tips)).contains(tip));
    }
}

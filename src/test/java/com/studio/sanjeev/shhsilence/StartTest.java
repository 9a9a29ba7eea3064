/*
 * Starts MainActivity under Robolectric through its create, start and resume steps, then checks
 * that its layout holds the click and seekBarHigh views.
 */
package com.studio.sanjeev.shhsilence;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStartsWithItsViews() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.findViewById(R.id.click));
        assertNotNull(activity.findViewById(R.id.seekBarHigh));
    }
}

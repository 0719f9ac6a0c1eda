/*
 * Launches the main activity with nobody signed in and checks that it hands off to the signed-out
 * start screen and finishes itself.
 */
package com.calvadex.scheduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvadex.scheduit.Activities.MainActivity;
import com.calvadex.scheduit.LoggedOutActivities.MainLoggedOut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithNobodySignedInLandsOnMainLoggedOut() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainLoggedOut.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Robolectric does not start the recorded activity itself, so MainLoggedOut is built from
        // the captured intent to check that it sets up.
        Robolectric.buildActivity(MainLoggedOut.class, next).setup();
    }
}

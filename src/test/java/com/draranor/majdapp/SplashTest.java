/*
 * Checks that a first run with no saved sign-in goes from Splash to Welcome. Running the main
 * looper for 1200 ms of simulated time lets Splash's delayed hand-off run, after which the test
 * reads the started intent and checks that Splash closed itself.
 */
package com.draranor.majdapp;

import android.content.Intent;
import android.os.Looper;

import com.draranor.majdapp.Activities.Splash;
import com.draranor.majdapp.Activities.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void newMemberGoesFromSplashToWelcome() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}

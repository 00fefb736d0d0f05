/*
 * Checks that with a stored pattern SplashActivity opens ConfirmPatternActivity instead of the
 * main screen, and that only drawing the stored pattern there starts MainActivity and closes the
 * confirm screen.
 */
package com.zensalin.callrecorder.patternlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.SplashActivity;
import com.zensalin.callrecorder.patternlock.storage.PatternStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartGateTest {

    @Test
    public void withAPatternStoredTheLauncherAsksForItAndOnlyTheRightOneOpensTheApp() {
        // Stored before the splash starts, so the launch sees that a pattern exists.
        PatternStorage.savePattern(SetPatternActivityTest.cells(2, 4, 6, 7), RuntimeEnvironment.getApplication());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ConfirmPatternActivity.class.getName(), next.getComponent().getClassName());

        // The Intent the splash started is handed on as-is, so the confirm screen gets whatever
        // extras the splash put in it.
        ConfirmPatternActivity confirm = Robolectric.buildActivity(ConfirmPatternActivity.class, next).setup().get();
        PatternView view = confirm.findViewById(R.id.pl_pattern);
        // Only the last dot differs from the stored 2, 4, 6, 7, and a failed try neither opens
        // anything nor closes the screen.
        SetPatternActivityTest.draw(view, 2, 4, 6, 8);
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertFalse(confirm.isFinishing());

        SetPatternActivityTest.draw(view, 2, 4, 6, 7);
        assertEquals(MainActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(confirm.isFinishing());
    }
}

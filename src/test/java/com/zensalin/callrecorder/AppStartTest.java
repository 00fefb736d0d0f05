/*
 * Checks the launch path under Robolectric. SplashActivity must start MainActivity, and
 * MainActivity, created from that same intent, must show HomeFragment in its frame container along
 * with an action bar and a drawer.
 */
package com.zensalin.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.ui.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void closeDatabase() {
        // This runs after every test, so the database opened during the test is closed before the
        // next one.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    @Test
    public void theLauncherOpensTheMainScreenWithHomeAndTheDrawer() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The intent SplashActivity started must name MainActivity as its component.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling the main looper runs posted work, including pending fragment commits, before the
        // frame container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment);
        assertNotNull(main.getSupportActionBar());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertNotNull(drawer);
    }
}

/*
 * Starts the app the way the launcher would, taking the start activity from the manifest's launch
 * intent. It then checks the home screen's buttons and its options menu.
 */
package net.bralenex.namaeLabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityStartsWithHomeScreenAndMenu() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof NamaeLaborApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Builds whichever class the launch intent names, so the test follows the manifest instead
        // of naming the activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(activity instanceof InfoLaborActivity);

        assertEquals("スタート", ((Button) activity.findViewById(R.id.counterButton)).getText().toString());
        for (int id : new int[] {R.id.counterButton, R.id.howtouseButton, R.id.settingButton, R.id.historyButton}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            // isShown also requires every ancestor to be visible, which VISIBLE on the button
            // alone does not prove.
            assertTrue(activity.findViewById(id).isShown());
        }

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(9, menu.size());
        // No login is stored in this test, so my page is expected to be disabled while preferences
        // stays enabled.
        assertFalse(menu.findItem(R.id.menu_mypage).isEnabled());
        assertTrue(menu.findItem(R.id.menu_preferences).isEnabled());
    }
}

/*
 * Robolectric tests for the options menu, driven through AboutActivity, that compare each
 * selection's started activity by short class name. While logged out, the two member items show a
 * dialog whose buttons lead to preferences or registration, and they open their own screens only
 * after login. A second test checks that each help screen loads its asset page into the WebView
 * filling its content view.
 */
package net.bralenex.namaeLabor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    /**
     * A standalone MenuBuilder gives onCreateOptionsMenu something to inflate into without any
     * menu being displayed.
     */
    MenuBuilder menu = new MenuBuilder(activity);

    private String select(int id) {
        // Inflated once per test, on first use. The home item is added by hand because
        // android.R.id.home belongs to the action bar rather than the menu resource, yet
        // onOptionsItemSelected still handles it.
        if (menu.size() == 0) {
            activity.onCreateOptionsMenu(menu);
            menu.add(0, android.R.id.home, 0, "home");
        }
        activity.onOptionsItemSelected(menu.findItem(id));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // null means the selection started nothing, as happens when a dialog is shown instead.
        return started == null ? null : started.getComponent().getShortClassName();
    }

    private String dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling runs anything the click posted, so a launch made that way is recorded too.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void itemsOpenTheirScreensAndMemberItemsAskToLogIn() {
        assertEquals(".InfoLaborActivity", select(R.id.menu_info_labor));
        assertEquals(".HowToUseActivity", select(R.id.menu_howtouse));
        assertEquals(".HowToUseOmamoriActivity", select(R.id.menu_photo));
        assertEquals(".AboutActivity", select(R.id.menu_info));
        assertEquals(".UserRegistSelectActivity", select(R.id.menu_user_regist));
        assertEquals(".PreferenceActivity", select(R.id.menu_preferences));
        assertEquals(".UserMyPageActivity", select(R.id.menu_mypage));
        assertEquals(".InfoLaborActivity", select(android.R.id.home));

        // Logged out, this item opens a dialog rather than a screen, and its positive button goes
        // to preferences.
        assertEquals(null, select(R.id.menu_info_baby_counter));
        assertEquals("出産あと何日?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(".PreferenceActivity", dialogButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(null, select(R.id.menu_namae_memo));
        assertEquals("赤ちゃんメモ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(".UserRegistSelectActivity", dialogButton(AlertDialog.BUTTON_NEUTRAL));

        // After login, the same two items open their own screens.
        TestSupport.login("hanako@example.com", "hash");
        assertEquals(".InfoBabyCounterActivity", select(R.id.menu_info_baby_counter));
        assertEquals(".NamaeMemoActivity", select(R.id.menu_namae_memo));
    }

    private static String page(Activity screen) {
        // The WebView is taken as the first child of the content view; its last loaded URL
        // identifies the page.
        return shadowOf((WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void helpPagesShowTheirAssets() {
        // The name extra becomes the page's fragment, so faq6 loads howtouse.html#faq6; without
        // the extra, the bare page loads.
        Intent faq6 = new Intent().putExtra("name", "faq6");
        assertEquals("file:///android_asset/howtouse.html#faq6", page(Robolectric.buildActivity(HowToUseActivity.class, faq6).setup().get()));
        assertEquals("file:///android_asset/howtouse.html", page(Robolectric.buildActivity(HowToUseActivity.class).setup().get()));
        assertEquals("file:///android_asset/howtouseOmamori.html", page(Robolectric.buildActivity(HowToUseOmamoriActivity.class).setup().get()));
        assertEquals("file:///android_asset/about.html", page(activity));
    }
}

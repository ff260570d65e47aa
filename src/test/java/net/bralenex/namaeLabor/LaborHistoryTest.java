/*
 * Robolectric tests for the labor history screen, which lists stored contraction records newest
 * first and clears them only after a confirmation. Its buttons launch companion apps, or offer an
 * app's store page when it is absent. Each test resets the process through TestSupport and seeds
 * records through the SqliteData singleton before calling open(), because the list is checked
 * straight after the activity is built.
 */
package net.bralenex.namaeLabor;

import static net.bralenex.namaeLabor.TestSupport.message;
import static net.bralenex.namaeLabor.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LaborHistoryTest {

    InfoLaborHistoryActivity activity;
    SqliteData data;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // The activity reads this same singleton, so records inserted here show in its list, and
        // clearing them is visible through laborRecord().
        data = SqliteData.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getAssets());
    }

    private void open() {
        activity = Robolectric.buildActivity(InfoLaborHistoryActivity.class).setup().get();
    }

    private String cell(ListView list, int row, int id) {
        // Asks the adapter for a fresh row view with no view to reuse, so the text comes from the
        // bound record whichever rows the ListView has laid out.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRecordsNewestFirstAndClearsThem() {
        long first = 1780000000000L;
        // This start is 7 minutes 3 seconds (423000 ms) after the first, the gap the second row
        // shows as its interval.
        long second = first + 7 * 60000 + 3000;
        data.insertLaborRecord(first, 0);
        // The first record ends 95000 ms after it starts, shown as 1 minute 35 seconds. It keeps
        // interval 0 because nothing came before it, and the second record is never given an end.
        data.updateLaborRecord(first, first + 95000, 0);
        data.insertLaborRecord(second, second - first);
        open();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // Formatted in the JVM's default zone, so the expected text follows whatever zone the test
        // runs in.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(second)), cell(list, 0, R.id.col1));
        // Row 0 is the newer record: having no end time gives a dash for its duration, while its
        // interval shows the 423000 ms gap.
        assertEquals("―", cell(list, 0, R.id.col2));
        assertEquals("7分3秒", cell(list, 0, R.id.col3));
        assertEquals("1分35秒", cell(list, 1, R.id.col2));
        // Row 1 has a duration, but its interval of 0 shows as a dash.
        assertEquals("―", cell(list, 1, R.id.col3));

        activity.findViewById(R.id.clearButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the confirmation must leave both records in place.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, data.laborRecord().size());

        activity.findViewById(R.id.clearButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the confirm click, so the deletion and the follow-up dialog exist
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, data.laborRecord().size());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("陣痛記録をクリアしました。", message(done).toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sisterAppsLaunchWhenInstalledElseOfferTheStore() {
        // Three cases: one app registered as a bare package, one exposed through a launcher
        // activity, and one absent.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Only package info is registered here, yet the click still starts a named TopActivity
        // component with the new-task and multiple-task flags.
        pm.installPackage(packageInfo("net.bralenex.namaeBabyNotebook"));
        ComponentName vaccination = new ComponentName("net.bralenex.namaeVaccination", "net.bralenex.namaeVaccination.MainActivity");
        pm.addActivityIfNotPresent(vaccination);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter lets a MAIN/LAUNCHER lookup for this package resolve to the
        // registered component.
        pm.addIntentFilterForActivity(vaccination, launcher);
        open();

        activity.findViewById(R.id.namaeBabyNotebookButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.bralenex.namaeBabyNotebook.TopActivity", started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, started.getFlags());

        activity.findViewById(R.id.namaeVaccinationButton).performClick();
        assertEquals(vaccination, shadowOf(activity).getNextStartedActivity().getComponent());

        activity.findViewById(R.id.namaeGoodsPriceButton).performClick();
        // With the app absent, no activity starts; a prompt appears instead, and its positive
        // button opens the store page.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.namae_goods_price_not_installed), title(prompt).toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=net.bralenex.namaeGoodsPrice", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.reviewButton).performClick();
        assertEquals("market://details?id=net.bralenex.namaeLabor", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * A minimal installed-package record with matching application info; NamaeMemoTest reuses it
     * to make an app count as installed.
     */
    static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }
}

/*
 * Robolectric tests for the contraction timer screen, whose counter button toggles between start
 * and stop while a ticking timer shows the elapsed time. Each new start shows the interval since
 * the previous start and raises a warning when that interval falls under a threshold in minutes. A
 * settings dialog stores the threshold under laborInterval in shared preferences. The tests check
 * saved contractions by reading them back through SqliteData.
 */
package net.bralenex.namaeLabor;

import static net.bralenex.namaeLabor.TestSupport.await;
import static net.bralenex.namaeLabor.TestSupport.message;
import static net.bralenex.namaeLabor.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The timer reads the wall clock through java.util.Calendar, which Robolectric's clock does not
 * drive, so time passing is played by moving the screen's recorded start time back.
 */
@RunWith(RobolectricTestRunner.class)
public class LaborTimerTest {

    InfoLaborActivity activity;
    Button counter;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    private void open() {
        activity = Robolectric.buildActivity(InfoLaborActivity.class).setup().get();
        counter = activity.findViewById(R.id.counterButton);
    }

    /** One contraction, then the given minutes pass before the next start. */
    private void contractionThenWait(int minutes) {
        counter.performClick();
        counter.performClick();
        // Set after the stop click and before the next start, so the start measures the given
        // minutes plus the few milliseconds the clicks take; 11 becomes 660000 ms and shows as
        // 11分0秒.
        activity.lastStartTime = System.currentTimeMillis() - minutes * 60000L;
        counter.performClick();
        // Lets a warning dialog posted by the start appear before callers look for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startStopRecordsContractionsAndShowsTimes() throws Exception {
        open();
        counter.performClick();
        assertEquals("ストップ", counter.getText().toString());
        // The real start is kept and restored before the stop, so the saved record starts at this
        // value while the faked times only drive the display.
        long firstStart = activity.lastStartTime;
        activity.lastStartTime = System.currentTimeMillis() - 5000;
        // await polls until the next tick redraws: 5000 ms back shows seconds only, and 125000 ms
        // back shows 2 minutes 5 seconds.
        await(() -> text(R.id.timerTextView).equals("5秒"));
        activity.lastStartTime = System.currentTimeMillis() - 125000;
        await(() -> text(R.id.timerTextView).equals("2分5秒"));
        activity.lastStartTime = firstStart;
        counter.performClick();
        assertEquals("スタート", counter.getText().toString());

        // Three minutes is under the threshold of 10 that applies with no saved setting, so this
        // start both shows the interval and raises the warning.
        activity.lastStartTime = System.currentTimeMillis() - 3 * 60000;
        counter.performClick();
        assertEquals("前回の\n陣痛間隔\n3分0秒", text(R.id.intervalTextView));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("陣痛間隔が10分を切りました", message(warning).toString());
        counter.performClick();

        // laborRecord() lists newest first, so index 0 is the second contraction.
        List<Map> records = SqliteData.getInstance(activity, activity.getAssets()).laborRecord();
        assertEquals(2, records.size());
        Map second = records.get(0);
        Map first = records.get(1);
        assertEquals(firstStart, first.get("from"));
        assertTrue((Long) first.get("to") >= firstStart);
        // The first contraction has no earlier start, so its interval is 0.
        assertEquals(0L, first.get("interval"));
        assertTrue((Long) second.get("to") >= (Long) second.get("from"));
        // The lower bound is the faked 180000 ms; the 5000 ms of slack covers time spent running
        // the test.
        assertTrue((Long) second.get("interval") >= 3 * 60000 && (Long) second.get("interval") < 3 * 60000 + 5000);
    }

    @Test
    public void noWarningWhenLongerThanInterval() {
        open();
        contractionThenWait(11);
        assertEquals("前回の\n陣痛間隔\n11分0秒", text(R.id.intervalTextView));
        // 11 minutes is above the default threshold of 10, so no alert dialog appears.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void intervalDialogSavesChoiceWhichTheWarningUses() {
        Context app = RuntimeEnvironment.getApplication();
        // Seeds a saved threshold of 5, which the dialog shows as spinner position 0; position 2
        // saves as 15.
        app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit().putInt("laborInterval", 5).commit();
        open();
        activity.findViewById(R.id.settingButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.intervalSpinner);
        assertEquals(0, spinner.getSelectedItemPosition());
        spinner.setSelection(2);
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(15, app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE).getInt("laborInterval", 0));

        activity.findViewById(R.id.settingButton).performClick();
        dialog = ShadowDialog.getLatestDialog();
        spinner = dialog.findViewById(R.id.intervalSpinner);
        assertEquals(2, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        // Cancel discards the reselection of position 0, so the saved value stays 15.
        dialog.findViewById(R.id.cancelButton).performClick();
        assertEquals(15, app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE).getInt("laborInterval", 0));

        // 12 minutes clears the default of 10 but not the saved 15, so the warning appears only
        // because the setting was read.
        contractionThenWait(12);
        assertEquals("陣痛間隔が15分を切りました", message(ShadowAlertDialog.getLatestAlertDialog()).toString());
    }

    @Test
    public void usageButtonShowsUsage() {
        open();
        activity.findViewById(R.id.howtouseButton).performClick();
        assertEquals("使い方", title(ShadowAlertDialog.getLatestAlertDialog()).toString());
    }
}

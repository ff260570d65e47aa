/*
 * Robolectric tests of the baby counter. Each test logs in as a stub user, sets that user's due
 * dates per page in the stub server, opens the counter and reads its text views. Pages run from 1
 * to 5 and wrap both ways, with per-page names taken from preferences. Further cases cover a due
 * date too far ahead, a missing one, failed fetches, leaving before the reply and the weekly
 * comment screen.
 */
package net.bralenex.namaeLabor;

import static net.bralenex.namaeLabor.TestSupport.await;
import static net.bralenex.namaeLabor.TestSupport.awaitDialog;
import static net.bralenex.namaeLabor.TestSupport.message;
import static net.bralenex.namaeLabor.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BabyCounterTest extends WithServer {

    InfoBabyCounterActivity counter;

    @Before
    public void logIn() throws Exception {
        TestSupport.login("hanako@example.com", StubServer.sha256("hanako2026"));
    }

    /**
     * Today's local midnight moved by whole days; for example, midnight(30) is 00:00 thirty days
     * ahead. Zeroing the time keeps day differences exact.
     */
    private static Calendar midnight(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, daysFromToday);
        return day;
    }

    /**
     * Year/month/day without zero padding; Calendar months start at 0, hence the +1.
     */
    private static String date(Calendar day) {
        return day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DATE);
    }

    /**
     * birthdays is indexed by page number, so page 1 uses birthdays[1].
     */
    private void dueIn(int page, int days) {
        server.users.get("hanako@example.com").birthdays[page] = midnight(days).getTimeInMillis();
    }

    private String text(int id) {
        return ((TextView) counter.findViewById(id)).getText().toString();
    }

    private void open() throws Exception {
        counter = Robolectric.buildActivity(InfoBabyCounterActivity.class).setup().get();
        TestSupport.awaitProgress();
    }

    private void click(int id) {
        counter.findViewById(id).performClick();
    }

    @Test
    public void showsTheWeekOfEachPagesDueDate() throws Exception {
        dueIn(1, 30);
        dueIn(3, 100);
        // Only page 1 gets a stored name, so its heading reads 陽葵ちゃん while page 3's heading starts
        // with the newline.
        prefs().edit().putString("NAMAE1", "陽葵").commit();
        open();
        // Expected texts are taken from the lookup for week 35, the week the test expects 30 days
        // before the due date, so no text is copied into the test.
        Map week = SqliteData.getInstance(app, app.getAssets()).counterMessage(35);
        assertEquals("陽葵ちゃん\n予定日" + date(midnight(30)), text(R.id.nameTextView));
        assertEquals("あと30日", text(R.id.dayTextView));
        assertEquals("9ヶ月", text(R.id.monthTextView));
        assertEquals("4週4日目です", text(R.id.weekDayTextView));
        assertEquals(week.get("division"), text(R.id.divisionTextView));
        assertEquals(week.get("babyState"), text(R.id.babyTextView));
        assertEquals(week.get("mamaState"), text(R.id.mamaTextView));

        // Two clicks move from page 1 to page 3, passing page 2, which has no due date here.
        click(R.id.nextButton);
        click(R.id.nextButton);
        assertEquals("\n予定日" + date(midnight(100)), text(R.id.nameTextView));
        assertEquals("あと100日", text(R.id.dayTextView));
        // From page 3, three clicks go to 4, to 5 and back round to 1; previous from 1 then wraps
        // to 5.
        click(R.id.nextButton);
        click(R.id.nextButton);
        click(R.id.nextButton);
        assertEquals(1, counter.page);
        click(R.id.previousButton);
        assertEquals(5, counter.page);

        click(R.id.midwifeButton);
        Intent help = shadowOf(counter).getNextStartedActivity();
        assertEquals(HowToUseActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("faq6", help.getStringExtra("name"));
    }

    @Test
    public void onAndAfterTheDueDateCountsSinceTheBirth() throws Exception {
        // A due date of today still shows a count, あと0日, while page 2's date lies ten days in the
        // past.
        dueIn(1, 0);
        dueIn(2, -10);
        open();
        assertEquals("あと0日", text(R.id.dayTextView));
        assertEquals("10ヶ月", text(R.id.monthTextView));
        assertEquals("4週6日目です", text(R.id.weekDayTextView));
        assertEquals(SqliteData.getInstance(app, app.getAssets()).counterMessage(39).get("babyState"), text(R.id.babyTextView));
        click(R.id.nextButton);
        assertEquals("11ヶ月", text(R.id.monthTextView));
        assertEquals("2週2日目です", text(R.id.weekDayTextView));
    }

    @Test
    public void tooFarOrMissingDueDatesShowTheirDialogs() throws Exception {
        // A due date 300 days ahead is refused with a too-far message.
        dueIn(1, 300);
        open();
        assertTrue(message(awaitDialog(null)).toString().contains("先の日付すぎる"));

        dueIn(1, 0);
        // With page 1's date cleared, the no-due-date dialog appears; its positive button leads to
        // the name memo screen once the main looper runs.
        server.users.get("hanako@example.com").birthdays[1] = null;
        open();
        AlertDialog none = awaitDialog(null);
        assertEquals("赤ちゃんの予定日が登録されていません", title(none).toString());
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NamaeMemoActivity.class.getName(), shadowOf(counter).getNextStartedActivity().getComponent().getClassName());

        // Offline the fetch fails; awaitDialog(none) waits for a dialog newer than the previous
        // one.
        offline(() -> {
            open();
            assertEquals("データを取得できませんでした。再度お試しください。", message(awaitDialog(none)).toString());
        });
        // A stored hash the server refuses fails the fetch the same way. The latest dialog is
        // captured before opening, so the wait sees a new one, and paging still works afterwards.
        TestSupport.login("hanako@example.com", StubServer.sha256("changed elsewhere"));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        open();
        assertEquals("データを取得できませんでした。再度お試しください。", message(awaitDialog(failed)).toString());
        click(R.id.nextButton);
        assertEquals(2, counter.page);
    }

    @Test
    public void leavingBeforeTheAnswerShowsNothing() throws Exception {
        ActivityController<InfoBabyCounterActivity> controller;
        // The activity is built and destroyed while the test holds the server object's monitor;
        // the test then waits for the request to arrive.
        synchronized (server) {
            controller = Robolectric.buildActivity(InfoBabyCounterActivity.class).setup();
            controller.pause().stop().destroy();
        }
        await(() -> server.requests.contains("/mapp/userMyPageJSON.htm"));
        // The pause and idle let any late reply reach the main thread. This must leave only the
        // dismissed progress dialog and raise no result dialog.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Opens the comment screen the way the counter does, checking that its birthday extra is the
     * due date in milliseconds as a string.
     */
    private InfoBabyCounterCommentActivity comments(int days) throws Exception {
        dueIn(1, days);
        open();
        click(R.id.babyCounterCommentButton);
        Intent intent = shadowOf(counter).getNextStartedActivity();
        assertEquals(String.valueOf(midnight(days).getTimeInMillis()), intent.getStringExtra("birthday"));
        return Robolectric.buildActivity(InfoBabyCounterCommentActivity.class, intent).setup().get();
    }

    @Test
    public void commentsOfTheWeekHideEmptyOnes() throws Exception {
        Map week = SqliteData.getInstance(app, app.getAssets()).counterMessage(35);
        InfoBabyCounterCommentActivity screen = comments(30);
        assertEquals(week.get("babyState"), ((TextView) screen.findViewById(R.id.babyTextView)).getText().toString());
        assertEquals(week.get("mamaState"), ((TextView) screen.findViewById(R.id.mamaTextView)).getText().toString());
        assertEquals(week.get("babyComment"), ((TextView) screen.findViewById(R.id.babyCommentTextView)).getText().toString());
        // Week 35 has an empty mama comment, so its title and text are expected to be hidden while
        // the baby comment shows.
        assertEquals("", week.get("mamaComment"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.babyCommentTitleTextView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.mamaCommentTitleTextView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.mamaCommentTextView).getVisibility());

        // Started directly with a due date 300 days ahead, the comment screen shows a dialog whose
        // positive button leads to the name memo screen.
        Intent farAhead = new Intent(app, InfoBabyCounterCommentActivity.class).putExtra("birthday", String.valueOf(midnight(300).getTimeInMillis()));
        screen = Robolectric.buildActivity(InfoBabyCounterCommentActivity.class, farAhead).setup().get();
        awaitDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NamaeMemoActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}

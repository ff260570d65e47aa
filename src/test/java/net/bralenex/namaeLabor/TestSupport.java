package net.bralenex.namaeLabor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests: the app's state between tests, the server stand-in, waiting. */
final class TestSupport {

    private TestSupport() {
    }

    /** Each test is a new process: the database singleton of the last one goes. */
    static void newProcess() throws Exception {
        Field instance = SqliteData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper, letting background tasks post their results, until done holds. */
    static void await(Condition done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until no progress dialog shows: the screen's server answer has been handled. */
    static void awaitProgress() throws Exception {
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Waits for a new alert dialog, other than the one given and not a progress dialog, and returns it. */
    static AlertDialog awaitDialog(AlertDialog previous) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    static void login(String email, String hashedPassword) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.email), email)
                .putString(app.getString(R.string.hashedPassword), hashedPassword).commit();
    }
}

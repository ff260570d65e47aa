/*
 * Robolectric tests for the memo screen against the stub server from WithServer, with one test
 * user logged in before each test. Opening the screen shows a page chooser, and choosing a page
 * starts a background load of that page's memos and profile. Tests wait for the progress dialog to
 * close and for userId to be filled before asserting. Helpers that trigger a new load blank userId
 * first, so the wait cannot pass on the old value.
 */
package net.bralenex.namaeLabor;

import static net.bralenex.namaeLabor.TestSupport.await;
import static net.bralenex.namaeLabor.TestSupport.awaitDialog;
import static net.bralenex.namaeLabor.TestSupport.awaitProgress;
import static net.bralenex.namaeLabor.TestSupport.message;
import static net.bralenex.namaeLabor.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import jp.sharakova.android.urlimageview.UrlImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NamaeMemoTest extends WithServer {

    NamaeMemoActivity memo;
    ListView list;
    /**
     * The server-side record for the logged-in user; tests change its images, birthdays and memos
     * to shape replies, then read them back to check uploads.
     */
    StubServer.User hanako;

    @Before
    public void logIn() throws Exception {
        // The credential passed is the SHA-256 of the password, built with the stub server's own
        // helper.
        TestSupport.login("hanako@example.com", StubServer.sha256("hanako2026"));
        hanako = server.users.get("hanako@example.com");
    }

    /** Opens the screen and chooses the page in the page chooser. */
    private void open(int page) throws Exception {
        memo = Robolectric.buildActivity(NamaeMemoActivity.class).setup().get();
        list = memo.findViewById(R.id.listView);
        assertEquals("選択してください", title(ShadowAlertDialog.getLatestAlertDialog()).toString());
        // Chooser items are zero-based, so page n is item n - 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(page - 1);
        loaded();
    }

    private void loaded() throws Exception {
        awaitProgress();
        // A non-empty userId marks a finished load; callers that load again must blank it first.
        await(() -> memo.userId.length() > 0);
    }

    private String row(int position) {
        return ((TextView) row(position, R.id.col2)).getText().toString();
    }

    private View row(int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private void click(int id) throws Exception {
        // Blanked so that loaded() waits for the load this click starts instead of passing at
        // once.
        memo.userId = "";
        memo.findViewById(id).performClick();
        loaded();
    }

    @Test
    public void listsThePagesMemosAndProfile() throws Exception {
        // Gives page 2 a server-side image and a birthday before the screen loads it;
        // GregorianCalendar months are zero-based, so month 0 shows as 2027/1/20.
        hanako.images.put(2, java.nio.file.Files.readAllBytes(new File("stubs/server/www/popup/namaeLaborAndroid.png").toPath()));
        hanako.birthdays[2] = new java.util.GregorianCalendar(2027, 0, 20).getTimeInMillis();
        open(2);
        assertEquals("赤ちゃんメモ2人目", ((TextView) memo.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("山田 結菜 (女の子)", row(0));
        assertEquals("2027/1/20", ((TextView) memo.findViewById(R.id.dateTextView)).getText().toString());
        UrlImageView image = memo.findViewById(R.id.imageView);
        // The image arrives asynchronously, so the test waits for a 240-wide drawable and then
        // checks that the page's profileImages path was requested.
        await(() -> image.getDrawable().getIntrinsicWidth() == 240);
        assertTrue(server.requests.contains("/profileImages/1_2.jpg"));

        click(R.id.previousButton);
        assertEquals("赤ちゃんメモ1人目", ((TextView) memo.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("山田 陽葵 (女の子)", row(0));
        assertEquals("山田 蓮 (男の子)", row(1));
        // Page 1 has no uploaded image or birthday, so the view holds a 96-wide drawable and the
        // date text is empty.
        assertEquals(96, image.getDrawable().getIntrinsicWidth());
        assertEquals("", ((TextView) memo.findViewById(R.id.dateTextView)).getText().toString());
        click(R.id.previousButton);
        // Previous from page 1 wraps to page 5, and next from page 5 wraps back to 1.
        assertEquals(5, memo.page);
        assertEquals(0, list.getAdapter().getCount());
        click(R.id.nextButton);
        assertEquals(1, memo.page);
    }

    @Test
    public void tapOpensTheNameAppOrTheStorePrompt() throws Exception {
        open(1);
        // Row 1 is tapped with the name app absent, so a store prompt appears instead of a launch.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(memo.getString(R.string.namae_android_not_installed), title(prompt).toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=net.bralenex.namaeAndroid", shadowOf(memo).getNextStartedActivity().getDataString());

        // Once the package is installed, the same tap starts the app's search screen with the
        // row's surname, name and sex code as extras.
        shadowOf(memo.getPackageManager()).installPackage(LaborHistoryTest.packageInfo("net.bralenex.namaeAndroid"));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent search = shadowOf(memo).getNextStartedActivity();
        assertEquals("net.bralenex.namaeAndroid.SearchResultActivity", search.getComponent().getClassName());
        assertEquals("山田 蓮 0", search.getStringExtra("myojiKanji") + " " + search.getStringExtra("namae") + " " + search.getStringExtra("sex"));
    }

    /** The gallery: serves one picture, with the Exif orientation given. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered; query hands out this file's path and
         * openFile opens it, whatever URI is asked for.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A single row in the DATA column, so code that resolves the picked URI to a file path
            // through MediaStore finds the test picture; projection, selection and sort are
            // ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are accepted and do nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private String update() throws Exception {
        // The dialog showing now is remembered so that awaitDialog waits for a newer one, the
        // result of this update.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        memo.findViewById(R.id.updateButton).performClick();
        return message(awaitDialog(before)).toString();
    }

    @Test
    public void updateUploadsThePickedDateAndRotatedImage() throws Exception {
        Gallery.picture = new File(app.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(Gallery.picture.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // A 480x240 JPEG tagged for a 90-degree rotation; after picking, the screen's bitmap is
        // 120x240, which is the rotated 240x480 at half size.
        exif.saveAttributes();
        // Registers the provider under the authority used by the picked URI below.
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        open(3);

        memo.findViewById(R.id.dateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based as well, so month 1 is February and the date
        // shows as 2027/2/14.
        picker.updateDate(2027, 1, 14);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2027/2/14", ((TextView) memo.findViewById(R.id.dateTextView)).getText().toString());

        memo.findViewById(R.id.imageButton).performClick();
        Intent pick = shadowOf(memo).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers a content URI of the registered provider as the pick's result.
        shadowOf(memo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/1")));
        assertEquals(120, memo.bitmap.getWidth());
        assertEquals(240, memo.bitmap.getHeight());

        assertEquals("更新が完了しました。", update());
        // The server stores the chosen date as the millis of local midnight on that day.
        assertEquals(new java.util.GregorianCalendar(2027, 1, 14).getTimeInMillis(), (long) hanako.birthdays[3]);
        assertNotNull(hanako.images.get(3));

        ((CheckBox) memo.findViewById(R.id.deleteImageCheckBox)).setChecked(true);
        // With the delete box checked, the next update removes the server's image but leaves the
        // birthday.
        update();
        assertNull(hanako.images.get(3));
        assertEquals(new java.util.GregorianCalendar(2027, 1, 14).getTimeInMillis(), (long) hanako.birthdays[3]);
        // Run under offline, the update fails and shows the failure message.
        offline(() -> assertEquals("更新できませんでした。", update()));
    }

    @Test
    public void aPartialOrFailedProfileLeavesTheListShown() throws Exception {
        // Replaces the profile reply with one carrying only account fields; the list must still
        // show both memos of page 1.
        server.pages.put("/mapp/userMyPageJSON.htm", "{\"EMAIL\":\"hanako@example.com\",\"NICKNAME\":\"はなこ\",\"AGE\":\"30\",\"SEX\":\"1\",\"JOB\":\"1\",\"USERID\":1}".getBytes("UTF-8"));
        open(1);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(96, ((UrlImageView) memo.findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth());

        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Uncaught exceptions from background threads are collected instead of ending the run, and
        // the earlier handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Removing the page leaves the next load without a profile reply.
            server.pages.put("/mapp/userMyPageJSON.htm", null);
            memo.findViewById(R.id.nextButton).performClick();
            await(() -> {
                // Locks the server while reading its request list. The wait ends once both loads
                // have requested the profile and no AsyncTask pool thread is active.
                synchronized (server) {
                    return Collections.frequency(server.requests, "/mapp/userMyPageJSON.htm") == 2 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
                }
            });
            // Gives any late failure time to reach the handler before the list is checked.
            Thread.sleep(300);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private void longPress(int position, int choice) {
        memo.userId = "";
        // Calls the long-click listener directly, then picks the action and confirms; userId is
        // blanked first so that a following loaded() waits for the new load.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressDecidesTheNameOrDeletesTheMemo() throws Exception {
        open(1);
        longPress(0, 0);
        loaded();
        // Choice 0 on row 0 stores that memo's surname, name and sex code in preferences under
        // keys ending in 1.
        assertEquals("山田 陽葵 1", prefs().getString("MYOJIKANJI1", "") + " " + prefs().getString("NAMAE1", "") + " " + prefs().getString("SEX1", ""));

        longPress(1, 1);
        // Choice 1 deletes row 1 on the server; awaitDialog(null) waits for the result dialog.
        AlertDialog deleted = awaitDialog(null);
        assertEquals("メモを削除しました。", message(deleted).toString());
        assertEquals(2, hanako.memos.size());
        memo.userId = "";
        // The neutral button reloads the page, which leaves one row.
        deleted.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        loaded();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("山田 陽葵 (女の子)", row(0));

        // With no memos left on the server, the next delete fails and shows the failure message.
        hanako.memos.clear();
        longPress(0, 1);
        assertEquals("削除できませんでした。", message(awaitDialog(deleted)).toString());
    }
}

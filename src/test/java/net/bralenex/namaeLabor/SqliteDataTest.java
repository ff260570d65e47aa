/*
 * Checks SqliteData, the app's singleton database on baby.db: its first contents from the assets,
 * its upgrades from older schema versions, and its buttonLinkAccessTemp rows.
 * TestSupport.newProcess() clears the singleton's static instance by reflection, so the next
 * data() call builds a new SqliteData as a fresh process would. contents() dumps four tables into
 * a list of strings and closes the database, so two databases can be compared whole. The upgrade
 * test builds baby.db by hand at an old user_version and requires that the upgraded file dump the
 * same as a new one.
 */
package net.bralenex.namaeLabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteDataTest {

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Without the reset, the instance left by the previous test would be reused along with its
        // open database.
        TestSupport.newProcess();
    }

    private SqliteData data() {
        return SqliteData.getInstance(context, context.getAssets());
    }

    /** Every table's rows, in order, as text. */
    private List<String> contents() {
        // Each row becomes the table name followed by every column read as a string, joined by
        // "|", for example "photo|3|..." for the third photo.
        SQLiteDatabase db = data().getReadableDatabase();
        List<String> rows = new ArrayList<>();
        for (String table : new String[] {"counterMessage", "laborRecord", "buttonLinkAccessTemp", "photo"}) {
            Cursor c = db.rawQuery("SELECT * FROM " + table + " ORDER BY rowid", null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(table);
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append('|').append(c.getString(i));
                }
                rows.add(row.toString());
            }
            c.close();
        }
        // Closing here lets the caller delete the file or open it directly afterwards.
        data().close();
        return rows;
    }

    @Test
    public void newDatabaseHoldsTheCsvAssets() {
        // Only weeks 4 to 39 have rows; week is compared as a boxed Integer, so the map must hold
        // it as an integer, not text.
        for (int week = 4; week <= 39; week++) {
            assertEquals(week, data().counterMessage(week).get("week"));
        }
        Map week10 = data().counterMessage(10);
        assertEquals(3, week10.get("month"));
        assertEquals(3, week10.get("monthWeek"));
        assertEquals("妊娠初期", week10.get("division"));
        // A week outside the range gives an empty map rather than null.
        assertTrue(data().counterMessage(3).isEmpty());
        assertTrue(data().counterMessage(40).isEmpty());
        // An empty babyComment in the assets is read back as "", not null.
        assertEquals("", data().counterMessage(6).get("babyComment"));

        List<Map> photos = data().getPhoto();
        assertEquals(3, photos.size());
        // id comes back as Integer 3, while isPremium comes back as the string "1".
        assertEquals(3, photos.get(2).get("id"));
        assertEquals("omamori3.jpg", photos.get(2).get("fileName"));
        assertEquals("omamori3", photos.get(2).get("itemId"));
        assertEquals("1", photos.get(2).get("isPremium"));
        assertEquals("プレミアム会員向けのおまもり写真です", photos.get(2).get("description"));
    }

    private void oldDatabase(int version, String... statements) {
        // The databases folder may not exist before anything has opened a database, and
        // openOrCreateDatabase does not create it.
        context.getDatabasePath("baby.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("baby.db"), null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        // Setting user_version makes the next SqliteData open run its upgrade from this version.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradesEndLikeANewDatabase() throws Exception {
        List<String> fresh = contents();
        // Closed and deleted so the next open finds only the hand-built old file.
        data().close();
        context.deleteDatabase("baby.db");

        TestSupport.newProcess();
        // A version 1 file with a stray week 99 row and no photo or buttonLinkAccessTemp tables
        // must, after the upgrade, dump exactly like the fresh one, so that row is gone and the
        // missing tables are created and filled.
        oldDatabase(1, "CREATE TABLE counterMessage (week integer , month integer , monthWeek integer , division text"
                + " , babyState text , mamaState text , babyComment text , mamaComment text )",
                "INSERT INTO counterMessage (week) VALUES (99)",
                "CREATE TABLE laborRecord (babyId integer , fromTime integer , toTime integer , interval integer )");
        assertEquals(fresh, contents());
        context.deleteDatabase("baby.db");

        // version 4: the photos are loaded again, without duplicates
        TestSupport.newProcess();
        // Creates a current database first, then rewinds it to version 4 with a single stale photo
        // row.
        contents();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("baby.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM photo");
        db.execSQL("INSERT INTO photo VALUES (1, 'old', 'old', 'old.jpg', 'old', '0')");
        db.setVersion(4);
        db.close();
        TestSupport.newProcess();
        assertEquals(fresh, contents());
    }

    @Test
    public void buttonLinkAccessTempRowsAreKeptNewestFirstAndDeletedById() {
        // Year, month and day go in as ints but are read back as strings such as "6" and "2026".
        data().insertButtonLinkAccessTemp("review", 2026, 3, 5);
        data().insertButtonLinkAccessTemp("memo", 2026, 3, 6);
        List<Map> rows = data().buttonLinkAccessTemp();
        assertEquals(2, rows.size());
        // The row inserted last comes first.
        assertEquals("memo", rows.get(0).get("buttonName"));
        assertEquals("6", rows.get(0).get("day"));
        assertEquals("2026", rows.get(1).get("year"));
        // _id is read back as a Long and narrowed to the int that deleteButtonLinkAccessTemp
        // takes.
        data().deleteButtonLinkAccessTemp(((Long) rows.get(0).get("_id")).intValue());
        rows = data().buttonLinkAccessTemp();
        assertEquals(1, rows.size());
        assertEquals("review", rows.get(0).get("buttonName"));
    }
}

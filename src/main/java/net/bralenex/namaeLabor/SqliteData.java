/*
 * Stores and loads pregnancy-week messages, labor timing records, a photo catalog and button
 * access entries in one SQLite database named "baby.db" at schema version 5. One lazily built
 * instance is shared by callers; counterMessage and photo are filled from CSV assets bundled with
 * the app, while laborRecord and buttonLinkAccessTemp change only through the insert, update and
 * delete methods. Each of the four read methods copies cursor rows into plain maps keyed by name
 * and then closes the helper, so the next call reopens the database through getReadableDatabase or
 * getWritableDatabase. Each write method wraps its single statement in a transaction that is
 * marked successful before it ends.
 */
package net.bralenex.namaeLabor;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqliteData extends SQLiteOpenHelper {
		/**
		 * Opens the CSV files in onCreate and onUpgrade; it is set once, by the constructor of the
		 * shared instance.
		 */
		AssetManager assets;
		private static SqliteData instance;
		/**
		 * Synchronized so that two first calls cannot build two helpers; once the instance exists,
		 * later arguments are ignored and the first instance is returned.
		 */
		public static synchronized SqliteData getInstance(Context c, AssetManager assets){
			if (instance == null){
				instance = new SqliteData(c, assets);
			}
			return instance;
		}
		private SqliteData(Context c, AssetManager assets) {
			// A fresh install runs only onCreate; an installed database with a lower version
			// number gets onUpgrade with that old number instead.
			super(c, "baby.db", null, 5);
			this.assets = assets;
		}

		// Creates the tables and fills counterMessage and photo from the CSV assets
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The table has no primary key, and rows are read back by their week value in
			// counterMessage.
			db.execSQL("CREATE TABLE counterMessage (week integer , month integer , monthWeek integer , division text"
					+ " , babyState text , mamaState text , babyComment text , mamaComment text ); ");
			BufferedReader reader = null;
			InputStream input = null;
			try {
				input = assets.open("counterMessage.csv");
				reader = new BufferedReader(new InputStreamReader(input));
				// All rows of the file go into one transaction, so they are committed together
				// only when setTransactionSuccessful and endTransaction both run.
				db.beginTransaction();
				String str;
				while( (str=reader.readLine()) != null ){
					// Each line must hold at least eight comma-separated fields, and a comma
					// inside a field would shift every later column; numeric text for week, month
					// and monthWeek is stored as integers through SQLite's integer column
					// affinity.
					String[] array = str.split(",");
	
					ContentValues values = new ContentValues();
					values.put("week", array[0]);
					values.put("month", array[1]);
					values.put("monthWeek", array[2]);
					values.put("division", array[3]);
					values.put("babyState", array[4]);
					values.put("mamaState", array[5]);
					// Only the two comment fields are trimmed; the other fields keep any
					// surrounding spaces.
					values.put("babyComment", array[6].trim());
					values.put("mamaComment", array[7].trim());
					db.insert("counterMessage", null, values);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
			} finally {
				try {
					// The streams are closed only when both were created; a failed open leaves
					// nothing to close.
					if (input != null && reader != null){
						input.close();
						reader.close();
					}
				} catch (IOException e) {
				}
			}
			db.execSQL("CREATE TABLE laborRecord (babyId integer , fromTime integer , toTime integer , interval integer ); ");
			// IF NOT EXISTS matches the statement of the version-1 step in onUpgrade, so both
			// paths give the same table.
			db.execSQL("CREATE TABLE IF NOT EXISTS buttonLinkAccessTemp (_id integer PRIMARY KEY AUTOINCREMENT , buttonName text , year integer"
					+ " , month integer , day integer ); ");
			// id is the primary key, so a repeated id in photo.csv makes that one insert return -1
			// while the loop goes on with the next line.
			db.execSQL("CREATE TABLE photo (id integer PRIMARY KEY , title text , description text , fileName text , itemId text , isPremium text ); ");
			
			// Reset so the finally block below only closes the streams opened for photo.csv.
			input = null;
			reader = null;
			try {
				input = assets.open("photo.csv");
				reader = new BufferedReader(new InputStreamReader(input));
				db.beginTransaction();
				String str;
				while( (str=reader.readLine()) != null ){
					String[] array = str.split(",");
					ContentValues values = new ContentValues();
					values.put("id", array[0]);
					values.put("title", array[1]);
					values.put("description", array[2]);
					values.put("fileName", array[3]);
					values.put("itemId", array[4]);
					values.put("isPremium", array[5]);
					db.insert("photo", null, values);

				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
			} finally {
				try {
					if (input != null && reader != null){
						input.close();
						reader.close();
					}
				} catch (IOException e) {
				}
			}
		}

		// Migrates older database versions step by step
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The checks are independent, not else-if, so steps add up: from version 1 all four
			// blocks run in order, while from version 4 only the photo reload runs.
			if(oldVersion <= 1){
				db.execSQL("CREATE TABLE IF NOT EXISTS buttonLinkAccessTemp (_id integer PRIMARY KEY AUTOINCREMENT , buttonName text , year integer"
						+ " , month integer , day integer ); ");
			}
			if(oldVersion <= 2){
				try{
					// Wrapped so a missing counterMessage table does not stop the rebuild that
					// follows.
					db.execSQL("DROP TABLE counterMessage; ");
				}catch(Exception e){
					
				}
				db.execSQL("CREATE TABLE counterMessage (week integer , month integer , monthWeek integer , division text"
						+ " , babyState text , mamaState text , babyComment text , mamaComment text ); ");
				BufferedReader reader = null;
				InputStream input = null;
				try {
					input = assets.open("counterMessage.csv");
					reader = new BufferedReader(new InputStreamReader(input));
					db.beginTransaction();
					String str;
					while( (str=reader.readLine()) != null ){
						String[] array = str.split(",");
		
						ContentValues values = new ContentValues();
						values.put("week", array[0]);
						values.put("month", array[1]);
						values.put("monthWeek", array[2]);
						values.put("division", array[3]);
						values.put("babyState", array[4]);
						values.put("mamaState", array[5]);
						values.put("babyComment", array[6].trim());
						values.put("mamaComment", array[7].trim());
						db.insert("counterMessage", null, values);
					}
					db.setTransactionSuccessful();
					db.endTransaction();
				} catch (Exception e) {
				} finally {
					try {
						if (input != null && reader != null){
							input.close();
							reader.close();
						}
					} catch (IOException e) {
					}
				}
			}
			if(oldVersion <= 3){
				// From version 3 or lower this block loads photo.csv and the version-4 block then
				// clears and reloads it, so an upgrade from 3 reads the file twice and ends with
				// one copy of each row.
				db.execSQL("CREATE TABLE photo (id integer PRIMARY KEY , title text , description text , fileName text , itemId text , isPremium text ); ");
				InputStream input = null;
				BufferedReader reader = null;
				try {
					input = assets.open("photo.csv");
					reader = new BufferedReader(new InputStreamReader(input));
					db.beginTransaction();
					String str;
					while( (str=reader.readLine()) != null ){
						String[] array = str.split(",");
						ContentValues values = new ContentValues();
						values.put("id", array[0]);
						values.put("title", array[1]);
						values.put("description", array[2]);
						values.put("fileName", array[3]);
						values.put("itemId", array[4]);
						values.put("isPremium", array[5]);
						db.insert("photo", null, values);
					}
					db.setTransactionSuccessful();
					db.endTransaction();
				} catch (Exception e) {
				} finally {
					try {
						if (input != null && reader != null){
							input.close();
							reader.close();
						}
					} catch (IOException e) {
					}
				}
			}
			if(oldVersion <= 4){
				// Clearing first keeps the reload from colliding with ids already present under
				// the primary key.
				db.execSQL("DELETE FROM photo; ");
				InputStream input = null;
				BufferedReader reader = null;
				try {
					input = assets.open("photo.csv");
					reader = new BufferedReader(new InputStreamReader(input));
					db.beginTransaction();
					String str;
					while( (str=reader.readLine()) != null ){
						String[] array = str.split(",");
						ContentValues values = new ContentValues();
						values.put("id", array[0]);
						values.put("title", array[1]);
						values.put("description", array[2]);
						values.put("fileName", array[3]);
						values.put("itemId", array[4]);
						values.put("isPremium", array[5]);
						db.insert("photo", null, values);
					}
					db.setTransactionSuccessful();
					db.endTransaction();
				} catch (Exception e) {
				} finally {
					try {
						if (input != null && reader != null){
							input.close();
							reader.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}
		
		// Returns the counterMessage row for the given week, or an empty map
		public Map counterMessage(int week){
			Map data = new HashMap();
			
			SQLiteDatabase db = this.getReadableDatabase();
			// The week is passed as a bound argument rather than concatenated into the SQL text.
			Cursor c = db.rawQuery("SELECT week, month, monthWeek,division,babyState,mamaState,babyComment,mamaComment"
					+ " FROM counterMessage WHERE week=?", new String[] { Integer.toString(week) });
			// Only the first matching row is read; if none matches, the map stays empty.
			if(c.moveToNext()){
				data.put("week", c.getInt(0));
				data.put("month", c.getInt(1));
				data.put("monthWeek", c.getInt(2));
				data.put("division", c.getString(3));
				data.put("babyState", c.getString(4));
				data.put("mamaState", c.getString(5));
				data.put("babyComment", c.getString(6));
				data.put("mamaComment", c.getString(7));
			}
			c.close();
			//close메소드를 사용해야함, this는 데이터베이스
			this.close();
			return data;
		}
		
		
		
		public List laborRecord(){
			List data = new ArrayList();
			SQLiteDatabase db = this.getReadableDatabase();
			// Newest start time comes first; the maps use the keys "from" and "to" rather than the
			// column names.
			Cursor c = db.rawQuery("SELECT fromTime, toTime, interval FROM laborRecord"
					+ " ORDER BY fromTime DESC", new String[] { });
			while(c.moveToNext()){
				Map map = new HashMap();
				map.put("from", c.getLong(0));
				map.put("to", c.getLong(1));
				map.put("interval", c.getLong(2));
				data.add(map);
			}
			c.close();
			this.close();
			return data;
		}

		public boolean insertLaborRecord(long fromTime, long interval){
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("babyId", 0);
			values.put("fromTime", fromTime);
			// toTime starts at 0 and is filled in later by updateLaborRecord, which finds the row
			// by the same fromTime.
			values.put("toTime", 0);
			values.put("interval", interval);
			db.insert("laborRecord", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		}
		
		public boolean updateLaborRecord(long fromTime, long toTime, long interval){
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("babyId", 0);
			values.put("toTime", toTime);
			values.put("interval", interval);
			// The row is matched by its start time, and every row sharing that fromTime is
			// changed; updateLaborRecord(1000, 1600, 600) sets toTime to 1600 and interval to 600
			// on rows whose fromTime is 1000.
			db.update("laborRecord", values, "fromTime=" + fromTime, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		}
		
		public boolean deleteLaborRecord(){
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			// With an empty where clause, SQLiteDatabase.delete adds no WHERE, so every labor
			// record is removed.
			db.delete("laborRecord", "", new String[] {});
			db.setTransactionSuccessful();
			db.endTransaction();
			return false;
		}
		
		public List getPhoto(){
			List data = new ArrayList();
			SQLiteDatabase db = this.getReadableDatabase();
			// Rows come back in ascending id order, with isPremium and itemId kept as text just as
			// they were read from the CSV.
			Cursor c = db.rawQuery("SELECT id, title, fileName, isPremium, itemId, description FROM photo"
					+ " order by id", new String[] {});

			while(c.moveToNext()){
				Map map = new HashMap();
				map.put("id", c.getInt(0));
				map.put("title", c.getString(1));
				map.put("fileName", c.getString(2));
				map.put("isPremium", c.getString(3));
				map.put("itemId", c.getString(4));
				map.put("description", c.getString(5));
				data.add(map);
			}
			c.close();
			this.close();
			return data;
		}
		
		public List buttonLinkAccessTemp(){
			List data = new ArrayList();
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT _id, buttonName, year, month, day FROM buttonLinkAccessTemp"
					+ " ORDER BY _id DESC", new String[] { });

			while(c.moveToNext()){
				Map map = new HashMap();
				map.put("_id", c.getLong(0));
				map.put("buttonName", c.getString(1));
				// year, month and day are stored as integers but read with getString, so the maps
				// hold text such as "7" for those keys.
				map.put("year", c.getString(2));
				map.put("month", c.getString(3));
				map.put("day", c.getString(4));
				data.add(map);
			}
			c.close();
			this.close();
			return data;
		}
		
		
		public boolean insertButtonLinkAccessTemp(String buttonName, int year, int month, int day){
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			ContentValues values = new ContentValues();
			// _id is left out so SQLite assigns it through AUTOINCREMENT.
			values.put("buttonName", buttonName);
			values.put("year", year);
			values.put("month", month);
			values.put("day", day);
			db.insert("buttonLinkAccessTemp", null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		}
		
		public boolean deleteButtonLinkAccessTemp(int id){
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			// The id is joined into the where clause, so only the row with that exact _id is
			// deleted; any other id removes nothing.
			db.delete("buttonLinkAccessTemp", "_id=" + id, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			return false;
		}
	}

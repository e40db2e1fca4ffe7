/*
 * Opens a SQLite database stored in the app's external files directory and exposes it as JSON. The
 * constructor first moves any database file and other contents left in the external cache
 * directory into that files directory, then calls initDB to open the file and create the contacts
 * and chat tables and their indexes. Rows come back through query as JSONArrays of JSONObjects,
 * and the contact methods build on query and execSQL. The file location is held in a static field,
 * so deleteDb and getDBFile only have a path once a DBManager has been constructed.
 */
package com.selleto.costaintouch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selleto.gtap.utils.Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DBManager {

	private static final String DB_FILENAME = "costaintouch.sqlite";
	/**
	 * Static, so every instance and the static deleteDb share it; each new DBManager overwrites it
	 * with the same files-directory path.
	 */
	private static File dbFile;
	private static String TAG = "DBManager";

	/**
	 * Read only by log and error; when it is null, their messages go to Android's Log instead.
	 */
	private CostaApp app;

	private SQLiteDatabase db = null;

	public DBManager(CostaApp app,Context activity) throws Exception {
		this.app = app;
		Log.w(TAG, "Creating DBManager instance");
		// These null checks only log and do not stop construction.
		if(app==null){
			Log.w(TAG, "DBManager constructor received null CostaApp");
		}
		if(activity==null){
			Log.w(TAG, "DBManager constructor received null activity");
		}

		File extFilesFolder = app.getExternalFilesDir(null);
		extFilesFolder.mkdirs();

		File oldCacheFile = new File(app.getExternalCacheDir(), DB_FILENAME);
		dbFile = new File(extFilesFolder, DB_FILENAME);

		// The migration runs only when the database file still exists in the cache directory; the
		// rest of the cache contents are moved only on that same path.
		if (oldCacheFile.exists()) {
			Log.w(TAG, "Migrating DB file from " + oldCacheFile + " to " + dbFile);
			Utils.copy(oldCacheFile, dbFile);
			Log.w(TAG, "Deleting DB file from " + oldCacheFile);
			oldCacheFile.delete();
			Log.w(TAG, "DB file from " + oldCacheFile + " delete result= " + oldCacheFile.exists());

			try{
				// Runs after the database file has been copied and deleted, so the database file
				// is not copied a second time; any failure is logged and the constructor still
				// goes on to initDB.
				moveContainedFiles(app.getExternalCacheDir(), extFilesFolder);
			}
			catch(Exception ex){
				Log.w(TAG, "Error in file migration from cache to persistent files dir",ex);
			}
		}

		// Only logs; openOrCreateDatabase in initDB creates a missing file.
		if (!dbFile.exists()) {
			Log.w(TAG, "DB file from " + dbFile + " DOES NOT EXIST!");
		}
		else {
			Log.w(TAG, "DB file from " + dbFile + " already exist, using it");
		}

		initDB();
	}
	/**
	 * Recursively moves every entry of oldFolder into newFolder by copying each file and then
	 * deleting the source. Subdirectories are recreated under newFolder first and then filled by
	 * the recursive call.
	 */
	private void moveContainedFiles(File oldFolder, File newFolder) {
		File[] files = oldFolder.listFiles();
		for(File file : files) {
			File newFile = new File(newFolder, file.getName());
			try {
				if(file.isFile()) {
					Log.d(TAG, "Moving file " + file + " to " + newFile);
					Utils.copy(file, newFile);
					file.delete();
				}
				else if(file.isDirectory()) {
					Log.d(TAG, "Moving directory " + file +" to " + newFile);
					//go to the directory on the new location.
					newFile.mkdir();
					moveContainedFiles(file, newFile);
					// File.delete removes a directory only when it is empty, so a directory keeps
					// existing here if any child inside it failed to move.
					file.delete();
				}
			}
			catch(Exception e) {
				// A failure on one entry is printed and the loop moves on to the remaining
				// entries.
				e.printStackTrace();
			}
		}
	}

	public static File getDBFile() {
		return dbFile;
	}

	/**
	 * Deletes the file but does not close db; resetDb closes it first.
	 */
	public static boolean deleteDb() {
		Log.w(TAG,"deleteDb : path " + getDBFile().getAbsolutePath());
		return getDBFile().delete();
	}

	/**
	 * Must run before any query or exec, because it is what assigns db.
	 */
	private void initDB() throws Exception {
		Log.w(TAG, "initDB : filepath "+getDBFile().getAbsolutePath());
		db = SQLiteDatabase.openOrCreateDatabase(getDBFile(), null);
		Log.d("DBManager", db+" "+getDBFile().getAbsolutePath());
		try {
			// Each statement uses "if not exists", so opening an existing database leaves its
			// tables, indexes and rows untouched.
			db
					.execSQL("create table if not exists contacts (id integer primary key autoincrement, uid text, name text, status text, state int, extra text, last_modified DateTime)");
			db
					.execSQL("create table if not exists chat (id integer primary key autoincrement, uid text, timestamp text, message text, type int, state int, rid int, rtimestamp text)");
			db
					.execSQL("create index if not exists idx_chat_timestamp on chat ( timestamp )");
			db
					.execSQL("create index if not exists idx_chat_state on chat ( state )");
			db
					.execSQL("create index if not exists idx_chat_type on chat ( type )");
			db
					.execSQL("create index if not exists idx_chat_uid on chat ( uid )");
			db
					.execSQL("create index if not exists idx_chat_rid on chat ( rid )");
			db
					.execSQL("create index if not exists idx_chat_rtimestamp on chat ( rtimestamp )");
			db
					.execSQL("create index if not exists idx_contacts_uid on contacts ( uid )");
			db
					.execSQL("create index if not exists idx_contacts_state on contacts ( state )");
			// Inserts and then deletes a chat row whose id is the current epoch second, so a
			// database that opens but cannot be written surfaces through error(e). If a row with
			// that id already exists, the insert throws and the delete is skipped, so no existing
			// row is removed.
			long ts = System.currentTimeMillis() / 1000;
			String ts_string = Long.toString(ts);
			db
					.execSQL(
							"insert into chat (id,uid,timestamp,type,state,rid,rtimestamp) values (?,0,'',0,0,0,'')",
							new String[] { ts_string });
			db.execSQL("delete from chat where id = ?",
					new String[] { ts_string });
		} catch (Exception e) {
			error(e);
		}

		// This query is outside the try, so its failure propagates out of initDB and, in turn, out
		// of the constructor or resetDb.
		log("Contacts on db: "+query("select count(*) from contacts").toString());
	}

	/**
	 * The return value of deleteDb is ignored, so if the delete fails, initDB reopens the old file
	 * and keeps its rows.
	 */
	public void resetDb() throws Exception {
		if (db != null)
			db.close();
		deleteDb();
		initDB();
	}

	public void updateUserCard(String id, JSONObject userData) {
		updateUserCard(id, -1, userData);
	}

	/**
	 * A newState of -1 means "keep the stored state". On insert, a missing contact gets state 0
	 * unless newState is something other than -1; for example, -2 is stored as -2. On update, only
	 * newState of 0 or more replaces the state, so -2 leaves it unchanged.
	 */
	public void updateUserCard(String id, int newState, JSONObject userData) {
		Log.v("DBManager", "UpdateUserCard" + " id=" + id + " userData=" + userData.toString());
		try {
			JSONObject userCard = getContact(id);
			if (userCard == null) {
				int state = 0;
				if (newState!=-1){
					state = newState;
				}
				// An insert needs only "nick" and writes an empty status, while both updates below
				// also need "status".
				db
						.execSQL(
								"insert into contacts (uid,name,status,state,last_modified) values (?,?,'',?,datetime('now'))",
								new String[] { id, userData.getString("nick"),String.valueOf(state) });
			} else {
				
				if(newState>=0){
					db
							.execSQL(
									"update contacts set name=?, status=?,state=?, last_modified=datetime('now') where uid=?",
									new String[] { userData.getString("nick"),	userData.getString("status"),String.valueOf(newState), id });
				}else{
					db
							.execSQL(
									"update contacts set name=?, status=?, last_modified=datetime('now') where uid=?",
									new String[] { userData.getString("nick"),	userData.getString("status"), id });
				}
				
			}
		} catch (Exception e) {
			// A missing "nick" or "status" makes getString throw, so nothing is written and the
			// error is only logged.
			Log.e("DBManager", "UpdateUserCard" + " Exception for id=" + id + " ex=" + e.getMessage() + " userData="
					+ userData.toString());
		}
	}

	public JSONObject getContact(String id) throws Exception {
		JSONArray a = query("select * from contacts where uid = ?",
				new String[] { id });
		return a.length() > 0 ? a.getJSONObject(0) : null;
	}
	/**
	 * Returns the contact only if its state is 0 or -1 and last_modified, which is written with
	 * datetime('now'), falls within the past five minutes; otherwise it returns null.
	 */
	public JSONObject getContactByStateAndLastModified(String id) throws Exception {
		JSONArray a = query("select * from contacts where uid = ? and (state = 0 or state = -1 ) and last_modified >= Datetime('now', '-5 minutes')",
				new String[] { id });
		return a.length() > 0 ? a.getJSONObject(0) : null;
	}

	
	/**
	 * Every state except 0, 4 and -1 counts as personal, including states not listed here and the
	 * friends' state 2.
	 */
	public JSONArray getPersonalContacts() throws Exception {
		return query("select * from contacts where state != 0 and state != 4 and state !=-1");
	}

	public JSONArray getFriends() throws Exception {
		return query("select * from contacts where state = 2");
	}

	// methods to manipulate DB
	public JSONArray query(String sql) throws Exception {
		return query(sql, new String[] {});
	}

	public void exec(String sql) throws Exception {
		exec(sql, new Object[] {});
	}

	public void exec(String sql, Object[] arguments) throws Exception {
		db.execSQL(sql, arguments);
	}

	/**
	 * Reads every row into a JSONObject keyed by column name and returns an empty array when there
	 * are no rows.
	 */
	public JSONArray query(String sql, String[] arguments) throws Exception {
		log(sql);
		JSONArray array = new JSONArray();
		Cursor cursor = db.rawQuery(sql, arguments);
		if (cursor.moveToFirst()) {
			do {
				JSONObject bean = new JSONObject();
				// Each value is read with getString, so numbers arrive as strings. A NULL column
				// gives null, and JSONObject.put with a null value leaves that key out of the
				// object.
				for (int i = 0; i < cursor.getColumnCount(); i++)
					bean.put(cursor.getColumnName(i), cursor.getString(i));
				array.put(bean);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return array;
	}
	
	/**
	 * Routes through the app's logger when one was supplied.
	 */
	private void log(String msg){
		if(app!=null){
			app.log(msg);
		}else{
			Log.d("dbmanager", msg);
		}
	}
	private void error(Exception ex) {
		if(app!=null){
			app.error(ex);
		}else{
			Log.e("dbmanager", "Error: ",ex);
		}
		
	}
	
	/**
	 * Safe to call before initDB has opened the database, since it checks db for null.
	 */
	public void close(){
		if(db!=null){
			db.close();
		}
	}
}

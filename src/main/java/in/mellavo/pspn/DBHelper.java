/*
 * Manages an SQLite database, PSShareData.db, with one table sharedData whose writes all use id
 * 33, so insertContact leaves at most one row. insertContact inserts that row when the table is
 * empty and updates it otherwise, while updateContact only updates; getData returns a cursor for
 * any id and deleteContact removes rows by id. The SQL strings spell the column names as literals
 * matching the constants.
 */
package in.mellavo.pspn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {
  public static final String DATABASE_NAME = "PSShareData.db";
  public static final String CONTACTS_TABLE_NAME = "sharedData";
  public static final String CONTACTS_COLUMN_ID = "id";
  public static final String CONTACTS_COLUMN_ALL_GAMES_DATA = "allGamesData";
  public static final String CONTACTS_COLUMN_LAST_UPDATE = "lastUpdate";
  public static final String CONTACTS_CROSS_GAME_PROGRESS = "crossGameProgress";
  
  private HashMap hp;
  
  public DBHelper(Context context)
  {
    // Raising the version number makes SQLiteOpenHelper call onUpgrade, which drops the table and
    // every saved row.
    super(context, "PSShareData.db", null, 2);
  }
  
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("create table sharedData (id int, allGamesData text, lastUpdate int8, crossGameProgress text)");
  }
  
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    db.execSQL("DROP TABLE IF EXISTS sharedData");
    onCreate(db);
  }
  
  public boolean insertContact(String allGamesData, long lastUpdate, String crossGameProgress) {
    Log.i("TileEmpire", "this is sql insert");
    SQLiteDatabase db = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("id", Integer.valueOf(33));
    contentValues.put("allGamesData", allGamesData);
    contentValues.put("lastUpdate", Long.valueOf(lastUpdate));
    contentValues.put("crossGameProgress", crossGameProgress);
    // On an empty table the row with id 33 is inserted; once any row exists, only a row with id 33
    // is updated, and true is returned whatever insert or update did.
    if (numberOfRows() == 0) {
      db.insert("sharedData", null, contentValues);
    } else {
      db.update("sharedData", contentValues, "id = ? ", new String[] { Integer.toString(33) });
    }
    return true;
  }
  
  public Cursor getData(int id) {
    SQLiteDatabase db = getReadableDatabase();
    // The id is an int, so only a number is joined into the SQL; the caller must close the
    // returned cursor.
    Cursor res =  db.rawQuery( "select * from sharedData where id=" + Integer.toString(id), null );
    return res;
  }
  
  public int numberOfRows() {
    SQLiteDatabase db = getReadableDatabase();
    int numRows = (int)DatabaseUtils.queryNumEntries(db, "sharedData");
    return numRows;
  }
  
  public boolean updateContact(String allGamesData, long lastUpdate, String crossGameProgress) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put("id", Integer.valueOf(33));
    contentValues.put("allGamesData", allGamesData);
    contentValues.put("lastUpdate", Long.valueOf(lastUpdate));
    contentValues.put("crossGameProgress", crossGameProgress);
    // On an empty table no row matches, so nothing is written, and true is still returned.
    db.update("sharedData", contentValues, "id = ? ", new String[] { Integer.toString(33) });
    
    return true;
  }
  
  public Integer deleteContact(Integer id) {
    SQLiteDatabase db = getWritableDatabase();
    // Returns how many rows were deleted, 0 when none had that id.
    return Integer.valueOf(db.delete("sharedData", "id = ? ", new String[] { Integer.toString(id.intValue()) }));
  }
}

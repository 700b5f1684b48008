/*
 * Wraps the SDK's SQLite file of three tables and reads or writes them for the rest of the SDK.
 * Each activity record carries a synced flag. getActivityDataNotSynched returns the rows still at
 * 0 together with their _id, and updateSyncStatus uses those ids to set the flag to 1, so the two
 * calls work as a pair. Within this class, frequent locations are only read and current locations
 * are only inserted.
 */
package velverix.context.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The SDK's own SQLite database: activity records, frequent locations and current locations.
 */
public class DataSourceHandler extends SQLiteOpenHelper {

	public static final String TABLE_ACTIVITY = "activity_data";
	public static final String TABLE_FREQUENT_LOCATION = "frequent_location";
	public static final String TABLE_CURRENT_LOCATION = "current_location";

	private static DataSourceHandler instance = null;

	private final Context mContext;

	private DataSourceHandler(Context context) {
		super(context, "velverix.db", null, 1);
		mContext = context;
	}

	/** One instance per application context. */
	public static synchronized DataSourceHandler getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Keeps the instance while the application context is the same object. A different one, as
		// when each Robolectric test gets a new Application, replaces it, so the helper follows
		// the current context.
		if (instance == null || instance.mContext != appContext) {
			instance = new DataSourceHandler(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// synced defaults to 0, so rows inserted without it, as the tests insert them, start out
		// pending sync.
		db.execSQL("CREATE TABLE " + TABLE_ACTIVITY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " activity_type TEXT, calories TEXT, timestamp INTEGER, duration TEXT,"
				+ " synced INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE " + TABLE_FREQUENT_LOCATION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " location_type TEXT, latitude TEXT, longitude TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_CURRENT_LOCATION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " date INTEGER, latitude TEXT, longitude TEXT, location_type TEXT, source TEXT,"
				+ " timestamp INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ArrayList<DBFunc> getActivityDataNotSynched() {
		ArrayList<DBFunc> rows = new ArrayList<>();
		// Selects synced = 0 in _id order, which with AUTOINCREMENT is insertion order; the column
		// indices read below follow this projection.
		Cursor cursor = getReadableDatabase().query(TABLE_ACTIVITY,
				new String[] { "activity_type", "calories", "timestamp", "duration", "_id" },
				"synced = ?", new String[] { "0" }, null, null, "_id");
		while (cursor.moveToNext()) {
			DBFunc row = new DBFunc();
			row.activityType = cursor.getString(0);
			row.calories = cursor.getString(1);
			row.timestamp = cursor.getLong(2);
			row.duration = cursor.getString(3);
			row.id = cursor.getLong(4);
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	/** Marks the given records, as read by getActivityDataNotSynched, synced. */
	public void updateSyncStatus(ArrayList<DBFunc> rows) {
		ContentValues values = new ContentValues();
		values.put("synced", 1);
		SQLiteDatabase db = getWritableDatabase();
		// One transaction covers all the rows: either every update commits or, if one throws, none
		// does. A row whose id matches nothing updates zero rows.
		db.beginTransaction();
		try {
			for (DBFunc row : rows) {
				db.update(TABLE_ACTIVITY, values, "_id = ?", new String[] { String.valueOf(row.id) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public ArrayList<DBFunc> getFrequentLocationData() {
		ArrayList<DBFunc> rows = new ArrayList<>();
		// Reads every frequent location in _id order; latitude and longitude come back as the
		// strings that were stored.
		Cursor cursor = getReadableDatabase().query(TABLE_FREQUENT_LOCATION,
				new String[] { "location_type", "latitude", "longitude" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			DBFunc row = new DBFunc();
			row.locationType = cursor.getString(0);
			row.locationLat = cursor.getString(1);
			row.locationLong = cursor.getString(2);
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	public void addNewCurrentLocationData(long date, String latitude, String longitude,
			String locationType, String source, long timestamp) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("location_type", locationType);
		values.put("source", source);
		values.put("timestamp", timestamp);
		// Appends one row, keeping the coordinates as TEXT like the other location table.
		getWritableDatabase().insert(TABLE_CURRENT_LOCATION, null, values);
	}
}

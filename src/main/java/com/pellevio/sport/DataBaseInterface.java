package com.pellevio.sport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * The app's database: saved routes, their points, locations (route markers and places of their
 * own, route id 0) and location categories. The static calls work on a database the caller
 * opened through this helper and closes itself.
 */
public class DataBaseInterface extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "sportventure.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_ROUTES = "routes";
	private static final String TABLE_ROUTE_POINTS = "route_points";
	private static final String TABLE_LOCATIONS = "locations";
	private static final String TABLE_LOCATION_CATEGORIES = "location_categories";

	private static final String CREATE_ROUTES = "CREATE TABLE " + TABLE_ROUTES + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "name TEXT, "
			+ "description TEXT, "
			+ "length REAL, "
			+ "date_added INTEGER, "
			+ "time_elapsed INTEGER, "
			+ "moving_time INTEGER, "
			+ "average_moving_speed REAL, "
			+ "max_speed REAL)";

	private static final String CREATE_ROUTE_POINTS = "CREATE TABLE " + TABLE_ROUTE_POINTS + " ("
			+ "route_id INTEGER, "
			+ "point_order INTEGER, "
			+ "latitude REAL, "
			+ "longitude REAL, "
			+ "height REAL, "
			+ "speed REAL, "
			+ "time INTEGER, "
			+ "accuracy REAL, "
			+ "circle INTEGER)";

	private static final String CREATE_LOCATIONS = "CREATE TABLE " + TABLE_LOCATIONS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "route_id INTEGER, "
			+ "category_id INTEGER, "
			+ "name TEXT, "
			+ "description TEXT, "
			+ "latitude REAL, "
			+ "longitude REAL, "
			+ "height REAL, "
			+ "time INTEGER, "
			+ "dist_from_start REAL, "
			+ "image_path TEXT)";

	private static final String CREATE_LOCATION_CATEGORIES = "CREATE TABLE " + TABLE_LOCATION_CATEGORIES + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "name TEXT, "
			+ "description TEXT)";

	public DataBaseInterface(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE_ROUTES);
		db.execSQL(CREATE_ROUTE_POINTS);
		db.execSQL(CREATE_LOCATIONS);
		db.execSQL(CREATE_LOCATION_CATEGORIES);
	}

	/**
	 * Saved data is dropped and the tables are made again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.d("Database upgrade", "= " + oldVersion + " -> " + newVersion);

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTE_POINTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION_CATEGORIES);
		onCreate(db);
	}

	/**
	 * Saves the route, its points in recorded order and its markers in one transaction. On success
	 * rd.routeID gets the new id, which is returned; on any failure nothing is saved and -1 is
	 * returned.
	 */
	public static long saveRoute(SQLiteDatabase db, RouteData rd)
	{
		long routeID = -1;

		db.beginTransaction();
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("name", rd.routeName);
			cv.put("description", rd.routeDescription);
			cv.put("length", rd.routeLength);
			cv.put("date_added", rd.date_time_added);
			cv.put("time_elapsed", rd.time_elapsed);
			cv.put("moving_time", rd.moving_time);
			cv.put("average_moving_speed", rd.average_moving_speed);
			cv.put("max_speed", rd.max_speed);

			long newID = db.insert(TABLE_ROUTES, null, cv);
			if (newID == -1)
				return -1;

			for (int i = 0; i < rd.routeLocations.size(); i++)
			{
				LocationData ld = rd.routeLocations.get(i);

				ContentValues pcv = new ContentValues();
				pcv.put("route_id", newID);
				pcv.put("point_order", i);
				pcv.put("latitude", ld.latitude);
				pcv.put("longitude", ld.longitude);
				pcv.put("height", ld.height);
				pcv.put("speed", ld.speed);
				pcv.put("time", ld.time);
				pcv.put("accuracy", ld.accuracy);
				pcv.put("circle", ld.circle);

				if (db.insert(TABLE_ROUTE_POINTS, null, pcv) == -1)
					return -1;
			}

			if (rd.markerPoints != null && !saveLocations(db, rd.markerPoints, (int) newID))
				return -1;

			db.setTransactionSuccessful();
			routeID = newID;
			rd.routeID = routeID;
		}
		catch (Exception e)
		{
			Log.d("Route save failed: ", "= " + e.toString());
			routeID = -1;
		}
		finally
		{
			// without setTransactionSuccessful everything inserted above is rolled back
			db.endTransaction();
		}

		return routeID;
	}

	/**
	 * The route's points in recorded order, or null on a database error.
	 */
	public static ArrayList<LocationData> getRouteLocationPoints(SQLiteDatabase db, long routeID)
	{
		Cursor cursor = null;
		try
		{
			cursor = db.query(TABLE_ROUTE_POINTS, new String[] { "latitude", "longitude", "height", "speed", "time",
					"accuracy", "circle" }, "route_id = ?", new String[] { String.valueOf(routeID) }, null, null,
					"point_order ASC");

			ArrayList<LocationData> points = new ArrayList<LocationData>();
			while (cursor.moveToNext())
			{
				LocationData ld = new LocationData();
				ld.latitude = cursor.getDouble(0);
				ld.longitude = cursor.getDouble(1);
				ld.height = cursor.getDouble(2);
				ld.speed = cursor.getDouble(3);
				ld.time = cursor.getLong(4);
				ld.accuracy = cursor.getFloat(5);
				ld.circle = cursor.getInt(6);
				points.add(ld);
			}
			return points;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * The markers saved with the route, in the order they were saved, or null on a database error.
	 */
	public static ArrayList<LocationPointData> getRouteMarkers(SQLiteDatabase db, long routeID)
	{
		Cursor cursor = null;
		try
		{
			cursor = db.query(TABLE_LOCATIONS, new String[] { "category_id", "name", "description", "latitude",
					"longitude", "height", "time", "dist_from_start", "image_path" }, "route_id = ?",
					new String[] { String.valueOf(routeID) }, null, null, "_id ASC");

			ArrayList<LocationPointData> markers = new ArrayList<LocationPointData>();
			while (cursor.moveToNext())
			{
				LocationPointData lpd = new LocationPointData();
				lpd.classID = cursor.getLong(0);
				lpd.locationName = cursor.getString(1);
				lpd.locationDescription = cursor.getString(2);
				lpd.latitude = cursor.getDouble(3);
				lpd.longitude = cursor.getDouble(4);
				lpd.height = cursor.getDouble(5);
				lpd.time = cursor.getLong(6);
				lpd.dist_from_start = cursor.getFloat(7);
				lpd.imagePath = cursor.getString(8);
				markers.add(lpd);
			}
			return markers;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Adds a location category and returns its id, or -1 if the insert failed.
	 */
	public static long addLocationCategoryToDB(SQLiteDatabase db, String name, String description)
	{
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("description", description);

		return db.insert(TABLE_LOCATION_CATEGORIES, null, cv);
	}

	/**
	 * Inserts each location with the given route id (0 for places that belong to no route).
	 * Returns true only when every one was inserted.
	 */
	public static boolean saveLocations(SQLiteDatabase db, ArrayList<LocationPointData> locations, int routeID)
	{
		boolean allSaved = true;

		for (int i = 0; i < locations.size(); i++)
		{
			LocationPointData lpd = locations.get(i);

			ContentValues cv = new ContentValues();
			cv.put("route_id", routeID);
			cv.put("category_id", lpd.classID);
			cv.put("name", lpd.locationName);
			cv.put("description", lpd.locationDescription);
			cv.put("latitude", lpd.latitude);
			cv.put("longitude", lpd.longitude);
			cv.put("height", lpd.height);
			cv.put("time", lpd.time);
			cv.put("dist_from_start", lpd.dist_from_start);
			cv.put("image_path", lpd.imagePath);

			if (db.insert(TABLE_LOCATIONS, null, cv) == -1)
				allSaved = false;
		}

		return allSaved;
	}

	/**
	 * Number of saved routes, or -1 on a database error.
	 */
	public static long getRoutesCount(SQLiteDatabase db)
	{
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_ROUTES, null);
			if (cursor.moveToFirst())
				return cursor.getLong(0);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return -1;
	}

	/**
	 * The location categories in the order they were added (the newest is last), or null on a
	 * database error.
	 */
	public static ArrayList<LocationCategory> getLocationCategories(SQLiteDatabase db)
	{
		Cursor cursor = null;
		try
		{
			cursor = db.query(TABLE_LOCATION_CATEGORIES, new String[] { "_id", "name" }, null, null, null, null,
					"_id ASC");

			ArrayList<LocationCategory> categories = new ArrayList<LocationCategory>();
			while (cursor.moveToNext())
			{
				LocationCategory lc = new LocationCategory();
				lc.categoryID = cursor.getLong(0);
				lc.categoryName = cursor.getString(1);
				categories.add(lc);
			}
			return categories;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * The saved routes, newest first, without points or markers (loadRouteDataFromDB reads those).
	 * routeDescription is "" when none was saved. Returns null on a database error.
	 */
	public static ArrayList<RouteData> getRoutes(SQLiteDatabase db)
	{
		Cursor cursor = null;
		try
		{
			cursor = db.query(TABLE_ROUTES, new String[] { "_id", "name", "description", "length", "date_added",
					"time_elapsed", "moving_time", "average_moving_speed", "max_speed" }, null, null, null, null,
					"date_added DESC, _id DESC");

			ArrayList<RouteData> routes = new ArrayList<RouteData>();
			while (cursor.moveToNext())
			{
				RouteData rd = new RouteData();
				rd.routeID = cursor.getLong(0);
				rd.routeName = cursor.getString(1);
				rd.routeDescription = cursor.getString(2);
				if (rd.routeDescription == null)
					rd.routeDescription = "";
				rd.routeLength = cursor.getFloat(3);
				rd.date_time_added = cursor.getLong(4);
				rd.time_elapsed = cursor.getLong(5);
				rd.moving_time = cursor.getLong(6);
				rd.average_moving_speed = cursor.getFloat(7);
				rd.max_speed = cursor.getFloat(8);
				routes.add(rd);
			}
			return routes;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
}

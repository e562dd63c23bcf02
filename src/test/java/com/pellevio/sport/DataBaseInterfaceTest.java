/*
 * Robolectric tests of DataBaseInterface against an SQLite database opened before each test and
 * closed after it. route and place build RouteData and LocationPointData objects with distinct
 * values in every field, so a value read back from the wrong column fails an assertion. The tests
 * cover saving and reloading a route with its points and markers, the route list and count, the
 * order of categories, places saved with route id 0, and a save that fails partway.
 */
package com.pellevio.sport;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseInterfaceTest
{
	private SQLiteDatabase db;

	@Before
	public void open()
	{
		// routesListAndCount expects zero routes at the start, so each test relies on starting
		// with an empty database.
		db = new DataBaseInterface(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	@After
	public void close()
	{
		db.close();
	}

	/**
	 * Point i gets latitude 45+i, longitude 15+i, height 100+i, speed i and time 1000+i, which
	 * gives each field its own value to check.
	 */
	private static RouteData route(String name, long added, int points)
	{
		RouteData rd = new RouteData();
		rd.routeName = name; rd.routeDescription = name + " desc"; rd.routeLength = 1500.5f;
		rd.date_time_added = added; rd.time_elapsed = 900; rd.moving_time = 800;
		rd.average_moving_speed = 2.5f; rd.max_speed = 5.5f;
		for (int i = 0; i < points; i++)
		{
			LocationData ld = new LocationData();
			ld.latitude = 45 + i; ld.longitude = 15 + i; ld.height = 100 + i; ld.speed = i;
			// With integer division, points 0 and 1 are lap 0, points 2 and 3 lap 1, and point 4
			// lap 2.
			ld.time = 1000 + i; ld.accuracy = 3; ld.circle = i / 2;
			rd.routeLocations.add(ld);
		}
		return rd;
	}

	private static LocationPointData place(String name)
	{
		LocationPointData p = new LocationPointData();
		p.locationName = name; p.locationDescription = "d"; p.latitude = 45.5; p.longitude = 15.5;
		p.height = 10; p.time = 5; p.classID = 2; p.dist_from_start = 30; p.imagePath = "img.jpg";
		return p;
	}

	// Guards saving a track (SaveRouteActivity, the service's forced save) and loading it back
	// when it is picked in ViewRoutesActivity.
	@Test
	public void savedRouteLoadsBackWithPointsAndMarkers()
	{
		RouteData rd = route("Run", 100, 5);
		rd.markerPoints.add(place("Bridge"));
		long id = DataBaseInterface.saveRoute(db, rd);
		assertTrue(id > 0);

		// Only routeID is set, so every checked value must come from the database;
		// loadRouteDataFromDB gets the context and not db.
		RouteData loaded = new RouteData();
		loaded.routeID = id;
		assertEquals(1, loaded.loadRouteDataFromDB(RuntimeEnvironment.getApplication()));
		assertEquals(5, loaded.routeLocations.size());
		for (int i = 0; i < 5; i++)
		{
			LocationData ld = loaded.routeLocations.get(i);
			assertEquals(45 + i, ld.latitude, 0);
			assertEquals(15 + i, ld.longitude, 0);
			assertEquals(100 + i, ld.height, 0);
			assertEquals(i, ld.speed, 0);
			assertEquals(1000 + i, ld.time);
			assertEquals(3, ld.accuracy, 0);
			assertEquals(i / 2, ld.circle);
		}
		assertEquals(1, loaded.markerPoints.size());
		LocationPointData m = loaded.markerPoints.get(0);
		// place never sets isMarker, so true here shows the flag is set when markers are read back
		// for a route.
		assertTrue(m.isMarker);
		assertEquals("Bridge", m.locationName);
		assertEquals("d", m.locationDescription);
		assertEquals(45.5, m.latitude, 0);
		assertEquals(15.5, m.longitude, 0);
		assertEquals(10, m.height, 0);
		assertEquals(5, m.time);
		assertEquals(2, m.classID);
		assertEquals(30, m.dist_from_start, 0);
		assertEquals("img.jpg", m.imagePath);
	}

	// Guards ViewRoutesActivity's list (newest first, without points) and the "Track N+1" count.
	@Test
	public void routesListAndCount()
	{
		assertEquals(0, DataBaseInterface.getRoutesCount(db));
		DataBaseInterface.saveRoute(db, route("Old", 100, 2));
		// The newer route also has the later date_time_added (200 against 100), which is what the
		// newest-first order is checked with.
		long newID = DataBaseInterface.saveRoute(db, route("New", 200, 3));
		assertEquals(2, DataBaseInterface.getRoutesCount(db));

		ArrayList<RouteData> routes = DataBaseInterface.getRoutes(db);
		assertEquals(2, routes.size());
		RouteData r = routes.get(0);
		assertEquals(newID, r.routeID);
		assertEquals("New", r.routeName);
		assertEquals("New desc", r.routeDescription);
		assertEquals(1500.5f, r.routeLength, 0);
		assertEquals(200, r.date_time_added);
		assertEquals(900, r.time_elapsed);
		assertEquals(800, r.moving_time);
		assertEquals(2.5f, r.average_moving_speed, 0);
		assertEquals(5.5f, r.max_speed, 0);
		// The list gives summaries only; points are loaded separately when a route is picked.
		assertTrue(r.routeLocations.isEmpty());
		assertEquals("Old", routes.get(1).routeName);
	}

	// Guards the marker dialog's categories: the one just added is the last entry.
	@Test
	public void categoriesComeBackInOrderAdded()
	{
		// An empty description is accepted.
		long a = DataBaseInterface.addLocationCategoryToDB(db, "Route", "");
		long b = DataBaseInterface.addLocationCategoryToDB(db, "Food", "eat");
		long c = DataBaseInterface.addLocationCategoryToDB(db, "Aid", "help");
		ArrayList<LocationCategory> cats = DataBaseInterface.getLocationCategories(db);
		assertEquals(3, cats.size());
		assertEquals(a, cats.get(0).categoryID);
		assertEquals("Route", cats.get(0).categoryName);
		assertEquals(b, cats.get(1).categoryID);
		assertEquals(c, cats.get(2).categoryID);
		assertEquals("Aid", cats.get(2).categoryName);
	}

	// Guards saving a received or marked place on its own (route id 0): it belongs to no route.
	@Test
	public void placeOfItsOwnIsNoRouteMarker()
	{
		ArrayList<LocationPointData> places = new ArrayList<LocationPointData>();
		places.add(place("Home"));
		assertTrue(DataBaseInterface.saveLocations(db, places, 0));
		long id = DataBaseInterface.saveRoute(db, route("Run", 100, 1));

		// The place saved with id 0 must not show up among the markers of the route saved after
		// it.
		assertTrue(DataBaseInterface.getRouteMarkers(db, id).isEmpty());
		// Route id 0 reads back the places saved on their own.
		ArrayList<LocationPointData> own = DataBaseInterface.getRouteMarkers(db, 0);
		assertEquals(1, own.size());
		assertEquals("Home", own.get(0).locationName);
	}

	// Guards the all-or-nothing save: a failing point leaves no half-saved route.
	@Test
	public void failedSaveLeavesNothing()
	{
		RouteData rd = route("Bad", 100, 2);
		// A null point makes the save fail after the route row and the earlier points were
		// written.
		rd.routeLocations.add(null);
		assertEquals(-1, DataBaseInterface.saveRoute(db, rd));
		assertEquals(0, DataBaseInterface.getRoutesCount(db));
		// SQLite gives id 1 to the first row of an empty table, so this checks no points remain
		// under the id the failed route would have had.
		assertTrue(DataBaseInterface.getRouteLocationPoints(db, 1).isEmpty());
	}
}

/*
 * Robolectric test that writes a RouteData with one filled LocationData, one default LocationData
 * and one marker into a Parcel, reads it back through CREATOR and compares every field. It covers
 * the same route fields, location fields and marker fields that the parcel code has to write and
 * read in matching order.
 */
package com.pellevio.sport;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteDataTest
{
	// Guards passing a route between screens ("RouteData" extras): every parcelled field survives.
	@Test
	public void routeSurvivesParcelRoundTrip()
	{
		RouteData rd = new RouteData();
		rd.routeID = 7; rd.routeName = "Run"; rd.routeDescription = "Park";
		rd.routeLength = 1234.5f; rd.date_time_added = 1000L; rd.time_elapsed = 600L;
		rd.moving_time = 500L; rd.average_moving_speed = 3.5f; rd.max_speed = 6.25f;
		LocationData ld = new LocationData();
		ld.latitude = 45.1; ld.longitude = 15.2; ld.height = 120.5; ld.speed = 4.5;
		ld.time = 123456L; ld.accuracy = 5.5f; ld.circle = 2;
		rd.routeLocations.add(ld);
		// A second, default-valued location checks that the list count, here 2, survives and not
		// only the filled item.
		rd.routeLocations.add(new LocationData());
		LocationPointData m = new LocationPointData();
		m.latitude = 45.3; m.longitude = 15.4; m.height = 99.5; m.locationName = "Bridge";
		m.locationDescription = "old"; m.time = 777L; m.classID = 3; m.dist_from_start = 250.5f;
		m.imagePath = "/p/IMG_1.jpg"; m.isMarker = true;
		rd.markerPoints.add(m);

		Parcel p = Parcel.obtain();
		rd.writeToParcel(p, 0);
		// Writing leaves the position at the end of the data; rewinding to 0 lets createFromParcel
		// read from the first field.
		p.setDataPosition(0);
		RouteData r = RouteData.CREATOR.createFromParcel(p);
		// Returns the Parcel to the pool once the copy r has been made.
		p.recycle();

		assertEquals(7, r.routeID);
		assertEquals("Run", r.routeName);
		assertEquals("Park", r.routeDescription);
		assertEquals(1234.5f, r.routeLength, 0);
		assertEquals(1000L, r.date_time_added);
		assertEquals(600L, r.time_elapsed);
		assertEquals(500L, r.moving_time);
		assertEquals(3.5f, r.average_moving_speed, 0);
		assertEquals(6.25f, r.max_speed, 0);
		assertEquals(2, r.routeLocations.size());
		LocationData l = r.routeLocations.get(0);
		// The doubles are compared with a delta of 0; the float accuracy 5.5 widens to exactly
		// 5.5.
		assertArrayEquals(new double[] { 45.1, 15.2, 120.5, 4.5, 5.5 },
				new double[] { l.latitude, l.longitude, l.height, l.speed, l.accuracy }, 0);
		assertEquals(123456L, l.time);
		assertEquals(2, l.circle);
		assertEquals(1, r.markerPoints.size());
		LocationPointData n = r.markerPoints.get(0);
		assertArrayEquals(new double[] { 45.3, 15.4, 99.5, 250.5 },
				new double[] { n.latitude, n.longitude, n.height, n.dist_from_start }, 0);
		assertEquals("Bridge", n.locationName);
		assertEquals("old", n.locationDescription);
		assertEquals(777L, n.time);
		assertEquals(3, n.classID);
		assertEquals("/p/IMG_1.jpg", n.imagePath);
		assertTrue(n.isMarker);
	}
}

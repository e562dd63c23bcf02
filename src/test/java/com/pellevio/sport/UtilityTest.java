package com.pellevio.sport;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilityTest
{
	// Guards track lengths and the time shown while recording and in the statistics.
	@Test
	public void distanceAndDurationString()
	{
		// one degree of latitude is about 111.2 km
		assertEquals(111195, Utility.GetDistanceBetweenPoints(45, 15, 0, 46, 15, 0), 5);
		// one degree of longitude at 60 degrees north is about half that
		assertEquals(55597, Utility.GetDistanceBetweenPoints(60, 15, 0, 60, 16, 0), 5);
		// heights count: straight up 300 m
		assertEquals(300, Utility.GetDistanceBetweenPoints(45, 15, 100, 45, 15, 400), 0.01);
		assertEquals("01:02:05", Utility.getTimeStringFromIntValue(3725));
	}
}

/*
 * A Robolectric test that opens ElevationSpeedGraph with a generated route and checks its two
 * charts. open installs a default handler that collects uncaught exceptions from any thread, then
 * starts the activity. It joins the threads started during setup and idles the main looper so the
 * work they posted runs. restoreHandler puts the earlier handler back after each test.
 */
package com.pellevio.sport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ElevationSpeedGraphTest
{
	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
	private final List<Throwable> crashes = new ArrayList<>();

	@After
	public void restoreHandler()
	{
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	// Opens the chart screen as DisplayRouteActivity does, waits for the worker thread, then
	// runs what it posted to the main looper.
	private ElevationSpeedGraph open(int points) throws InterruptedException
	{
		RouteData route = new RouteData();
		for (int i = 0; i < points; i++)
		{
			LocationData l = new LocationData();
			// Each point is 0.001 degree of latitude further north, about 111 m on the 6371 km
			// sphere; longitude and height stay 0.
			l.latitude = 46.0 + i * 0.001;
			// 4.2 m/s times 3.6 is 15.12 km/h, the first Y value expected in the speed series.
			l.speed = 4.2;
			route.routeLocations.add(l);
		}
		// Installed before the activity starts, so an exception on the worker thread is recorded
		// and fails the final check.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// The snapshot lets the loop below join only threads created while the activity was set
		// up.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElevationSpeedGraph.class).putExtra("RouteData", route);
		ElevationSpeedGraph activity = Robolectric.buildActivity(ElevationSpeedGraph.class, intent).setup().get();
		// The thread-group filter keeps the loop to threads started from this test's group, and
		// join waits at most 5000 ms per thread.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getThreadGroup() == Thread.currentThread().getThreadGroup())
				t.join(5000);
		// Without idling, the runnables the worker posted would not run and the chart layout would
		// stay empty.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// Guards the charts of a route: both go into "chart", the wait dialog closes, the check
	// boxes hide and show them, and the speed line starts in km/h like the rest of it.
	@Test
	public void showsElevationAndSpeedCharts() throws Exception
	{
		ElevationSpeedGraph activity = open(4);
		LinearLayout chart = activity.findViewById(R.id.chart);
		assertEquals(2, chart.getChildCount());
		View elevation = chart.getChildAt(0), speed = chart.getChildAt(1);
		assertTrue(elevation instanceof GraphicalView && speed instanceof GraphicalView);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Reads the private mDatasetSpeed field by reflection, so renaming that field breaks this
		// test.
		XYMultipleSeriesDataset speeds = ReflectionHelpers.getField(activity, "mDatasetSpeed");
		assertEquals(15.12, speeds.getSeriesAt(0).getY(0), 1e-9);

		// The first click unchecks the box and hides only the speed chart; the second click shows
		// it again.
		activity.findViewById(R.id.checkBoxSpeed).performClick();
		assertEquals(View.GONE, speed.getVisibility());
		assertEquals(View.VISIBLE, elevation.getVisibility());
		activity.findViewById(R.id.checkBoxSpeed).performClick();
		assertEquals(View.VISIBLE, speed.getVisibility());
		assertTrue(crashes.isEmpty());
	}
}

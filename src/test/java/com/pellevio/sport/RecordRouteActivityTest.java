package com.pellevio.sport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Recording a track: RecordRouteActivity bound to the real DrawRouteService, fed GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class RecordRouteActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<DrawRouteService> serviceCtl;
	private DrawRouteService service;
	private ActivityController<RecordRouteActivity> activityCtl;
	private RecordRouteActivity activity;

	private void startRecording()
	{
		startService();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DrawRouteService.class), service.onBind(null));
		activityCtl = Robolectric.buildActivity(RecordRouteActivity.class).setup();
		activity = activityCtl.get();
		idle();
	}

	private void startService()
	{
		serviceCtl = Robolectric.buildService(DrawRouteService.class).create();
		service = serviceCtl.get();
	}

	@After
	public void tearDown()
	{
		if (activityCtl != null)
			activityCtl.pause().stop().destroy();
		if (serviceCtl != null)
			serviceCtl.destroy();
		DrawRouteService.isServiceRunning = false;
		ApplicationSettings.notifyOnDistance = false;
		ApplicationSettings.distanceNotification = 1000;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fix n * 11.12 m north of the start (45 N, 15 E). */
	private static Location loc(double n)
	{
		Location l = new Location("gps");
		l.setLatitude(45 + n * 0.0001);
		l.setLongitude(15);
		l.setAltitude(100);
		l.setAccuracy(5);
		l.setSpeed(3);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private void fix(double n)
	{
		service.onLocationChanged(loc(n));
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private SQLiteDatabase db()
	{
		return new DataBaseInterface(app).getReadableDatabase();
	}

	// Fixes become points, offsets and distance, shown in textViewDist; DrawRoute replaces surfaceView1.
	@Test
	public void fixesBecomePointsAndDistance()
	{
		startRecording();
		fix(0);
		fix(1);
		fix(2);
		fix(2.1); // 1.1 m from the last point: below the minimum distance
		Location inaccurate = loc(4);
		inaccurate.setAccuracy(50); // worse than ApplicationSettings.accuracy
		service.onLocationChanged(inaccurate);

		assertEquals(3, service.getNumberOfLocationPoints());
		assertEquals(2, service.getNumberOfPointOffsets());
		assertEquals(22.24, service.getPointOffset(1).getY(), 0.01);
		assertEquals(0, service.getPointOffset(1).getX(), 0.01);
		assertEquals(22.24, service.totalDistance, 0.01);

		((Handler) ReflectionHelpers.getField(activity, "handler")).sendEmptyMessage(0);
		idle();
		assertEquals("22 m", text(R.id.textViewDist));

		assertNull(activity.findViewById(R.id.surfaceView1));
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.viewSeparatorH1).getParent();
		DrawRoute drawRoute = null;
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) instanceof DrawRoute)
				drawRoute = (DrawRoute) parent.getChildAt(i);
		int[] rules = ((RelativeLayout.LayoutParams) drawRoute.getLayoutParams()).getRules();
		assertEquals(R.id.viewSeparatorH1, rules[RelativeLayout.BELOW]);
		assertEquals(R.id.viewSeparatorH2, rules[RelativeLayout.ABOVE]);

		// the track is drawn from the start northwards: up on the screen
		drawRoute.layout(0, 0, 200, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
		drawRoute.draw(canvas);
		List<ShadowPath.Point> track = ((ShadowLegacyPath) Shadow.extract(shadowOf(canvas).getDrawnPath(0))).getPoints();
		assertEquals(3, track.size());
		assertTrue(track.get(2).getY() < track.get(1).getY() && track.get(1).getY() < track.get(0).getY());
	}

	// Returning to the start closes a lap (only past 100 m and 15 points); the footer shows it.
	@Test
	public void returnToStartClosesLap()
	{
		startRecording();
		for (int n = 0; n <= 13; n++)
			fix(n);
		fix(0); // back at the start with 15 points: too few for a lap
		assertTrue(service.laps.isEmpty());
		fix(1); // 16th point, within 15 m of a start fix
		assertEquals(1, service.laps.size());
		assertEquals(0, service.laps.get(0).lapIndex);
		assertEquals(27 * 11.12, service.laps.get(0).lapDistance, 0.5);

		LinearLayout footer = (LinearLayout) activity.findViewById(R.id.linearLayoutFooter);
		assertEquals(6, footer.getChildCount());
		assertEquals("Lap 1", ((TextView) ((ViewGroup) footer.getChildAt(4)).getChildAt(0)).getText().toString());
		assertEquals("1", text(R.id.textViewLaps));
		assertEquals("1", text(R.id.textViewFastestLap));
	}

	// "Add marker": the dialog saves the named marker into the service and the database.
	@Test
	public void markerIsSaved()
	{
		startRecording();
		fix(0);
		fix(1);
		shadowOf(activity).clickMenuItem(11);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.EditTextLocName);
		assertEquals("Marker 1", name.getText().toString());
		name.setText("Bench");
		dialog.findViewById(R.id.ButtonAccept).performClick();

		assertFalse(dialog.isShowing());
		assertEquals(1, service.getNumberOfMarkerPoints());
		assertEquals("Bench", service.getMarkerPoint(0).locationName);
		assertEquals(11.12, service.getMarkerOffset(0).getY(), 0.01);
		ArrayList<LocationPointData> saved = DataBaseInterface.getRouteMarkers(db(), 0);
		assertEquals(1, saved.size());
		assertEquals("Bench", saved.get(0).locationName);
		assertEquals(45.0001, saved.get(0).latitude, 1e-9);
		assertEquals(service.markersCategoryID, saved.get(0).classID);
		assertEquals("Route", DataBaseInterface.getLocationCategories(db()).get(0).categoryName);
	}

	// A new category needs a name: an empty one is refused, a named one is added and selected.
	@Test
	public void categoryNeedsName()
	{
		startRecording();
		fix(0);
		shadowOf(activity).clickMenuItem(11);
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonAddCategory).performClick();
		Dialog category = ShadowDialog.getLatestDialog();
		category.findViewById(R.id.ButtonOK).performClick();
		assertEquals("You must enter category name!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, DataBaseInterface.getLocationCategories(db()).size()); // just "Route"
		assertTrue(category.isShowing());

		((EditText) category.findViewById(R.id.EditTextCategoryName)).setText("Parks");
		category.findViewById(R.id.ButtonOK).performClick();
		assertEquals(2, DataBaseInterface.getLocationCategories(db()).size());
		Spinner spinner = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.Spinner01);
		assertEquals("Parks", spinner.getSelectedItem().toString());
	}

	// "Save track": SaveRouteActivity stores the track with its points; the recorder then shows it saved.
	@Test
	public void trackIsSaved()
	{
		startRecording();
		fix(0);
		fix(1);
		fix(2);
		shadowOf(activity).clickMenuItem(10);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertTrue(started.intent.hasExtra("RouteDataToSave"));
		SaveRouteActivity save = Robolectric.buildActivity(SaveRouteActivity.class, started.intent).setup().get();
		assertEquals("Track 1", ((EditText) save.findViewById(R.id.EditText01)).getText().toString());
		save.findViewById(R.id.Button01).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
		ArrayList<RouteData> routes = DataBaseInterface.getRoutes(db());
		assertEquals(1, routes.size());
		assertEquals("Track 1", routes.get(0).routeName);
		assertEquals(22.24, routes.get(0).routeLength, 0.01);
		ArrayList<LocationData> points = DataBaseInterface.getRouteLocationPoints(db(), routes.get(0).routeID);
		assertEquals(3, points.size());
		assertEquals(45.0002, points.get(2).latitude, 1e-9);

		shadowOf(activity).receiveResult(started.intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
		assertTrue(service.isRouteSaved);
		assertEquals("Track successfully saved!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// recreated while the save screen was open: the result comes before the service is bound
		service.isRouteSaved = false;
		ActivityController<RecordRouteActivity> recreated = Robolectric.buildActivity(RecordRouteActivity.class).create();
		recreated.get().onActivityResult(1, Activity.RESULT_OK, shadowOf(save).getResultIntent());
		idle();
		assertTrue(service.isRouteSaved);
		recreated.destroy();
	}

	// A distance notice is spoken at the first fix past its interval, the fractions of each step counted.
	@Test
	public void distanceNoticeIsSpokenWhenDue()
	{
		ApplicationSettings.notifyOnDistance = true;
		ApplicationSettings.distanceNotification = 100;
		startService();
		for (int n = 0; n <= 9; n++)
			fix(n); // 9 steps of 11.12 m
		assertEquals("Distance: 100 meters", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	// Forced save: a service destroyed with an unsaved track, or a battery at 1-4 %, saves an "Unfinished route".
	@Test
	public void unsavedTrackIsForciblySaved()
	{
		startService();
		fix(0);
		fix(1);
		serviceCtl.destroy();
		ArrayList<RouteData> routes = DataBaseInterface.getRoutes(db());
		assertEquals(1, routes.size());
		assertEquals("Unfinished route", routes.get(0).routeName);
		assertEquals(2, DataBaseInterface.getRouteLocationPoints(db(), routes.get(0).routeID).size());

		startService();
		fix(0);
		fix(1);
		battery(50);
		assertEquals(1, DataBaseInterface.getRoutes(db()).size()); // not yet low
		battery(3);
		battery(3);
		assertEquals(2, DataBaseInterface.getRoutes(db()).size()); // saved once, at 3 %
		serviceCtl.destroy();
		serviceCtl = null;
		assertEquals(2, DataBaseInterface.getRoutes(db()).size()); // and not again when destroyed
	}

	// "Reset" asks first; "Yes" clears the track in the service and the labels.
	@Test
	public void resetClearsTrack()
	{
		startRecording();
		fix(0);
		fix(1);
		shadowOf(activity).clickMenuItem(13);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, service.getNumberOfLocationPoints());
		assertEquals(0, service.totalDistance, 0);
		assertEquals("--", text(R.id.textViewDist));
	}

	// Back with a track asks what to do; "Quit" and "Yes" end the recording and open the main screen.
	@Test
	public void backOffersQuit()
	{
		startRecording();
		fix(0);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Track is not saved!", shadowOf(exit).getTitle().toString());
		shadowOf(exit).clickOnItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(activity.isFinishing());
		assertFalse(service.shouldSaveRoute);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	// The settings menus open their screens; saved GPS settings restart the location updates.
	@Test
	public void settingsMenusOpenTheirScreens()
	{
		startRecording();
		shadowOf(activity).clickMenuItem(14);
		ShadowActivity.IntentForResult gps = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GPSSettingsActivity.class.getName(), gps.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(gps.intent, Activity.RESULT_OK, new Intent().putExtra("GPSSettings_Result", 1));
		assertEquals("GPS settings saved", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(15);
		assertEquals(RouteSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private void battery(int level)
	{
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
		idle();
	}
}

/*
 * Robolectric tests that drive the app's screens the way a user reaches them. open builds a fresh
 * MainActivity, clicks one of its buttons and passes the intent it started to start, which checks
 * the target class and launches that screen; sms starts SMSReceivedActivity with location extras
 * instead. The main and request fields keep the latest MainActivity and its outgoing intent, so a
 * test must call open before feeding a result back with receiveResult. Routes and markers are
 * saved and read through DataBaseInterface, and pictures are written under external storage before
 * the gallery opens.
 */
package com.pellevio.sport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import com.google.android.maps.MapView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The screens MainActivity and SMSReceivedActivity start, each started by the app's own intent. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	/**
	 * The MainActivity built by the latest open call; each open replaces it.
	 */
	private MainActivity main;
	/**
	 * The intent main started, handed back to receiveResult so Robolectric can match the result to
	 * the request main made.
	 */
	private Intent request;

	/** Clicks a main screen button and starts the screen its intent names. */
	private <T extends Activity> T open(int button, Class<T> type)
	{
		// A new MainActivity per call, so no screen state carries over from an earlier open.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		request = shadowOf(main).getNextStartedActivity();
		// Cleared so that a later getNextStartedActivity on main sees only what main starts after
		// a result comes back.
		shadowOf(main).clearNextStartedActivities();
		return start(type, request);
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent)
	{
		// Fails early if the click led to a different screen than the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs work posted to the main thread during setup, so views are filled in before the test
		// reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The received SMS screen, with the extras a received location comes with. */
	private static SMSReceivedActivity sms()
	{
		// Built with the same extra keys the app sends, so the screen reads them as it would a
		// received location.
		SmsData smsData = new SmsData();
		smsData.displayName = "Ann";
		LocationPointData lpd = new LocationPointData();
		lpd.latitude = 46.27;
		lpd.longitude = 16.33;
		lpd.locationName = "Hut";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMSReceivedActivity.class)
				.putExtra("SMS_Data", smsData).putExtra("SMS_LocationPointData", lpd);
		return start(SMSReceivedActivity.class, intent);
	}

	/** A route of 1234 m whose points belong to the given laps (circles). */
	private static RouteData route(String name, long added, int... circles)
	{
		// For example, route("New", 2000, 0, 0, 0) gives three points on lap 0, 0.001 degrees of
		// latitude apart, at 0, 60000 and 120000 ms. The length of 1234 m shows as "1.23 km" and
		// 600 s as "00:10:00".
		RouteData rd = new RouteData();
		rd.routeName = name;
		rd.routeDescription = "";
		rd.routeLength = 1234;
		rd.date_time_added = added;
		rd.time_elapsed = 600;
		for (int i = 0; i < circles.length; i++)
		{
			LocationData ld = new LocationData();
			ld.latitude = 46 + i * 0.001;
			ld.longitude = 16;
			ld.time = i * 60000L;
			ld.circle = circles[i];
			rd.routeLocations.add(ld);
		}
		return rd;
	}

	private static SQLiteDatabase db()
	{
		// Each caller closes the database it gets here.
		return new DataBaseInterface(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// View tracks: saved routes are listed, a pick returns the route with its points and MainActivity
	// shows it drawn; with none saved the screen says so.
	@Test
	public void viewTracksListsPicksAndDisplays()
	{
		open(R.id.buttonViewTracks, ViewRoutesActivity.class);
		assertEquals("No saved tracks", ShadowToast.getTextOfLatestToast());
		// A cancelled pick must not make main start a display screen; this is checked by the
		// assertNull below.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());

		SQLiteDatabase db = db();
		// "Old" is added before "New", and row 0 is expected to be "New", so the list puts the
		// later date first.
		DataBaseInterface.saveRoute(db, route("Old", 1000, 0, 0));
		DataBaseInterface.saveRoute(db, route("New", 2000, 0, 0, 0));
		db.close();
		ViewRoutesActivity routes = open(R.id.buttonViewTracks, ViewRoutesActivity.class);
		ListView list = routes.findViewById(R.id.ListView01);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("New", ((TextView) row.findViewById(R.id.toptext)).getText().toString());
		assertEquals("Length: 1.23 km, Time: 00:10:00", ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());

		// Picking row 0 must return RESULT_OK with the whole route, including all three of its
		// points.
		list.performItemClick(row, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(routes).getResultCode());
		Intent result = shadowOf(routes).getResultIntent();
		RouteData picked = result.getParcelableExtra("RouteData");
		assertEquals("New", picked.routeName);
		assertEquals(3, picked.routeLocations.size());

		// An OK result makes main start DisplayRouteActivity, which start() then launches.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		DisplayRouteActivity display = start(DisplayRouteActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("New", text(display, R.id.textViewTitle));
		LinearLayout layout = display.findViewById(R.id.linearLayoutMain);
		// The drawn route is expected as the layout's last child.
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof DrawRoute);
	}

	// A displayed route's menu opens its statistics (length, laps from the worker thread) and chart.
	// The last lap (3rd to 60th minute) is slower than the first (2 minutes), so lap 1 is the fastest.
	@Test
	public void displayedRouteOpensStatisticsAndChart() throws Exception
	{
		open(R.id.buttonViewTracks, ViewRoutesActivity.class);
		RouteData rd = route("Laps", 1000, 0, 0, 0, 1, 1);
		// Points 0 to 2 are lap 0 at 0, 1 and 2 minutes, and points 3 and 4 are lap 1, from 3 to
		// 60 minutes, which gives two laps.
		rd.routeLocations.get(4).time = 3600000;
		// The route is handed to main directly instead of being picked from the list, so nothing
		// needs saving first.
		Intent result = new Intent().putExtra("RouteData", rd);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		DisplayRouteActivity display = start(DisplayRouteActivity.class, shadowOf(main).getNextStartedActivity());

		Menu menu = new RoboMenu(display);
		display.onCreateOptionsMenu(menu);
		// Menu item 1 opens the chart and item 0 the statistics; this order comes from
		// onCreateOptionsMenu.
		display.onOptionsItemSelected(menu.getItem(1));
		Intent chart = shadowOf(display).getNextStartedActivity();
		assertEquals(ElevationSpeedGraph.class.getName(), chart.getComponent().getClassName());
		assertEquals(5, ((RouteData) chart.getParcelableExtra("RouteData")).routeLocations.size());

		display.onOptionsItemSelected(menu.getItem(0));
		RouteStatisticsActivity stats = start(RouteStatisticsActivity.class, shadowOf(display).getNextStartedActivity());
		assertEquals("1.23 km", text(stats, R.id.textViewRouteLength));
		// The lap count arrives from a worker thread, so the test polls for up to 5 s and idles
		// the main looper to run the UI update it posts.
		long end = System.currentTimeMillis() + 5000;
		while (!text(stats, R.id.textViewLapsCount).equals("2") && System.currentTimeMillis() < end)
		{
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("2", text(stats, R.id.textViewLapsCount));
		assertEquals("1", text(stats, R.id.textViewFastestLap));
	}

	// The map centres on a received location with its name, or else on the last known position.
	@Test
	public void mapCentresOnReceivedOrLastKnownLocation()
	{
		SMSReceivedActivity sms = sms();
		sms.findViewById(R.id.buttonShowLocationMap).performClick();
		GMapActivity map = start(GMapActivity.class, shadowOf(sms).getNextStartedActivity());
		MapView mapView = map.findViewById(R.id.mapView);
		// The view holds micro-degrees, so 46.27 is expected as 46270000 and 16.33 as 16330000.
		assertEquals(46270000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(16330000, mapView.getMapCenter().getLongitudeE6());
		assertEquals(15, mapView.getZoomLevel());
		assertEquals("Hut, Ann", text(map, R.id.textViewTitle));

		// No last-known position is set yet, so the map screen shows the toast.
		open(R.id.buttonMaps, GMapActivity.class);
		assertEquals("Position not known", ShadowToast.getTextOfLatestToast());
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(45.5);
		last.setLongitude(13.25);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
		// The second open rebuilds main, so this GPS fix is what the map centres on: 45.5 becomes
		// 45500000.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		map = open(R.id.buttonMaps, GMapActivity.class);
		mapView = map.findViewById(R.id.mapView);
		assertEquals(45500000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(13250000, mapView.getMapCenter().getLongitudeE6());
		assertEquals("My last known position", text(map, R.id.textViewTitle));
	}

	// A received location is saved under the name entered; an empty name is refused.
	@Test
	public void receivedLocationIsSaved()
	{
		SMSReceivedActivity sms = sms();
		sms.findViewById(R.id.buttonSaveLocation).performClick();
		SaveLocationActivity save = start(SaveLocationActivity.class, shadowOf(sms).getNextStartedActivity());
		EditText name = save.findViewById(R.id.EditText01);
		// Prefilled from the received location's name.
		assertEquals("Hut", name.getText().toString());

		// A name of only a space counts as empty, so the screen must stay open.
		name.setText(" ");
		save.findViewById(R.id.Button01).performClick();
		assertEquals("You must enter location name!", ShadowToast.getTextOfLatestToast());
		assertFalse(save.isFinishing());

		name.setText("Mountain hut");
		((EditText) save.findViewById(R.id.EditText02)).setText("Open in summer");
		save.findViewById(R.id.Button01).performClick();
		assertTrue(save.isFinishing());
		SQLiteDatabase db = db();
		LocationPointData saved = DataBaseInterface.getRouteMarkers(db, 0).get(0);
		db.close();
		assertEquals("Mountain hut", saved.locationName);
		assertEquals("Open in summer", saved.locationDescription);
		assertEquals(46.27, saved.latitude, 1e-9);
	}

	// Gallery: a picture taken while recording is listed and shown turned upright; none is said so.
	@Test
	public void galleryShowsPicturesTurned() throws Exception
	{
		open(R.id.buttonGallery, GalleryViewActivity.class);
		assertEquals("No pictures", ShadowToast.getTextOfLatestToast());

		// The gallery lists this folder.
		File folder = new File(Environment.getExternalStorageDirectory(), "SportVenture/Pictures");
		folder.mkdirs();
		File file = new File(folder, "IMG_x.jpg");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// A 40x20 landscape JPEG; the EXIF rotation below should turn it to portrait.
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// A file that is not a picture, which must not be listed, so the count stays 1.
		new File(folder, "notes.txt").createNewFile();

		GalleryViewActivity gallery = open(R.id.buttonGallery, GalleryViewActivity.class);
		assertEquals("IMG_x.jpg", text(gallery, R.id.textViewImageName));
		assertEquals(1, ((Gallery) gallery.findViewById(R.id.gallery1)).getAdapter().getCount());
		ImageView shown = (ImageView) ((ImageSwitcher) gallery.findViewById(R.id.switcher1)).getCurrentView();
		Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// Turned 90 degrees, 40x20 becomes 20 wide and 40 high.
		assertEquals(20, bitmap.getWidth());
		assertEquals(40, bitmap.getHeight());
	}

	// Help shows the app's name and version and closes.
	@Test
	public void helpShownAndClosed()
	{
		HelpAboutActivity help = open(R.id.Button_HelpAbout, HelpAboutActivity.class);
		assertEquals("Sport Tracker", text(help, R.id.textViewTitle));
		assertEquals("Version 1.0", text(help, R.id.textView1));
		help.findViewById(R.id.buttonClose).performClick();
		assertTrue(help.isFinishing());
	}
}

/*
 * Robolectric tests drive MainActivity, GPSSettingsActivity and RouteSettingsActivity through
 * their views and check what reaches ApplicationSettings' static fields, the SportVenturePref
 * preferences and the activity results. Those static fields outlive a single test, so every test
 * runs between a reflective snapshot of them and a restore. Small helpers find views by id, type
 * text, read checkboxes and check that a settings screen finished with RESULT_OK and a result
 * extra of 1. Started activities come back one at a time from the shadow's queue, so the voice
 * data check MainActivity starts first is taken off before button starts are compared.
 */
package com.pellevio.sport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.ads.AdView;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Maps each public non-final field of ApplicationSettings to its value before the test; the
	 * screens under test write these statics, and without the restore one test's values would leak
	 * into the next.
	 */
	private final Map<Field, Object> saved = new HashMap<>();
	private Activity activity;

	@Before
	public void saveSettings() throws Exception
	{
		// getFields lists only public fields, and final ones are skipped because Field.set cannot
		// write them; get(null) reads with no instance, which works only for static fields.
		for (Field f : ApplicationSettings.class.getFields())
			if (!Modifier.isFinal(f.getModifiers()))
				saved.put(f, f.get(null));
	}

	@After
	public void restoreSettings() throws Exception
	{
		for (Map.Entry<Field, Object> e : saved.entrySet())
			e.getKey().set(null, e.getValue());
	}

	private void start(Class<? extends Activity> screen)
	{
		// setup runs create, start and resume, so the returned screen already has its views
		// inflated.
		activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private void type(int id, String text)
	{
		((TextView) view(id)).setText(text);
	}

	private boolean checked(int id)
	{
		return ((CheckBox) view(id)).isChecked();
	}

	private static SharedPreferences prefs()
	{
		// Mode 0 is MODE_PRIVATE; the assertions below expect this file to hold what the screens
		// save.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SportVenturePref", 0);
	}

	/**
	 * The -1 default tells a missing extra apart from the expected value 1.
	 */
	private void assertSaved(String key)
	{
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra(key, -1));
	}

	// Guards the start as the launcher does: saved preferences reach ApplicationSettings, the
	// banner that got no ad is hidden, and the six buttons open their screens.
	@Test
	public void launcherStartLoadsPreferencesHidesBannerAndOpensScreens()
	{
		// The values are committed synchronously before the activity is built, so they are already
		// on disk when its creation reads them.
		prefs().edit().putFloat("GPS_minDist", 7f).putLong("GPS_minTime", 2500)
				.putLong("lapDistance", 800).putBoolean("useSegmentCounter", true)
				.putFloat("Route_drawing_min_dist", 9f).commit();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.pellevio.sport", "com.pellevio.sport.MainActivity");
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Runs work posted to the main looper during startup so that it has happened before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();

		// A delta of 0 demands the exact float; 7f is stored and read back without rounding.
		assertEquals(7f, ApplicationSettings.gpsListenerMinDistance, 0);
		assertEquals(2500, ApplicationSettings.gpsListenerMinTime);
		assertEquals(800, ApplicationSettings.lapDistance);
		assertTrue(ApplicationSettings.useSegmentCounter);
		assertEquals(9f, ApplicationSettings.drawRouteMinDistanceBetweenPoints, 0);

		// The banner is expected as the first child of linearLayoutBase.
		View banner = ((LinearLayout) view(R.id.linearLayoutBase)).getChildAt(0);
		assertTrue(banner instanceof AdView);
		assertEquals(View.GONE, banner.getVisibility());

		shadowOf(activity).getNextStartedActivity(); // the voice data check
		int[] buttons = { R.id.buttonRecordRoute, R.id.buttonViewTracks, R.id.buttonMaps, R.id.buttonGPSSettings,
				R.id.buttonGallery, R.id.Button_HelpAbout };
		Class<?>[] screens = { RouteSettingsActivity.class, ViewRoutesActivity.class, GMapActivity.class,
				GPSSettingsActivity.class, GalleryViewActivity.class, HelpAboutActivity.class };
		// buttons[i] and screens[i] are paired by index; performClick returns true only when a
		// click listener is set.
		for (int i = 0; i < 6; i++)
		{
			assertTrue(view(buttons[i]).performClick());
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	// Guards reading the settings as private ones: world-readable ones are refused to apps that
	// target Android 7 and later, and the stored values would be ignored.
	@Test
	public void settingsReadWhereWorldReadableIsRefused() throws Exception
	{
		// Writes the preferences XML straight into the app's shared_prefs folder, as a previous
		// run would have left it, holding one float entry for GPS_minDist.
		File dir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shared_prefs");
		dir.mkdirs();
		Files.write(new File(dir, "SportVenturePref.xml").toPath(),
				"<map><float name=\"GPS_minDist\" value=\"7.0\" /></map>".getBytes("UTF-8"));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		// The target SDK is changed before setup so that onCreate already sees 24, the API level
		// of Android 7.0.
		main.get().getApplicationInfo().targetSdkVersion = 24;
		main.setup();
		assertEquals(7f, ApplicationSettings.gpsListenerMinDistance, 0);
	}

	// Guards the speech engine: a device without one starts all the same, and the engine made
	// after the voice data check is shut down with the main screen.
	@Test
	public void speechEngineIsOptionalAndShutDown()
	{
		// With checkActivities on, starting an intent that no activity resolves throws, as on a
		// device with no speech engine; setup must still complete, and the flag is turned off
		// again at once.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Answers the first started activity, the voice data check, with CHECK_VOICE_DATA_PASS,
		// which is the path that creates the TextToSpeech read below.
		shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivity(),
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertFalse(shadowOf(tts).isShutdown());
		// Drives the full lifecycle down to destroy, where the engine is expected to be shut down.
		main.pause().stop().destroy();
		assertTrue(shadowOf(tts).isShutdown());
	}

	// Guards the way into recording: "Record" opens the track settings, whose Save opens the
	// recorder; while the service records, "Record" goes straight back to the recorder.
	@Test
	public void recordOpensSettingsThenRecorder()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).getNextStartedActivity(); // the voice data check
		view(R.id.buttonRecordRoute).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		// Stands in for the settings screen finishing with RESULT_OK and RouteSettings_Result = 1.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("RouteSettings_Result", 1));
		assertEquals(RecordRouteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// isServiceRunning is a static flag that the settings restore does not cover, so the
		// finally block resets it even when an assertion fails.
		DrawRouteService.isServiceRunning = true;
		try
		{
			view(R.id.buttonRecordRoute).performClick();
			assertEquals(RecordRouteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		finally
		{
			DrawRouteService.isServiceRunning = false;
		}
	}

	// Guards saving the GPS settings to ApplicationSettings and the preferences, result 1, and
	// the refusal of an empty field (the screen stays open, nothing saved).
	@Test
	public void gpsSettingsSaveAndRefuseEmptyField()
	{
		start(GPSSettingsActivity.class);
		type(R.id.EditText01, "5.5");
		// One empty field is enough to block saving: the 5.5 typed above must not be applied and
		// the preferences file stays empty.
		type(R.id.EditText03, "");
		view(R.id.Button01).performClick();
		assertFalse(activity.isFinishing());
		assertNotEquals(5.5f, ApplicationSettings.gpsListenerMinDistance, 0);
		assertTrue(prefs().getAll().isEmpty());

		type(R.id.EditText02, "2000");
		type(R.id.EditText03, "12");
		// The expected SMS setting is the opposite of the box's current state, because the click
		// below toggles it; this holds whatever the default is.
		boolean sms = !checked(R.id.checkBox1);
		view(R.id.checkBox1).performClick();
		view(R.id.Button01).performClick();

		assertSaved("GPSSettings_Result");
		assertEquals(5.5f, ApplicationSettings.gpsListenerMinDistance, 0);
		assertEquals(2000, ApplicationSettings.gpsListenerMinTime);
		assertEquals(12f, ApplicationSettings.accuracy, 0);
		assertEquals(sms, ApplicationSettings.processIncomeSMSMessages);
		assertEquals(5.5f, prefs().getFloat("GPS_minDist", 0), 0);
		assertEquals(2000, prefs().getLong("GPS_minTime", 0));
		assertEquals(12f, prefs().getFloat("GPS_accuracy", 0), 0);
	}

	// Guards saving lap and notice settings to ApplicationSettings and the preferences, result 1,
	// and the refusal of an empty minimum distance (the screen stays open, nothing stored).
	@Test
	public void routeSettingsSaveLapAndNoticesAndRefuseEmptyMinDistance()
	{
		start(RouteSettingsActivity.class);
		// An empty minimum distance must block Save before any other box is touched.
		type(R.id.EditTextMinDist, "");
		view(R.id.ButtonSave).performClick();
		assertFalse(activity.isFinishing());
		assertTrue(prefs().getAll().isEmpty());

		// Ticking the include-lap-length box is expected to show the lap length fields.
		view(R.id.checkBoxInvolveLapLength).performClick();
		assertEquals(View.VISIBLE, view(R.id.linearLayoutLapLength).getVisibility());
		type(R.id.editTextLapLength, "250");
		view(R.id.checkBoxTimeNotification).performClick();
		type(R.id.editTextTimeNotification, "30");
		view(R.id.checkBoxDistanceNotification).performClick();
		type(R.id.editTextDistanceNotification, "500");
		view(R.id.checkBox_VoiceNotificator).performClick();
		type(R.id.EditTextMinDist, "6.5");
		view(R.id.ButtonSave).performClick();

		assertSaved("RouteSettings_Result");
		assertTrue(ApplicationSettings.useLapCounter && ApplicationSettings.includeLapLength);
		assertEquals(250, ApplicationSettings.lapDistance);
		assertTrue(ApplicationSettings.notifyOnTime && ApplicationSettings.notifyOnDistance);
		assertEquals(30, ApplicationSettings.timeNotification);
		assertEquals(500f, ApplicationSettings.distanceNotification, 0);
		assertFalse(ApplicationSettings.useTextToSpeech);
		assertEquals(6.5f, ApplicationSettings.drawRouteMinDistanceBetweenPoints, 0);
		SharedPreferences p = prefs();
		assertEquals(250, p.getLong("lapDistance", 0));
		assertEquals(500f, p.getFloat("distanceNotification", 0), 0);
		assertEquals(6.5f, p.getFloat("Route_drawing_min_dist", 0), 0);
	}

	// Guards the rules: lap and segment counters exclude each other, lengths are at least 100 m.
	@Test
	public void routeSettingsLapSegmentExclusiveAndMinimumLength()
	{
		start(RouteSettingsActivity.class);
		// Checking the segment counter unchecks the lap counter and hides its lap length option;
		// checking the lap counter then unchecks the segment counter, and checking the segment
		// counter again leaves it as the only one on.
		view(R.id.checkBoxUseSegmentCounter).performClick();
		assertFalse(checked(R.id.checkBoxUseLapCounter));
		assertEquals(View.GONE, view(R.id.checkBoxInvolveLapLength).getVisibility());
		view(R.id.checkBoxUseLapCounter).performClick();
		assertFalse(checked(R.id.checkBoxUseSegmentCounter));
		assertEquals(View.GONE, view(R.id.linearLayoutSegmentLength).getVisibility());
		view(R.id.checkBoxUseSegmentCounter).performClick();
		assertEquals(View.VISIBLE, view(R.id.linearLayoutSegmentLength).getVisibility());
		// Both lengths are below 100, so both are expected to be stored as 100, the lap length too
		// although the lap counter ends up off.
		type(R.id.editTextSegmentLength, "50");
		type(R.id.editTextLapLength, "40");
		view(R.id.ButtonSave).performClick();

		assertFalse(ApplicationSettings.useLapCounter);
		assertTrue(ApplicationSettings.useSegmentCounter);
		assertEquals(100, ApplicationSettings.segmentDistance);
		assertEquals(100, ApplicationSettings.lapDistance);
		assertEquals(100, prefs().getLong("segmentDistance", 0));
		// The default is true, so reading false proves that false was actually stored.
		assertFalse(prefs().getBoolean("useLapCounter", true));
	}
}

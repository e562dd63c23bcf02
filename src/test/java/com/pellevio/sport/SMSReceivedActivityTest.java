/*
 * Robolectric test that starts SMSReceivedActivity with an SmsData and a LocationPointData in its
 * extras, checks the three labels, then presses the map and save buttons. Each button is expected
 * to start its screen with the location as a parcelable extra and to finish the SMS screen. The
 * second start uses an empty display name, so the description has to fall back to the phone
 * number.
 */
package com.pellevio.sport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSReceivedActivityTest
{
	// Starts the screen with the extras MainActivity.testSMSReceive builds.
	private static SMSReceivedActivity start(String displayName)
	{
		SmsData sms = new SmsData();
		sms.displayName = displayName;
		sms.phoneNumber = "12346879";
		LocationPointData lpd = new LocationPointData();
		lpd.latitude = 46.27;
		lpd.longitude = 16.33;
		lpd.locationName = "Loc bla";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMSReceivedActivity.class)
				.putExtra("SMS_Data", sms).putExtra("SMS_LocationPointData", lpd);
		// setup takes the screen through create, start and resume, so its labels are filled before
		// they are read.
		return Robolectric.buildActivity(SMSReceivedActivity.class, intent).setup().get();
	}

	private static String text(SMSReceivedActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Guards the received location: the screen shows place, number and sender, "map" opens
	// GMapActivity and "save" opens SaveLocationActivity with the location, described by the
	// sender's name or, without one, the number.
	@Test
	public void showsSenderAndPlaceAndOpensMapOrSave()
	{
		SMSReceivedActivity activity = start("Test name");
		assertEquals("Loc bla", text(activity, R.id.textViewLN));
		assertEquals("12346879", text(activity, R.id.textViewPN));
		assertEquals("Test name", text(activity, R.id.textViewCI));

		activity.findViewById(R.id.buttonShowLocationMap).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(GMapActivity.class.getName(), map.getComponent().getClassName());
		// The location goes to the map under the same key, SMS_LocationPointData, that it arrived
		// with.
		LocationPointData place = map.getParcelableExtra("SMS_LocationPointData");
		assertEquals(46.27, place.latitude, 0);
		// The description is the sender's name with a leading space: " Test name".
		assertEquals(" Test name", place.locationDescription);
		assertTrue(activity.isFinishing());

		// An empty display name should make the save path fall back to the phone number.
		activity = start("");
		activity.findViewById(R.id.buttonSaveLocation).performClick();
		Intent save = shadowOf(activity).getNextStartedActivity();
		assertEquals(SaveLocationActivity.class.getName(), save.getComponent().getClassName());
		// SaveLocationActivity gets the location under the key LocationData instead.
		place = save.getParcelableExtra("LocationData");
		assertEquals(46.27, place.latitude, 0);
		// With no name, the description is " 12346879", again with the leading space.
		assertEquals(" 12346879", place.locationDescription);
		assertTrue(activity.isFinishing());
	}
}

package com.pellevio.sport;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

/**
 * Shows a map centred on a location received by SMS ("SMS_LocationPointData") with its name, or
 * on the last known position when the intent brings none.
 */
public class GMapActivity extends MapActivity
{
	private static final int ZOOM_LEVEL = 15;

	private MapView mapView;
	private TextView tv_Title;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gmap_layout);

		mapView = (MapView) findViewById(R.id.mapView);
		tv_Title = (TextView) findViewById(R.id.textViewTitle);

		showLocation(getIntent());
	}

	/**
	 * Started again with SINGLE_TOP while on top: shows the new intent's location.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		showLocation(intent);
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	private void showLocation(Intent intent)
	{
		LocationPointData lpd = null;
		Bundle bundle = intent.getExtras();
		if (bundle != null)
			lpd = bundle.getParcelable("SMS_LocationPointData");

		if (lpd != null)
		{
			// The received location with its name, and its description when it has one
			String title = lpd.locationName;
			if (lpd.locationDescription.trim().length() > 0)
				title += ", " + lpd.locationDescription.trim();
			centerMap(lpd.latitude, lpd.longitude, title);
		}
		else
		{
			// No location given: the last one known from GPS, else from the network
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (location != null)
				centerMap(location.getLatitude(), location.getLongitude(), "My last known position");
			else
				Toast.makeText(getApplicationContext(), "Position not known", Toast.LENGTH_SHORT).show();
		}
	}

	private void centerMap(double latitude, double longitude, String title)
	{
		// rounded, as 16.33 * 1E6 comes out just below 16330000
		GeoPoint point = new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		mapView.getController().setCenter(point);
		mapView.getController().setZoom(ZOOM_LEVEL);
		tv_Title.setText(title);
	}
}

package com.pellevio.sport;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part: Android refuses GpsStatus listeners only to apps that target past Android 11,
 * while Robolectric refuses them to every app. This shadow keeps the platform's rule, so the app
 * (target 22) runs here as on a device. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class TargetSdkLocationManagerShadow extends ShadowLocationManager
{
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30)
			return super.addGpsStatusListener(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener)
	{
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30)
			super.removeGpsStatusListener(listener);
	}
}

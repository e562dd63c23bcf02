// Stand-in for the Google Maps add-on (com.google.android.maps), which can't be had here.
// Only what GMapActivity calls.
package com.google.android.maps;

import android.app.Activity;

/**
 * An ordinary Activity; a screen holding a MapView extends it.
 */
public abstract class MapActivity extends Activity
{
	protected abstract boolean isRouteDisplayed();
}

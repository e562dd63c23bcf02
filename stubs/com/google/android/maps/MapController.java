// Stand-in for the Google Maps add-on (com.google.android.maps), which can't be had here.
// Only what GMapActivity calls.
package com.google.android.maps;

/**
 * Holds the centre and zoom it is given and redraws its MapView.
 */
public class MapController
{
	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController(MapView mapView)
	{
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point)
	{
		center = point;
		mapView.invalidate();
	}

	public void setZoom(int zoomLevel)
	{
		zoom = zoomLevel;
		mapView.invalidate();
	}
}

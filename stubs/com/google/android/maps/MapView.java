// Stand-in for the Google Maps add-on (com.google.android.maps), which can't be had here.
// Only what GMapActivity calls.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * No map: a grey area with the centre's coordinates written on it.
 */
public class MapView extends View
{
	private final MapController controller = new MapController(this);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public MapController getController()
	{
		return controller;
	}

	public GeoPoint getMapCenter()
	{
		return controller.center;
	}

	public int getZoomLevel()
	{
		return controller.zoom;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.LTGRAY);
		String text = String.format(Locale.US, "%.6f, %.6f", controller.center.getLatitudeE6() / 1E6,
				controller.center.getLongitudeE6() / 1E6);
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, textPaint);
	}
}

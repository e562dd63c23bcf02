package com.pellevio.sport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws a track from its point offsets: the live route of DrawRouteService while recording, or a
 * saved RouteData. Both feed the same drawing code through the point accessors below.
 */
public class DrawRoute extends View
{
	/**
	 * Milliseconds between redraws while a service is set.
	 */
	private static final long REFRESH_INTERVAL = 300;
	
	/**
	 * Smallest span in metres the view is fitted to, so a short track is not blown up to the
	 * whole screen.
	 */
	private static final double MIN_SPAN = 50.0;
	
	private DrawRouteService routeDrawerService = null;
	
	// offsets of a saved route, computed in setRouteData
	private ArrayList<LogicPoint> routePointOffsets = new ArrayList<LogicPoint>();
	private ArrayList<LogicPoint> routeMarkerOffsets = new ArrayList<LogicPoint>();
	private ArrayList<LocationPointData> routeMarkerPoints = new ArrayList<LocationPointData>();
	private boolean routeHasStart = false;
	
	private float density = 1;
	
	private Paint trackPaint, startPaint, positionPaint, ringPaint, markerPaint, textPaint, northPaint;
	
	private Matrix rotation = new Matrix();
	
	private Runnable refresher = new Runnable()
	{
		public void run()
		{
			invalidate();
		}
	};
	
	public DrawRoute(Context context)
	{
		super(context);
		
		density = context.getResources().getDisplayMetrics().density;
		
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setColor(Color.rgb(255, 220, 0));
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(3 * density);
		trackPaint.setStrokeJoin(Paint.Join.ROUND);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		
		startPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		startPaint.setColor(Color.GREEN);
		
		positionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		positionPaint.setColor(Color.rgb(0, 150, 255));
		
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * density);
		
		markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markerPaint.setColor(Color.RED);
		markerPaint.setStrokeWidth(2 * density);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(12 * density);
		
		northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		northPaint.setColor(Color.WHITE);
		northPaint.setStrokeWidth(2 * density);
		northPaint.setTextSize(14 * density);
		northPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	public void setRouteDrawerService(DrawRouteService service)
	{
		routeDrawerService = service;
		invalidate();
	}
	
	/**
	 * Shows a saved route. Its offsets are computed here once, the same way DrawRouteService.addPoint
	 * makes them: metres from the first location, x negative to the east, y positive to the north.
	 * The first location itself has no offset.
	 */
	public void setRouteData(RouteData routeData)
	{
		routePointOffsets = new ArrayList<LogicPoint>();
		routeMarkerOffsets = new ArrayList<LogicPoint>();
		routeMarkerPoints = new ArrayList<LocationPointData>();
		
		ArrayList<LocationData> locations = routeData.routeLocations;
		routeHasStart = locations.size() > 0;
		
		if (routeHasStart)
		{
			LocationData first = locations.get(0);
			
			for (int i = 1; i < locations.size(); i++)
			{
				LocationData ld = locations.get(i);
				routePointOffsets.add(getOffset(first.latitude, first.longitude, ld.latitude, ld.longitude));
			}
			
			// loadRouteDataFromDB may leave the markers null
			if (routeData.markerPoints != null)
			{
				for (int i = 0; i < routeData.markerPoints.size(); i++)
				{
					LocationPointData marker = routeData.markerPoints.get(i);
					routeMarkerPoints.add(marker);
					routeMarkerOffsets.add(getOffset(first.latitude, first.longitude, marker.latitude, marker.longitude));
				}
			}
		}
		
		invalidate();
	}
	
	/**
	 * Clears the recorded route in the service and redraws the empty view.
	 */
	public void reset()
	{
		routeDrawerService.resetAll();
		invalidate();
	}
	
	/**
	 * The scale and centre are fitted to the view's size on every draw, so after an orientation
	 * change a redraw is enough.
	 */
	public void resetOffsets()
	{
		invalidate();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// stops the refresh loop once the activity's window is gone
		removeCallbacks(refresher);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Same formula as DrawRouteService.addPoint: x along the new point's latitude, negative when it
	 * lies east of the reference; y positive when it lies north of it.
	 */
	private static LogicPoint getOffset(double latRef, double lngRef, double latNew, double lngNew)
	{
		LogicPoint lp = new LogicPoint();
		
		double horizThirdSide = Utility.GetDistanceBetweenPoints(latNew, lngNew, 0, latNew, lngRef, 0);
		if (lngNew > lngRef)
			horizThirdSide *= -1;
		
		double vertThirdSide = Utility.GetDistanceBetweenPoints(latNew, lngNew, 0, latRef, lngNew, 0);
		if (latNew < latRef)
			vertThirdSide *= -1;
		
		lp.setX(horizThirdSide);
		lp.setY(vertThirdSide);
		
		return lp;
	}
	
	//-- point accessors: the live service when one is set, otherwise the saved route
	
	private boolean hasStartPoint()
	{
		if (routeDrawerService != null)
			return routeDrawerService.getNumberOfLocationPoints() > 0;
		return routeHasStart;
	}
	
	private int getPointCount()
	{
		if (routeDrawerService != null)
			return routeDrawerService.getNumberOfPointOffsets();
		return routePointOffsets.size();
	}
	
	private LogicPoint getPoint(int index)
	{
		if (routeDrawerService != null)
			return routeDrawerService.getPointOffset(index);
		return routePointOffsets.get(index);
	}
	
	private int getMarkerCount()
	{
		if (routeDrawerService != null)
			return routeDrawerService.getNumberOfMarkerOffsets();
		return routeMarkerOffsets.size();
	}
	
	private LogicPoint getMarker(int index)
	{
		if (routeDrawerService != null)
			return routeDrawerService.getMarkerOffset(index);
		return routeMarkerOffsets.get(index);
	}
	
	private String getMarkerName(int index)
	{
		if (routeDrawerService != null)
			return routeDrawerService.getMarkerPoint(index).locationName;
		return routeMarkerPoints.get(index).locationName;
	}
	
	/**
	 * Compass rotation in degrees, or null when the view does not turn: only the live route on
	 * RecordRouteActivity turns, and only once the orientation sensor has reported.
	 */
	private Float getRotationAngle()
	{
		if (!ApplicationSettings.route_auto_rotate || routeDrawerService == null)
			return null;
		
		if (!(getContext() instanceof RecordRouteActivity))
			return null;
		
		float[] values = ((RecordRouteActivity) getContext()).getSensorValues();
		if (values == null)
			return null;
		
		// values[0] is the magnetic azimuth; the declination turns it to true north
		return -(values[0] + routeDrawerService.declination);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.drawColor(Color.BLACK);
		
		if (routeDrawerService != null)
		{
			// one pending refresh at a time while recording
			removeCallbacks(refresher);
			postDelayed(refresher, REFRESH_INTERVAL);
		}
		
		if (!hasStartPoint())
			return;
		
		int width = getWidth();
		int height = getHeight();
		
		// The lists may grow while we read them, so the counts are taken once per draw. The first
		// point is the origin and is not in the offsets.
		int pointCount = getPointCount();
		float[] east = new float[pointCount + 1];
		float[] north = new float[pointCount + 1];
		for (int i = 0; i < pointCount; i++)
		{
			LogicPoint lp = getPoint(i);
			east[i + 1] = (float) -lp.getX();
			north[i + 1] = (float) lp.getY();
		}
		
		int markerCount = getMarkerCount();
		float[] markerEast = new float[markerCount];
		float[] markerNorth = new float[markerCount];
		String[] markerNames = new String[markerCount];
		for (int i = 0; i < markerCount; i++)
		{
			LogicPoint lp = getMarker(i);
			markerEast[i] = (float) -lp.getX();
			markerNorth[i] = (float) lp.getY();
			markerNames[i] = getMarkerName(i);
		}
		
		// bounding box of all points and markers, (0,0) included
		double minE = 0, maxE = 0, minN = 0, maxN = 0;
		for (int i = 0; i < east.length; i++)
		{
			minE = Math.min(minE, east[i]);
			maxE = Math.max(maxE, east[i]);
			minN = Math.min(minN, north[i]);
			maxN = Math.max(maxN, north[i]);
		}
		for (int i = 0; i < markerCount; i++)
		{
			minE = Math.min(minE, markerEast[i]);
			maxE = Math.max(maxE, markerEast[i]);
			minN = Math.min(minN, markerNorth[i]);
			maxN = Math.max(maxN, markerNorth[i]);
		}
		
		double spanE = Math.max(maxE - minE, MIN_SPAN);
		double spanN = Math.max(maxN - minN, MIN_SPAN);
		
		Float angle = getRotationAngle();
		if (angle != null)
		{
			// a turned box fits in its diagonal at any angle
			double diagonal = Math.sqrt(spanE * spanE + spanN * spanN);
			spanE = diagonal;
			spanN = diagonal;
		}
		
		float margin = 20 * density;
		double scale = Math.min((width - 2 * margin) / spanE, (height - 2 * margin) / spanN);
		if (scale <= 0)
			return;
		
		double midE = (minE + maxE) / 2;
		double midN = (minN + maxN) / 2;
		float centreX = width / 2f;
		float centreY = height / 2f;
		
		// screen x grows to the east and screen y to the south
		float[] track = new float[east.length * 2];
		for (int i = 0; i < east.length; i++)
		{
			track[2 * i] = (float) (centreX + (east[i] - midE) * scale);
			track[2 * i + 1] = (float) (centreY - (north[i] - midN) * scale);
		}
		
		float[] markers = new float[markerCount * 2];
		for (int i = 0; i < markerCount; i++)
		{
			markers[2 * i] = (float) (centreX + (markerEast[i] - midE) * scale);
			markers[2 * i + 1] = (float) (centreY - (markerNorth[i] - midN) * scale);
		}
		
		// The points are turned rather than the canvas, so names and flags stay upright.
		if (angle != null)
		{
			rotation.setRotate(angle, centreX, centreY);
			rotation.mapPoints(track);
			rotation.mapPoints(markers);
		}
		
		// track
		if (east.length > 1)
		{
			Path path = new Path();
			path.moveTo(track[0], track[1]);
			for (int i = 1; i < east.length; i++)
				path.lineTo(track[2 * i], track[2 * i + 1]);
			canvas.drawPath(path, trackPaint);
		}
		
		// start point
		canvas.drawCircle(track[0], track[1], 5 * density, startPaint);
		
		// markers: a red flag with the marker's name
		for (int i = 0; i < markerCount; i++)
		{
			float x = markers[2 * i];
			float y = markers[2 * i + 1];
			float pole = 14 * density;
			
			canvas.drawLine(x, y, x, y - pole, markerPaint);
			
			Path flag = new Path();
			flag.moveTo(x, y - pole);
			flag.lineTo(x + 9 * density, y - pole + 4 * density);
			flag.lineTo(x, y - pole + 8 * density);
			flag.close();
			canvas.drawPath(flag, markerPaint);
			canvas.drawCircle(x, y, 2 * density, markerPaint);
			
			if (markerNames[i] != null)
				canvas.drawText(markerNames[i], x + 11 * density, y - pole + 8 * density, textPaint);
		}
		
		// current position: the last point
		float lastX = track[track.length - 2];
		float lastY = track[track.length - 1];
		canvas.drawCircle(lastX, lastY, 6 * density, positionPaint);
		canvas.drawCircle(lastX, lastY, 6 * density, ringPaint);
		
		if (angle != null)
			drawNorthArrow(canvas, angle);
	}
	
	/**
	 * A small arrow in the top right corner pointing to north, turned by the same angle as the
	 * track.
	 */
	private void drawNorthArrow(Canvas canvas, float angle)
	{
		float x = getWidth() - 35 * density;
		float y = 35 * density;
		float length = 14 * density;
		
		canvas.save();
		canvas.rotate(angle, x, y);
		
		Path arrow = new Path();
		arrow.moveTo(x, y - length);
		arrow.lineTo(x + 6 * density, y + length / 2);
		arrow.lineTo(x, y);
		arrow.lineTo(x - 6 * density, y + length / 2);
		arrow.close();
		canvas.drawPath(arrow, northPaint);
		
		canvas.restore();
		
		// the letter sits beyond the arrow's tip but stays upright
		float[] letter = {x, y - length - 9 * density};
		rotation.setRotate(angle, x, y);
		rotation.mapPoints(letter);
		canvas.drawText("N", letter[0], letter[1] + northPaint.getTextSize() / 3, northPaint);
	}
}

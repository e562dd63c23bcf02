/*
 * Shows a route's elevation and speed as two line charts plotted against cumulative distance, with
 * the route read from the start intent. onCreate reads the route and the show flags, wires both
 * check boxes, styles both renderers, shows a progress dialog and starts a background thread
 * running chartDataBuilder. That runnable fills pointOffsets and both datasets, then posts message
 * 1 and then message 0 to loadHandler. The handler builds the chart views on the main thread, adds
 * them to the layout and dismisses the dialog. The check boxes and onResume touch the chart views
 * only after they exist, hence their null checks.
 */
package com.pellevio.sport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ElevationSpeedGraph extends Activity
{
	/**
	 * Stays null unless the start intent carries a "RouteData" parcelable; chartDataBuilder
	 * dereferences it without a check.
	 */
	private RouteData routeData = null;

	private boolean showSpeed = true;
	private boolean showElevation = true;

	private CheckBox cb_Elevation;
	private CheckBox cb_Speed;

	private GraphicalView chartView_elevation;
	private GraphicalView chartView_speed;

	private ProgressDialog progressDialog;

	/**
	 * Entry i holds, as X, the distance from route location i to location i+1, so n locations give
	 * n-1 entries.
	 */
	public ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();

	private XYMultipleSeriesDataset mDatasetElevation = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRendererElevation = new XYMultipleSeriesRenderer();

	private XYMultipleSeriesDataset mDatasetSpeed = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRendererSpeed = new XYMultipleSeriesRenderer();

	private float density = 1;

	/**
	 * Runs on a worker thread and only fills data models; the views are created later on the
	 * handler's thread.
	 */
	Runnable chartDataBuilder = new Runnable()
	{
		public void run()
		{

			try
			{
				int lpSize = routeData.routeLocations.size();

				for (int i = 0; i < lpSize - 1; i++)
				{
					LogicPoint point = new LogicPoint();
					LocationData locData1 = routeData.routeLocations.get(i);
					LocationData locData2 = routeData.routeLocations.get(i + 1);

					double dist = Utility.GetDistanceBetweenPoints(locData1.latitude, locData1.longitude, 0, locData2.latitude, locData2.longitude, 0);

					point.setX(dist);
					pointOffsets.add(point);
				}

				int numOfPointOffsets = pointOffsets.size();

				boolean isKm = false;
				// Both charts switch their X axis to km when the route is longer than 1000, e.g.
				// 1500 uses km while exactly 1000 stays in metres.
				if (routeData.routeLength > 1000)
					isKm = true;

				if (isKm)
				{
					mRendererElevation.setXTitle("Distance (km)");
					mRendererSpeed.setXTitle("Distance (km)");
				}
				else
				{
					mRendererElevation.setXTitle("Distance (m)");
					mRendererSpeed.setXTitle("Distance (m)");
				}

				String seriesTitle = "Elevation";
				XYSeries elevation_series = new XYSeries(seriesTitle);
				mDatasetElevation.addSeries(elevation_series);

				XYSeriesRenderer elevationRenderer = new XYSeriesRenderer();
				elevationRenderer.setColor(Color.GREEN);

				mRendererElevation.addSeriesRenderer(elevationRenderer);

				// Running float sum of segment distances; the first point sits at 0 with location
				// 0's height, which needs at least one location.
				float currentX = 0;
				elevation_series.add(currentX, routeData.routeLocations.get(0).height);

				double lastHeight = 0;

				LocationData locData;
				float xData;

				for (int i = 0; i < numOfPointOffsets; i++)
				{
					// Offset i ends at location i+1, so with segments 100 and 200 the heights are
					// plotted at 0, 100 and 300 metres (0, 0.1 and 0.3 in km mode).
					locData = routeData.routeLocations.get(i + 1);
					currentX += pointOffsets.get(i).getX();
					xData = currentX;

					if (isKm)
						xData = xData / 1000;

					// Skip inner points whose height barely changed
					if (i > 0 && i < numOfPointOffsets - 1 && Math.abs(lastHeight - locData.height) < 0.5)
						continue;

					// Only plotted points update lastHeight, so slow drift is measured against the
					// last kept height: heights 10, 10.3 and 10.6 keep 10.6 because it differs by
					// 0.6. The first and last offsets are always plotted.
					lastHeight = locData.height;
					elevation_series.add(xData, locData.height);
				}

				seriesTitle = "Speed";
				XYSeries speed_series = new XYSeries(seriesTitle);
				mDatasetSpeed.addSeries(speed_series);

				XYSeriesRenderer speedRenderer = new XYSeriesRenderer();
				speedRenderer.setColor(Color.YELLOW);

				mRendererSpeed.addSeriesRenderer(speedRenderer);

				// Reset because the speed pass accumulates the same segment distances again from
				// zero.
				currentX = 0;
				// Speeds are stored in m/s and multiplied by 3.6 for km/h, e.g. 5 m/s plots as 18.
				speed_series.add(currentX, routeData.routeLocations.get(0).speed * 3.6);

				LocationData locDataP;
				LocationData locDataN;

				// Fill isolated zero speeds with the average of their neighbours
				for (int i = 0; i < numOfPointOffsets - 1; i++)
				{
					locData = routeData.routeLocations.get(i + 1);
					locDataP = routeData.routeLocations.get(i);
					locDataN = routeData.routeLocations.get(i + 2);

					// Changes the route's own location objects. Speeds 4, 0, 6 become 4, 5, 6, but
					// a run of two zeros such as 4, 0, 0, 6 is kept because each zero has a zero
					// neighbour. The bound keeps i + 2 within the list.
					if (locData.speed == 0 && locDataP.speed > 0 && locDataN.speed > 0)
						locData.speed = (locDataP.speed + locDataN.speed) / 2;
				}

				double lastSpeed = 0;

				for (int i = 0; i < numOfPointOffsets; i++)
				{
					locData = routeData.routeLocations.get(i + 1);
					currentX += pointOffsets.get(i).getX();
					xData = currentX;

					if (isKm)
						xData = xData / 1000;

					// The 0.1 threshold is compared in m/s, before the km/h conversion.
					if (i > 0 && i < numOfPointOffsets - 1 && Math.abs(lastSpeed - locData.speed) < 0.1)
						continue;

					lastSpeed = locData.speed;
					// m/s to km/h
					speed_series.add(xData, locData.speed * 3.6);

				}

			}
			finally
			{
				// Posts 1 before 0 whether or not the build finished, so the charts are added
				// before the dialog is dismissed; a message queue delivers them in that order.
				loadHandler.sendEmptyMessage(1);
				loadHandler.sendEmptyMessage(0);
			}

		}

	};

	private Handler loadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			if (msg.what == 0 && progressDialog != null)
				progressDialog.dismiss();

			if (msg.what == 1)// Success
			{
				chartView_elevation = ChartFactory.getLineChartView(ElevationSpeedGraph.this, mDatasetElevation, mRendererElevation);
				// Speed uses a smoothed cubic line with smoothness 0.33, while elevation uses
				// straight segments.
				chartView_speed = ChartFactory.getCubeLineChartView(ElevationSpeedGraph.this, mDatasetSpeed, mRendererSpeed, 0.33f);

				chartView_elevation.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
					}
				});
				chartView_speed.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
					}
				});

				// Initial visibility comes from the intent flags; the check boxes toggle it later.
				if (showElevation == false)
					chartView_elevation.setVisibility(View.GONE);
				if (showSpeed == false)
					chartView_speed.setVisibility(View.GONE);

				LinearLayout layout = (LinearLayout) findViewById(R.id.chart);

				// Equal weight 1 makes the two visible charts share the layout's space equally.
				layout.addView(chartView_elevation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1));
				layout.addView(chartView_speed, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1));
			}
			else if (msg.what == -1)
			{
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		density = getResources().getDisplayMetrics().density;

		{
			Intent startIntent = getIntent();

			if (startIntent != null)
			{
				Bundle bundle = startIntent.getExtras();

				if (bundle != null)
				{
					try
					{
						// Each read is guarded on its own; a missing key keeps the default true
						// for the flags.
						routeData = bundle.getParcelable("RouteData");
					}
					catch (Exception e)
					{
						;
					}

					try
					{
						showElevation = bundle.getBoolean("ShowElevation",true);
					}
					catch (Exception e)
					{
						;
					}

					try
					{
						showSpeed = bundle.getBoolean("ShowSpeed",true);
					}
					catch (Exception e)
					{
						;
					}

				}
			}
		}

		setContentView(R.layout.elevation_speed_chart);

		cb_Elevation = (CheckBox) findViewById(R.id.checkBoxElevation);
		cb_Speed = (CheckBox) findViewById(R.id.checkBoxSpeed);

		if (cb_Elevation != null)
		{
			cb_Elevation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{

						if (chartView_elevation != null)
						{
							chartView_elevation.setVisibility(View.VISIBLE);
							chartView_elevation.repaint();
						}
					}
					else
					{
						if (chartView_elevation != null)
							chartView_elevation.setVisibility(View.GONE);
					}

				}
			});

			// The chart views are still null here, so the listener has nothing to act on yet; this
			// only syncs the box with the flag.
			cb_Elevation.setChecked(showElevation);
		}

		if (cb_Speed != null)
		{
			cb_Speed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						if (chartView_speed != null)
						{
							chartView_speed.setVisibility(View.VISIBLE);
							chartView_speed.repaint();
						}
					}
					else
					{
						if (chartView_speed != null)
							chartView_speed.setVisibility(View.GONE);
					}

				}
			});

			cb_Speed.setChecked(showSpeed);
		}

		// ELEVATION
		mRendererElevation.setApplyBackgroundColor(true);
		mRendererElevation.setBackgroundColor(Color.argb(100, 50, 50, 50));
		mRendererElevation.setAxisTitleTextSize(16);
		mRendererElevation.setChartTitleTextSize(20);
		mRendererElevation.setLabelsTextSize(14);
		mRendererElevation.setLegendTextSize(15);
		mRendererElevation.setMargins(new int[] { 25, 30, 15, 0 });
		mRendererElevation.setZoomButtonsVisible(true);
		mRendererElevation.setShowGrid(true);
		mRendererElevation.setYTitle("Elevation (m)");

		mRendererElevation.setClickEnabled(true);
		mRendererElevation.setSelectableBuffer(100);
		mRendererElevation.setXLabelsAlign(Paint.Align.LEFT);

		// SPEED
		mRendererSpeed.setApplyBackgroundColor(true);
		mRendererSpeed.setBackgroundColor(Color.argb(100, 50, 50, 50));
		mRendererSpeed.setAxisTitleTextSize(16);
		mRendererSpeed.setChartTitleTextSize(20);
		mRendererSpeed.setLabelsTextSize(14);
		mRendererSpeed.setLegendTextSize(15);
		mRendererSpeed.setMargins(new int[] { 25, 30, 15, 0 });
		mRendererSpeed.setZoomButtonsVisible(true);
		mRendererSpeed.setShowGrid(true);
		mRendererSpeed.setYTitle("Speed (km/h)");

		mRendererSpeed.setClickEnabled(true);
		mRendererSpeed.setSelectableBuffer(100);
		mRendererSpeed.setXLabelsAlign(Paint.Align.LEFT);

		// Indeterminate and not cancelable, so it stays until loadHandler receives message 0.
		progressDialog = ProgressDialog.show(this, "Initializing", "Please wait..", true, false);
		Thread thread = new Thread(chartDataBuilder);
		thread.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Repaints only once loadHandler has created the charts.
		if (chartView_elevation != null)
			chartView_elevation.repaint();
		if (chartView_speed != null)
			chartView_speed.repaint();
	}

}

package com.pellevio.sport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Draws a saved route passed in the "RouteData" extra. Its options menu opens the statistics and
 * the elevation / speed chart for the same route. The title bar stays, so the menu can be reached.
 */
public class DisplayRouteActivity extends Activity
{
	private static final int DisplayRoute_Statistics	= 10;
	private static final int DisplayRoute_Chart			= 11;

	private RouteData routeData;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// Unparcelling failures leave routeData null
			try
			{
				routeData = bundle.getParcelable("RouteData");
			}
			catch (Exception ex)
			{
			}
		}
		if (routeData == null)
		{
			Toast.makeText(getApplicationContext(), "Error loading track", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setScreen();
	}

	private void setScreen()
	{
		setContentView(R.layout.view_route);

		TextView tv_Title = (TextView) findViewById(R.id.textViewTitle);
		tv_Title.setText(routeData.routeName);

		// The route drawer takes all the space below the title
		DrawRoute drawRoute = new DrawRoute(this);
		drawRoute.setRouteData(routeData);

		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutMain);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
		layout.addView(drawRoute, params);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		setOptionMenu(menu);
		return true;
	}

	private void setOptionMenu(Menu menu)
	{
		menu.clear();

		menu.add(0, DisplayRoute_Statistics, 0, "Statistics");
		menu.add(0, DisplayRoute_Chart, 0, "Elevation / speed chart");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean entryHandled = true;
		Intent intent;

		switch (item.getItemId())
		{
			case DisplayRoute_Statistics:
			{
				intent = new Intent(this, RouteStatisticsActivity.class);
				intent.putExtra("RouteData", routeData);
				startActivity(intent);
				break;
			}
			case DisplayRoute_Chart:
			{
				intent = new Intent(this, ElevationSpeedGraph.class);
				intent.putExtra("RouteData", routeData);
				startActivity(intent);
				break;
			}
			default:
			{
				entryHandled = false;
				break;
			}
		}

		return entryHandled;
	}
}

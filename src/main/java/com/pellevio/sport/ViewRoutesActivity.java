/*
 * Lists the saved routes. setScreen reads route summaries through DataBaseInterface.getRoutes and
 * shows them with RouteAdapter. A tap loads that route's points with loadRouteDataFromDB and then
 * returns the route with RESULT_OK.
 */
package com.pellevio.sport;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lists the saved routes. A picked route is loaded with its points and returned to the caller
 * under "RouteData".
 */
public class ViewRoutesActivity extends Activity
{
	/**
	 * Starts as an empty list, so the adapter and the size check still work when loading fails.
	 */
	private ArrayList<RouteData> routes = new ArrayList<RouteData>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setScreen();
	}

	private void setScreen()
	{
		setContentView(R.layout.route_list);

		// Load the saved routes, without their points
		SQLiteDatabase dataBase = null;
		try
		{
			dataBase = new DataBaseInterface(this).getWritableDatabase();
			ArrayList<RouteData> savedRoutes = DataBaseInterface.getRoutes(dataBase);
			// A null result keeps the empty list instead of replacing it.
			if (savedRoutes != null)
				routes = savedRoutes;
		}
		catch (Exception ex)
		{
			Log.e("ViewRoutesActivity", "Error loading routes: " + ex.toString());
		}
		finally
		{
			if (dataBase != null)
				dataBase.close();
		}

		// The empty list is still attached below, so the screen shows no rows rather than closing.
		if (routes.size() == 0)
			Toast.makeText(getApplicationContext(), "No saved tracks", Toast.LENGTH_SHORT).show();

		ListView listView = (ListView) findViewById(R.id.ListView01);
		// The adapter gets this same list, so a tapped position indexes routes directly.
		listView.setAdapter(new RouteAdapter(this, R.layout.route_row, routes));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list holds only the route summary, so the points are read now
				RouteData rd = routes.get(position);
				// Only a result of 1 counts as loaded; any other value keeps the screen open with
				// an error toast.
				if (rd.loadRouteDataFromDB(ViewRoutesActivity.this) == 1)
				{
					Intent data = new Intent();
					// The route now carries its points, so the caller receives the full track in
					// one parcel.
					data.putExtra("RouteData", rd);
					setResult(Activity.RESULT_OK, data);
					finish();
				}
				else
					Toast.makeText(getApplicationContext(), "Error loading track", Toast.LENGTH_SHORT).show();
			}
		});
	}
}

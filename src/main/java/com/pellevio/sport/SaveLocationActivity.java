/*
 * Takes a LocationPointData from the intent extras, lets the user edit its name and description,
 * and stores it through DataBaseInterface.saveLocations with route id 0. onCreate finishes early
 * with a toast when no location arrives, so setScreen only runs once locationData is set. The save
 * handler checks the name and writes the edits into that same object. It then opens a writable
 * database for the single call, closes it in finally, and finishes the screen only when the save
 * reports success.
 */
package com.pellevio.sport;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Saves a location passed in the "LocationData" extra (a LocationPointData) as a place of its
 * own, under the name and description the user enters.
 */
public class SaveLocationActivity extends Activity
{
	private EditText et_Name;
	private EditText et_Description;
	private LocationPointData locationData;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			try
			{
				// A failure here is swallowed and leaves locationData null, which the check below
				// handles.
				locationData = bundle.getParcelable("LocationData");
			}
			catch (Exception ex)
			{
			}
		}
		if (locationData == null)
		{
			Toast.makeText(getApplicationContext(), "No received location", Toast.LENGTH_SHORT).show();
			// finish does not stop onCreate, so the return is needed; without it setScreen would
			// dereference the null locationData.
			finish();
			return;
		}

		setScreen();
	}

	private void setScreen()
	{
		setContentView(R.layout.save_location);

		et_Name = (EditText) findViewById(R.id.EditText01);
		et_Description = (EditText) findViewById(R.id.EditText02);
		Button buttonSave = (Button) findViewById(R.id.Button01);
		Button buttonCancel = (Button) findViewById(R.id.Button02);

		// Offer the received name and description
		et_Name.setText(locationData.locationName);
		et_Description.setText(locationData.locationDescription);

		buttonSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Trimming makes a name of only spaces count as empty, and the trimmed form is
				// what gets stored.
				String name = et_Name.getText().toString().trim();
				// An empty name keeps the screen open
				if (name.length() == 0)
				{
					Toast.makeText(getApplicationContext(), "You must enter location name!", Toast.LENGTH_SHORT).show();
					return;
				}

				// The fields are changed before the save is tried, so after a failed save the
				// object already holds the edits; the next click overwrites them again.
				locationData.locationName = name;
				// Unlike the name, the description is stored untrimmed and may be empty.
				locationData.locationDescription = et_Description.getText().toString();

				// saveLocations works on a list, so the single location is wrapped in one.
				ArrayList<LocationPointData> locations = new ArrayList<LocationPointData>();
				locations.add(locationData);

				boolean saved = false;
				SQLiteDatabase dataBase = null;
				try
				{
					dataBase = new DataBaseInterface(SaveLocationActivity.this).getWritableDatabase();
					// Route id 0: the location is not a marker of a route
					saved = DataBaseInterface.saveLocations(dataBase, locations, 0);
				}
				catch (Exception ex)
				{
					Log.e("SaveLocationActivity", "Error saving location: " + ex.toString());
				}
				finally
				{
					// Closing in finally releases the connection even when saveLocations throws.
					if (dataBase != null)
						dataBase.close();
				}

				// saved stays false when an exception was caught, so both failure kinds give the
				// same toast and keep the screen open for another try.
				if (saved)
				{
					Toast.makeText(getApplicationContext(), "Location saved", Toast.LENGTH_SHORT).show();
					finish();
				}
				else
					Toast.makeText(getApplicationContext(), "Error while saving location", Toast.LENGTH_SHORT).show();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
			}
		});
	}
}

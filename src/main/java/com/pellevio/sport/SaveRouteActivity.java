package com.pellevio.sport;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for the name and description of the track passed in the "RouteDataToSave" extra and writes
 * it to the database. Returns RESULT_OK with SaveRoute_Result 1 when saved, 0 when cancelled.
 */
public class SaveRouteActivity extends Activity
{
	private RouteData routeData;
	private EditText et_routeName;
	private EditText et_routeDescription;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		routeData = getIntent().getParcelableExtra("RouteDataToSave");

		setScreen();
	}

	private void setScreen()
	{
		setContentView(R.layout.save_route);

		et_routeName = (EditText) findViewById(R.id.EditText01);
		et_routeDescription = (EditText) findViewById(R.id.EditText02);
		Button buttonSave = (Button) findViewById(R.id.Button01);
		Button buttonCancel = (Button) findViewById(R.id.Button02);

		// The name RecordRouteActivity offers, e.g. "Track 3".
		et_routeName.setText(routeData.routeName);

		buttonSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				String name = et_routeName.getText().toString().trim();

				// An empty name keeps the screen open.
				if (name.length() == 0)
				{
					Toast.makeText(getApplicationContext(), "You must enter track name!", Toast.LENGTH_SHORT).show();
					return;
				}

				routeData.routeName = name;
				routeData.routeDescription = et_routeDescription.getText().toString();

				long routeID = -1;
				SQLiteDatabase dataBase = null;
				try
				{
					DataBaseInterface dbInterface = new DataBaseInterface(SaveRouteActivity.this);
					dataBase = dbInterface.getWritableDatabase();

					routeID = DataBaseInterface.saveRoute(dataBase, routeData);
				}
				catch (Exception e)
				{
					routeID = -1;
				}
				finally
				{
					if (dataBase != null)
						dataBase.close();
				}

				if (routeID == -1)
				{
					// Nothing was saved; the user may try again or cancel.
					Toast.makeText(getApplicationContext(), "Error while saving track", Toast.LENGTH_SHORT).show();
					return;
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_routeName.getWindowToken(), 0);

				Intent data = new Intent();
				// 1 tells RecordRouteActivity that the track is saved.
				data.putExtra("SaveRoute_Result", 1);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent data = new Intent();
				// 0 marks cancel; nothing is saved.
				data.putExtra("SaveRoute_Result", 0);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}
}

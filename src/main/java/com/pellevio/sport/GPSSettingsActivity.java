/*
 * Edits the GPS listener minimum distance and time, the accuracy and the incoming-SMS processing
 * flag, prefilled from ApplicationSettings statics. Save checks that no field is empty, parses
 * each value, stores it in the static and in SharedPreferences, and finishes with result extra 1.
 * Cancel finishes with extra 0. Both report RESULT_OK, so callers tell them apart through
 * "GPSSettings_Result". The seek bar mirrors its position into the accuracy field.
 */
package com.pellevio.sport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

public class GPSSettingsActivity extends Activity
{
	private EditText et_gpsMinDistance;
	private EditText et_gpsMinTime;
	private EditText et_accuracy;
	private CheckBox cb_ProcessIncomeSMS;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		setScreen();
	}

	private void setScreen()
	{
		setContentView(R.layout.gps_settings);

		et_gpsMinDistance = (EditText) findViewById(R.id.EditText01);
		et_gpsMinTime = (EditText) findViewById(R.id.EditText02);
		et_accuracy = (EditText) findViewById(R.id.EditText03);
		cb_ProcessIncomeSMS = (CheckBox) findViewById(R.id.checkBox1);
		Button buttonSave = (Button) findViewById(R.id.Button01);
		Button buttonCancel = (Button) findViewById(R.id.Button02);

		et_gpsMinDistance.setText(ApplicationSettings.gpsListenerMinDistance + "");
		et_gpsMinTime.setText(ApplicationSettings.gpsListenerMinTime + "");
		et_accuracy.setText(ApplicationSettings.accuracy + "");

		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// The bar covers 0 to 30 only. An accuracy of 50 pins the bar at 30 while the text still
		// shows 50, and a fractional value such as 12.7 shows on the bar as 12.
		int max = 30;
		seekBar.setMax(max);
		if (ApplicationSettings.accuracy <= max)
			seekBar.setProgress((int) ApplicationSettings.accuracy);
		else
			seekBar.setProgress(max);

		if (cb_ProcessIncomeSMS != null)
			cb_ProcessIncomeSMS.setChecked(ApplicationSettings.processIncomeSMSMessages);

		// Set after the initial setProgress, so opening the screen does not overwrite the accuracy
		// text with the truncated bar value.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Dragging replaces the accuracy text with a whole number.
				et_accuracy.setText(progress + "");
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Rejects empty fields only; malformed numbers are caught by the parse below.
				if (et_gpsMinDistance.getText().length() <= 0 || et_gpsMinTime.getText().length() <= 0
						|| et_accuracy.getText().length() <= 0)
				{
					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_gpsMinDistance.getWindowToken(), 0);
				}
				else
				{
					try
					{
						SharedPreferences settings = getSharedPreferences(ApplicationSettings.PREFERENCES_NAME,
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();

						// Each value is assigned and committed before the next is parsed. With a
						// valid distance and a non-numeric time, the distance is already saved
						// when the parse throws; the screen then shows the error and stays open.
						ApplicationSettings.gpsListenerMinDistance = Float.parseFloat(et_gpsMinDistance.getText()
								.toString());
						editor.putFloat("GPS_minDist", ApplicationSettings.gpsListenerMinDistance);
						editor.commit();

						ApplicationSettings.gpsListenerMinTime = Long.parseLong(et_gpsMinTime.getText().toString());
						editor.putLong("GPS_minTime", ApplicationSettings.gpsListenerMinTime);
						editor.commit();

						ApplicationSettings.accuracy = Float.parseFloat(et_accuracy.getText().toString());
						editor.putFloat("GPS_accuracy", ApplicationSettings.accuracy);
						editor.commit();

						ApplicationSettings.processIncomeSMSMessages = cb_ProcessIncomeSMS.isChecked();
						editor.putBoolean("GPS_processIncomeSMS",
								ApplicationSettings.processIncomeSMSMessages);
						editor.commit();
					}
					catch (Exception e)
					{
						Toast.makeText(getApplicationContext(), "Error while saving settings", Toast.LENGTH_SHORT)
								.show();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_gpsMinDistance.getWindowToken(), 0);
						return;
					}
					Intent data = new Intent();
					data.putExtra("GPSSettings_Result", 1);

					// When hosted inside a parent activity, the result goes to that parent.
					if (getParent() == null)
						setResult(Activity.RESULT_OK, data);
					else
						getParent().setResult(Activity.RESULT_OK, data);
					finish();
				}
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent data = new Intent();
				data.putExtra("GPSSettings_Result", 0);

				if (getParent() == null)
					setResult(Activity.RESULT_OK, data);
				else
					getParent().setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}
}

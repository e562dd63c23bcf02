/*
 * Lets the user edit the route recording settings (lap or segment counters, voice notification,
 * time and distance notification intervals, and the minimum distance between drawn points) held in
 * ApplicationSettings static fields. onCreate calls setScreen, which binds the views and attaches
 * each checkbox listener before setting its stored state, so loading can fire those listeners.
 * Save copies the view values into ApplicationSettings and a SharedPreferences editor. It commits
 * and finishes only when the minimum distance field parses. Cancel finishes without writing, and
 * both buttons return RESULT_OK with a "RouteSettings_Result" extra of 1 or 0.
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
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class RouteSettingsActivity extends Activity {

	private CheckBox cb_UseLapCounter;
	private CheckBox cb_UseSegmentCounter;	
	private CheckBox cb_IncludeLapLength;
	private CheckBox cb_UseVoiceNotificator;
	private LinearLayout linLay_LapLength;
	private LinearLayout linLay_SegmentLength;
	private EditText et_LapLength;
	private EditText et_SegmentLength;
	private CheckBox cb_NotifyOnDistance;
	private CheckBox cb_NotifyOnTime;
	
	private EditText et_NotificationTime;
	private EditText et_NotificationDist;
	// textbox from where distance between recorded location points has to be taken
	private EditText et_routeMinDistance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView, which happens inside setScreen,
		// so setScreen must stay after this call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Screen orientation is allowed to define automatically by sensor
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		setScreen();
	}
	
	
	private void setScreen()
	{
			
		setContentView(R.layout.route_drawing_settings);
		
		cb_UseLapCounter = (CheckBox) findViewById(R.id.checkBoxUseLapCounter);
		cb_UseSegmentCounter = (CheckBox) findViewById(R.id.checkBoxUseSegmentCounter);
		cb_IncludeLapLength = (CheckBox) findViewById(R.id.checkBoxInvolveLapLength);
		
		linLay_LapLength = (LinearLayout) findViewById(R.id.linearLayoutLapLength);
		linLay_SegmentLength = (LinearLayout) findViewById(R.id.linearLayoutSegmentLength);
		
		et_LapLength = (EditText) findViewById(R.id.editTextLapLength);
		et_SegmentLength = (EditText) findViewById(R.id.editTextSegmentLength);
		
		cb_NotifyOnTime = (CheckBox) findViewById(R.id.checkBoxTimeNotification);
		et_NotificationTime = (EditText) findViewById(R.id.editTextTimeNotification);
		
		cb_NotifyOnDistance = (CheckBox) findViewById(R.id.checkBoxDistanceNotification);
		et_NotificationDist = (EditText) findViewById(R.id.editTextDistanceNotification);
		
		cb_UseVoiceNotificator = (CheckBox) findViewById(R.id.checkBox_VoiceNotificator);
		
		et_routeMinDistance = (EditText) findViewById(R.id.EditTextMinDist);
		
		
		Button buttonSave = (Button) findViewById(R.id.ButtonSave);
		Button buttonCancel = (Button) findViewById(R.id.ButtonCancel);
		
		
		if (cb_UseLapCounter != null)
		{
			// Lap and segment counters exclude each other. Checking one unchecks the other, which
			// fires that checkbox's own listener and hides its length controls. Checking the lap
			// counter shows the include-lap-length checkbox, and shows the lap length row only if
			// that box is already checked. Unchecking it hides both.
			cb_UseLapCounter.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (cb_IncludeLapLength != null)
					{
						if (isChecked)
						{
							cb_IncludeLapLength.setVisibility(View.VISIBLE);
							if ( (linLay_LapLength != null) && (cb_IncludeLapLength.isChecked()))
							{
								linLay_LapLength.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							cb_IncludeLapLength.setVisibility(View.GONE);
							if (linLay_LapLength != null)
								linLay_LapLength.setVisibility(View.GONE);
						}
						
					}
					
					if (cb_UseSegmentCounter != null)
					{
						if (isChecked)
						{
							cb_UseSegmentCounter.setChecked(false);
						}
					}
						
				}
				
			});
			
			// If both stored flags are true, the segment counter ends up checked, because it is
			// applied second and its listener then unchecks the lap counter.
			cb_UseLapCounter.setChecked(ApplicationSettings.useLapCounter);
		}
		
		if (cb_UseSegmentCounter != null)
		{
			cb_UseSegmentCounter.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The segment length row is visible only while the segment counter is checked.
					if (linLay_SegmentLength != null)
					{
						if (isChecked)
						{
							linLay_SegmentLength.setVisibility(View.VISIBLE);
						}
						else
						{
							linLay_SegmentLength.setVisibility(View.GONE);
						}
							
					}
					
					if (cb_UseLapCounter != null)
					{
						if (isChecked)
						{
							cb_UseLapCounter.setChecked(false);
						}
					}
						
				}
				
			});
			
			cb_UseSegmentCounter.setChecked(ApplicationSettings.useSegmentCounter);
		}
		
		if (cb_UseVoiceNotificator != null)
		{
			cb_UseVoiceNotificator.setChecked(ApplicationSettings.useTextToSpeech);
		}
		
		if (cb_IncludeLapLength != null)
		{
			// The lap length row follows this checkbox, but the lap counter's listener can hide it
			// again whenever the lap counter is unchecked.
			cb_IncludeLapLength.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (linLay_LapLength != null)
					{
						if (isChecked)
						{
							linLay_LapLength.setVisibility(View.VISIBLE);
						}
						else
						{
							linLay_LapLength.setVisibility(View.GONE);
						}
							
					}
									
				}
				
			});
			
			cb_IncludeLapLength.setChecked(ApplicationSettings.includeLapLength);
			
			// A change listener fires only when the state changes, so a box already in its stored
			// state never runs it. These explicit visibility steps set the starting layout from
			// the stored flags instead.
			if (ApplicationSettings.useLapCounter)
			{
				cb_IncludeLapLength.setVisibility(View.VISIBLE);
			}
			else
			{
				cb_IncludeLapLength.setVisibility(View.GONE);
			}
			
		}
		
		if (linLay_LapLength != null)
		{
			// The lap length row needs both flags, for example useLapCounter true with
			// includeLapLength false keeps it hidden.
			if ( (ApplicationSettings.useLapCounter) && (ApplicationSettings.includeLapLength) )
			{
				linLay_LapLength.setVisibility(View.VISIBLE);
			} else
			{
				linLay_LapLength.setVisibility(View.GONE);
			}
		}
		
		if (linLay_SegmentLength != null)
		{
			if (ApplicationSettings.useSegmentCounter)
			{
				linLay_SegmentLength.setVisibility(View.VISIBLE);
			} else
			{
				linLay_SegmentLength.setVisibility(View.GONE);
			}
			
		}
			
		if (et_LapLength != null)
		{
			et_LapLength.setText("" + ApplicationSettings.lapDistance);
		}
		
		if (et_SegmentLength != null)
		{
			et_SegmentLength.setText("" + ApplicationSettings.segmentDistance);
		}
		
		if (cb_NotifyOnTime != null) 
		{
			cb_NotifyOnTime.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) 
				{
					// The time field is editable only while time notification is checked. The
					// initial enabled state is set separately further down, because this listener
					// may not fire on load.
					et_NotificationTime.setEnabled(isChecked);	
				}
				
			});
			
			cb_NotifyOnTime.setChecked(ApplicationSettings.notifyOnTime);
		}
		
		if (et_NotificationTime != null)
		{
			et_NotificationTime.setEnabled(ApplicationSettings.notifyOnTime);
			
			et_NotificationTime.setText("" + ApplicationSettings.timeNotification);
		}
		
		if (cb_NotifyOnDistance != null) 
		{
			cb_NotifyOnDistance.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) 
				{
					et_NotificationDist.setEnabled(isChecked);
				}
				
			});
			
			cb_NotifyOnDistance.setChecked(ApplicationSettings.notifyOnDistance);
		}
		
		if (et_NotificationDist != null)
		{
			et_NotificationDist.setEnabled(ApplicationSettings.notifyOnDistance);	
			
			// The int cast drops any fraction, so a stored 75.5 is shown as 75.
			et_NotificationDist.setText(""+(int)(ApplicationSettings.distanceNotification));
		}
		
		// This field decides below whether Save commits anything at all.
		et_routeMinDistance.setText(""+ ApplicationSettings.drawRouteMinDistanceBetweenPoints);
		
		// Save walks the setting groups in a fixed order, writing each to ApplicationSettings and
		// the editor. The commit and finish happen only at the end, inside the branch for a
		// non-empty minimum distance field.
		buttonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				// Each static field is updated before the editor write, so the new values stay in
				// memory even if the save is abandoned further down.
				SharedPreferences settings = 
					getSharedPreferences(ApplicationSettings.PREFERENCES_NAME, Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				if (cb_UseLapCounter != null)
				{
					ApplicationSettings.useLapCounter = cb_UseLapCounter.isChecked();
					
					editor.putBoolean("useLapCounter", ApplicationSettings.useLapCounter);
					
					if (cb_IncludeLapLength != null)
					{
						ApplicationSettings.includeLapLength = cb_IncludeLapLength.isChecked();
						
						editor.putBoolean("includeLapLength", ApplicationSettings.includeLapLength);
						
						if (et_LapLength != null)
						{
							try
							{
								// Empty, non-numeric or overflowing text throws and is swallowed.
								// In that case the previous lapDistance stays and its key is not
								// written. Values below 100 are raised to 100, for example 40
								// becomes 100. The length is read whenever both checkboxes exist,
								// whatever their checked state.
								ApplicationSettings.lapDistance = 
									Long.parseLong(et_LapLength.getText().toString());
								
								if (ApplicationSettings.lapDistance < 100)
									ApplicationSettings.lapDistance = 100;
								
								editor.putLong("lapDistance", ApplicationSettings.lapDistance);
							} catch(Exception ex){}
						}
					}
				}
				
				if (cb_UseSegmentCounter != null)
				{
					ApplicationSettings.useSegmentCounter = cb_UseSegmentCounter.isChecked();
					
					editor.putBoolean("useSegmentCounter", ApplicationSettings.useSegmentCounter);
					
					if (et_SegmentLength != null)
					{
						try
						{
							// Same handling as the lap length: a parse failure keeps the old value
							// unwritten, and anything under 100, such as 0, becomes 100.
							ApplicationSettings.segmentDistance = 
								Long.parseLong(et_SegmentLength.getText().toString());
							
							if (ApplicationSettings.segmentDistance < 100)
								ApplicationSettings.segmentDistance = 100;
							
							editor.putLong("segmentDistance", ApplicationSettings.segmentDistance);
						} catch (Exception ex){}

					}
				}
				
				if (cb_UseVoiceNotificator != null)
				{
					ApplicationSettings.useTextToSpeech = cb_UseVoiceNotificator.isChecked();
					editor.putBoolean("useTextToSpeech", ApplicationSettings.useTextToSpeech);
				}
				
				if (cb_NotifyOnTime != null)
				{
					ApplicationSettings.notifyOnTime = cb_NotifyOnTime.isChecked();
					
					editor.putBoolean("notifyOnTime", ApplicationSettings.notifyOnTime);
					
					// The interval is read only while time notification is checked. Unchecking it
					// keeps the previous timeNotification unchanged. Entries under 10, such as 5,
					// are stored as 10.
					if ( (ApplicationSettings.notifyOnTime)&&(et_NotificationTime != null) )
					{
						try
						{
							ApplicationSettings.timeNotification = 
								Long.parseLong(et_NotificationTime.getText().toString()); 
							
							if (ApplicationSettings.timeNotification < 10)
								ApplicationSettings.timeNotification = 10;
							
							editor.putLong("timeNotification", ApplicationSettings.timeNotification);
						} catch(Exception ex){}
						
					}
				}
				
				if (cb_NotifyOnDistance != null)
				{
					ApplicationSettings.notifyOnDistance = cb_NotifyOnDistance.isChecked();
					
					editor.putBoolean("notifyOnDistance", ApplicationSettings.notifyOnDistance);
					
					if ( (ApplicationSettings.notifyOnDistance)&&(et_NotificationDist != null) )
					{
						try
						{
							// The text is parsed as a long even though it is stored with putFloat,
							// so "75.5" throws and the old value is kept. Entries under 50, such
							// as 20, become 50.
							ApplicationSettings.distanceNotification = 
								Long.parseLong(et_NotificationDist.getText().toString());
							
							if ( ApplicationSettings.distanceNotification < 50)
								 ApplicationSettings.distanceNotification = 50;
							
							editor.putFloat("distanceNotification", ApplicationSettings.distanceNotification);
						}catch (Exception ex)
						{
							
						}
						
					}
				}
				
				// get minimum distance for drawing route 
				if( et_routeMinDistance.getText().length() > 0)
				{
					// If parsing fails, the user sees a toast, the keyboard is hidden and the
					// method returns before commit, so nothing reaches SharedPreferences and the
					// screen stays open.
					try
					{
						ApplicationSettings.drawRouteMinDistanceBetweenPoints = 
							Float.parseFloat(et_routeMinDistance.getText().toString());
						
						editor.putFloat("Route_drawing_min_dist", ApplicationSettings.drawRouteMinDistanceBetweenPoints);
					}catch (Exception exc)
					{
						Toast.makeText(getApplicationContext(), "Error while saving settings",
								Toast.LENGTH_SHORT).show();
						
						InputMethodManager imm =
							(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_routeMinDistance.getWindowToken(), 0);
						
						return;
					}
					
					// if error could not occure than save settings in shared preferences
					editor.commit();
					
					// return result OK 
					Intent Result_data = new Intent();	
					// Save and Cancel both report RESULT_OK, so a caller can tell them apart only
					// by this extra: 1 here, 0 from Cancel.
					Result_data.putExtra("RouteSettings_Result", 1);
	
					// When this activity is embedded in a parent activity, the result is set on
					// the parent so the activity that was actually started carries it back.
					if(getParent() == null)
						setResult(Activity.RESULT_OK, Result_data);
					else
						getParent().setResult(Activity.RESULT_OK, Result_data);
	
					finish();
					
				} else{
					// With an empty minimum distance field nothing is committed and the screen
					// stays open. The static fields already updated above keep their new values.
					Toast.makeText(getApplicationContext(), "Error",
							Toast.LENGTH_SHORT).show();
					
					InputMethodManager imm =
							(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_routeMinDistance.getWindowToken(), 0);
				}				
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Cancel changes neither ApplicationSettings nor SharedPreferences. Only the extra
				// of 0 marks it as a cancel.
				Intent Result_data = new Intent();	
				Result_data.putExtra("RouteSettings_Result", 0);
				
				if(getParent() == null)
					setResult(Activity.RESULT_OK, Result_data);
				else
					getParent().setResult(Activity.RESULT_OK, Result_data);
				
				finish();
			}
		});			
	}
}

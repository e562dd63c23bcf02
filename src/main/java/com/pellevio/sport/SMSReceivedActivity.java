/*
 * Fills a screen from two parcelable extras, the location and the sender, then hands the location
 * to the map screen or to the save screen. onCreate builds the views first and only then reads the
 * intent, because setReceivedLocationIntent writes into the text views that setScreen looked up.
 * Both buttons append the sender's display name, or the phone number when the name is empty, to
 * the location description before passing the location on.
 */
package com.pellevio.sport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a location received by SMS and lets the user open it on the map or save it.
 */
public class SMSReceivedActivity extends Activity 
{
	private Button buttonMap;
	private Button buttonSave;
	private TextView tv_LN;
	private TextView tv_PN;
	private TextView tv_CI;
	/**
	 * Null until the intent is read; while it is null, both buttons show a toast and the screen
	 * stays open.
	 */
	private LocationPointData receivedLocationData;
	/**
	 * Sender details; when null, the description is passed on unchanged.
	 */
	private SmsData receivedSMS_Data;

	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Must run before the intent is read, or the text view fields would still be null and
        // nothing would be shown.
        setScreen();
        Intent startIntent = getIntent();
        if(startIntent != null)
        {
        	this.setReceivedLocationIntent(startIntent);
        }
    }	      
	private void setScreen()
	{
		setContentView(R.layout.received_sms);

        tv_LN = (TextView)findViewById(R.id.textViewLN);
		tv_PN = (TextView)findViewById(R.id.textViewPN);
		tv_CI = (TextView)findViewById(R.id.textViewCI);		
		buttonMap = (Button)findViewById(R.id.buttonShowLocationMap);
		buttonSave = (Button)findViewById(R.id.buttonSaveLocation);
		
	    if(buttonMap != null)
	    {			    		
		    buttonMap.setOnClickListener(new View.OnClickListener()
		    {
		        public void onClick(View v) 
		        {		        	
		        	if(receivedLocationData != null)
		        	{   
		        		if(receivedSMS_Data != null){
		        			// The display name takes precedence, and the phone number is appended
		        			// only when the name is empty.
		        			if(receivedSMS_Data.displayName.length() > 0)
		        				receivedLocationData.locationDescription += " "+receivedSMS_Data.displayName;		        			
		        			if(receivedSMS_Data.displayName.length() == 0 && receivedSMS_Data.phoneNumber.length() > 0)
		        				receivedLocationData.locationDescription += " "+receivedSMS_Data.phoneNumber;		        				
		        		}
		        		
		        		try { 
		        			Intent intent = new Intent(SMSReceivedActivity.this, GMapActivity.class);
		        			// With FLAG_ACTIVITY_SINGLE_TOP, a map activity already at the top of
		        			// the stack is reused instead of a new one being created.
		        			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);			        			
		        			intent.putExtra("SMS_LocationPointData", receivedLocationData);
		        			startActivity(intent);	
		        			// This screen only closes when starting the map succeeds; a failure is
		        			// swallowed and the screen stays.
		        			finish();
		        		}
		        		catch (ActivityNotFoundException e) 
		        		{
		        			
		        		} 
		        		catch (Exception e) 
		        		{
		        		
		        		} 
		            }
		        	else
		        		Toast.makeText(getApplicationContext(), "No received location", Toast.LENGTH_SHORT).show();	
		        }
		    });	        
	    }	
		if(buttonSave != null)
	    {			    		
		    buttonSave.setOnClickListener(new View.OnClickListener()
		    {
		        public void onClick(View v) 
		        {		        	
		        	if(receivedLocationData != null)
		        	{			        		 
		        		if(receivedSMS_Data != null){
		        			if(receivedSMS_Data.displayName.length() > 0)
		        				receivedLocationData.locationDescription += " "+receivedSMS_Data.displayName;		        			
		        			if(receivedSMS_Data.displayName.length() == 0 && receivedSMS_Data.phoneNumber.length() > 0)
		        				receivedLocationData.locationDescription += " "+receivedSMS_Data.phoneNumber;		        				
		        		}
		        		
		        		try { 
		        			Intent intent = new Intent(SMSReceivedActivity.this, SaveLocationActivity.class);
		        			intent.putExtra("LocationData", receivedLocationData);
		        			startActivity(intent);		        			
		        		}
		        		catch (ActivityNotFoundException e) 
		        		{
		        			
		        		} 
		        		catch (Exception e) 
		        		{
		        		
		        		} 
		        		// Unlike the map button, this button closes the screen even when starting
		        		// the save screen failed.
		        		finish();
		            }
		        	else
		        		Toast.makeText(getApplicationContext(), "No received location", Toast.LENGTH_SHORT).show();	
		        }
		    });	        
	    }
	}

	/***
	 * This method handles intent with received SMS data and initialize received location objects 
	 */
	private void setReceivedLocationIntent(Intent intent) 
	{
	    Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
	        // A failure while reading the extras is swallowed, which leaves whichever fields were
	        // already set.
	        try
	        {
	        	receivedLocationData = bundle.getParcelable("SMS_LocationPointData");
	        	receivedSMS_Data = bundle.getParcelable("SMS_Data");
	     		
	        	if (receivedLocationData != null)
		        {
				    // The location's time is replaced by the moment the intent is read.
				    receivedLocationData.time = System.currentTimeMillis();
					if (tv_LN != null)
						tv_LN.setText(receivedLocationData.locationName);
		        }   
	            if(receivedSMS_Data != null)
				{
					if (tv_PN != null)
						tv_PN.setText(receivedSMS_Data.phoneNumber);					
					if (tv_CI != null)
						tv_CI.setText(receivedSMS_Data.displayName);			
				}
	        }
        	catch(Exception ex)
        	{}
        }    	
	}	
}

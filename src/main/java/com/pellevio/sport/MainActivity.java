package com.pellevio.sport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main menu screen. It loads saved preferences into ApplicationSettings, creates the data folders,
 * shows the banner ad and blinks the start button while DrawRouteService records. It is also the
 * TextToSpeech init listener once the voice data check passes.
 */
public class MainActivity extends Activity implements TextToSpeech.OnInitListener
{
	private Button buttonStartTracking;
	private Button buttonViewTracks;
	private Button buttonGMaps;
	private Button buttonGPS_Settings;
	
	private AdView adView; 
	private final static String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	private static final int VIEW_LOCATIONS_CODE = 2;	// Chooses the locations that we need by name and displays it
	private static final int VIEW_ROUTE_CODE = 3;	// Starts an explorer to select the route, displays it and returns the route object data
	private static final int START_ROUTE_SETTINGS_CODE = 4;
	private static final int TS_DATA_CHECK_CODE = 5;
	/**
	 * Blink timer period in milliseconds. Each tick switches the button colour once.
	 */
	private static final long UPDATE_INTERVAL = 700;

	private TextToSpeech mTts;
	public static final int DIALOG_TEXT_TO_SPEECH_INSTAL_QUESTION = 20;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Remove title message and show the message full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);	// Make sure to call this before setting content view
        // Both window calls must run before setMainScreen, because it calls setContentView, and
        // requesting a window feature after the content is set throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Set the main screen GUI controls
        setMainScreen();
        
        // ##########################################################################
        // Load all the preferences for GPS
        // ##########################################################################
        SharedPreferences settings = null;
        // Check if preferences exist. If not, then create them.
        try
        {
        	// If this call throws, settings stays null, the whole read block is skipped, and every
        	// ApplicationSettings field keeps its built-in value.
        	settings = getSharedPreferences(ApplicationSettings.PREFERENCES_NAME, Activity.MODE_PRIVATE);
        }
        catch(Exception ex)
        {
        }
        if(settings != null)	// Read the values
        {
        	// Each read falls back to the current ApplicationSettings value, so a missing key
        	// leaves that field unchanged. A stored value of the wrong type throws here instead.
        	// That skips every read after it, so earlier fields take stored values while later
        	// ones keep their defaults.
        	try
        	{
        		ApplicationSettings.gpsListenerMinDistance = settings.getFloat("GPS_minDist", ApplicationSettings.gpsListenerMinDistance);
        		ApplicationSettings.gpsListenerMinTime = settings.getLong("GPS_minTime", ApplicationSettings.gpsListenerMinTime);
        		ApplicationSettings.accuracy = settings.getFloat("GPS_accuracy", ApplicationSettings.accuracy);
        		ApplicationSettings.processIncomeSMSMessages = settings.getBoolean("GPS_processIncomeSMS", ApplicationSettings.processIncomeSMSMessages);

        		ApplicationSettings.useLapCounter = settings.getBoolean("useLapCounter", ApplicationSettings.useLapCounter);
        		ApplicationSettings.includeLapLength = settings.getBoolean("includeLapLength", ApplicationSettings.includeLapLength);
        		ApplicationSettings.lapDistance = settings.getLong("lapDistance", ApplicationSettings.lapDistance);
        		ApplicationSettings.useSegmentCounter = settings.getBoolean("useSegmentCounter", ApplicationSettings.useSegmentCounter);
        		ApplicationSettings.segmentDistance = settings.getLong("segmentDistance", ApplicationSettings.segmentDistance);

        		ApplicationSettings.notifyOnTime = settings.getBoolean("notifyOnTime", ApplicationSettings.notifyOnTime);
        		ApplicationSettings.timeNotification = settings.getLong("timeNotification", ApplicationSettings.timeNotification);
        		ApplicationSettings.notifyOnDistance = settings.getBoolean("notifyOnDistance", ApplicationSettings.notifyOnDistance);
        		ApplicationSettings.distanceNotification = settings.getFloat("distanceNotification", ApplicationSettings.distanceNotification);
        		ApplicationSettings.useTextToSpeech = settings.getBoolean("useTextToSpeech", ApplicationSettings.useTextToSpeech);
        		
        		// Load route drawing settings
        		ApplicationSettings.drawRouteMinDistanceBetweenPoints = settings.getFloat("Route_drawing_min_dist", ApplicationSettings.drawRouteMinDistanceBetweenPoints);
        		ApplicationSettings.route_auto_rotate = settings.getBoolean("route_auto_rotate", ApplicationSettings.route_auto_rotate);
        		
        	}
        	catch(Exception ex)
        	{
        	}
        }
        
        // ##########################################################################
        // Create folders for data
        // ##########################################################################
        try		// Folder structure creation code
        {
        	// Create the directories        	
			File sdCard = Environment.getExternalStorageDirectory();
			
			// Create folder for storing locations
			File locationsFolder = new File(sdCard.getAbsolutePath() + "/" + ApplicationSettings.exportImportFolder + "/Locations");
			// mkdirs also creates the SportVenture parent folder. The result is only logged, and a
			// failure does not stop startup.
			if (!locationsFolder.exists()) 
			{
				boolean res = locationsFolder.mkdirs();
				Log.d("Locations directory created: ", ""+res);
			}
			
			// Create folder for storing areas
			File areasFolder = new File(sdCard.getAbsolutePath() + "/" + ApplicationSettings.exportImportFolder + "/Areas");
			if (!areasFolder.exists()) 
			{
				boolean res = areasFolder.mkdirs();
				Log.d("Areas directory created: ", ""+res);
			}

			// Create folder for storing routes
			File routesFolder = new File(sdCard.getAbsolutePath() + "/" + ApplicationSettings.exportImportFolder + "/Paths");
			if (!routesFolder.exists()) 
			{
				boolean res = routesFolder.mkdirs();
				Log.d("Routes directory created: ", ""+res);
			}
        }
        catch(Exception ex)
        {
        }
        
        // Check that the GPS is enabled
        checkGPSisON();
        
        // Create the ad view
        adView = new AdView(this, AdSize.BANNER, AD_UNIT_ID);
        if(adView != null)
        {
        	// Set the ad listener
            adView.setAdListener(new AdListener()
            {
				public void onDismissScreen(Ad ad) {
				}
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode code)
				{
					Log.d("Ad failed: ", "= "+ad.toString()+code.toString());
					// The banner stays hidden after a failed load and reappears when a later ad
					// arrives.
					adView.setVisibility(View.GONE);
				}
				public void onLeaveApplication(Ad ad) {
				}
				public void onPresentScreen(Ad ad) {
				}
				public void onReceiveAd(Ad ad) 
				{
					Log.d("Ad received: ", ad.toString());
					adView.setVisibility(View.VISIBLE);
				}
            });
            
            // Add to the GUI
            LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutBase);
            // Index 0 puts the banner above the buttons. This needs setMainScreen to have set the
            // layout already.
            layout.addView(adView, 0);
            AdRequest request = new AdRequest();
            adView.loadAd(request);
        }
        
        // This will query all the voices installed on the system
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // The answer arrives in onActivityResult under TS_DATA_CHECK_CODE. mTts stays null until
        // the check passes.
        try
        {
        	startActivityForResult(checkIntent, TS_DATA_CHECK_CODE);
        }
        catch(ActivityNotFoundException e)
        {
        	// No speech engine: mTts stays null and nothing is spoken.
        }
	}
    
    //#############################################################################
    // 		TEXT TO SPEECH
    //#############################################################################
    //**************************************************************************
    // This will get called to initialize the text to speech engine
    //**************************************************************************
	@Override
	public void onInit(int status) 
	{
		// The language is set to US English whatever status is passed in.
		mTts.setLanguage(Locale.US);
	}
    
	// #########################################################
	// Test the SMS handler
	// #########################################################
	private void testSMSReceive()
	{
		try
		{
			SmsData smsData = new SmsData();
			smsData.displayName = "Test name";
			smsData.phoneNumber = "12346879";
			
			LocationPointData lpd = new LocationPointData();
			lpd.latitude = 46.27;	
			lpd.longitude = 16.33;	
			lpd.height = 177.0;
			lpd.locationName = "Loc bla";
			
			// Create the intent to display contacts and read data in the activity
			Intent sendIntent = new Intent(this, SMSReceivedActivity.class);
			// Send the sms data within
			sendIntent.putExtra("SMS_Data", smsData);		// SMS data to be received from service
			sendIntent.putExtra("SMS_LocationPointData", lpd);		// SMS data to be received from service
			   
			// Now start the activity with the data
			startActivity(sendIntent);
		}
		catch(Exception ex)
		{		
		}
	}
	    
	//####################################################
	// Check that the GPS is on and prompt the user
	//####################################################
    private void checkGPSisON()
    {
    	try
    	{
    		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		if(locationManager != null)
    		{
    			// Only the GPS provider is checked. Network-based location being enabled does not
    			// prevent the prompt.
    			if( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) == false )
    			{
    				showGPSDisabledAlertToUser();
    			}
    		}
    	}
    	catch(Exception e)
    	{
    	}
    }
    
    //****************************************************
    // Helper method to open the alert dialog
    //****************************************************
    private void showGPSDisabledAlertToUser()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("GPS is not enabled. Would you like to enable it?")
     .setCancelable(false)
     .setPositiveButton("Yes, go to location settings",
       new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int id){
         Intent callGPSSettingIntent = new Intent(
           android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
         startActivity(callGPSSettingIntent);
        }
       });
        alertDialogBuilder.setNegativeButton("Cancel",
       new DialogInterface.OnClickListener(){
        public void onClick(DialogInterface dialog, int id){
         dialog.cancel();
        }
       });
       AlertDialog alert = alertDialogBuilder.create();
       alert.show();
    }
      
    //****************************************************
    // Set the main screen display for buttons 
    //****************************************************
    private void setMainScreen()
    {
        // Including the xml layout file
        setContentView(R.layout.main);

        buttonStartTracking = (Button)findViewById(R.id.buttonRecordRoute);
        buttonViewTracks = (Button)findViewById(R.id.buttonViewTracks);
        buttonGMaps	= (Button)findViewById(R.id.buttonMaps);
        buttonGPS_Settings	 = (Button)findViewById(R.id.buttonGPSSettings);
        Button buttonGallery	 = (Button)findViewById(R.id.buttonGallery);
        Button buttonHelpAbout	 = (Button)findViewById(R.id.Button_HelpAbout);
	
        // Set the click listeners for the buttons
        // Set the Start tracking button listener 
        if(buttonStartTracking != null)
        {
        	buttonStartTracking.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	if(buttonStartTracking != null)
                	{
                		// Go to the recording activity if it is running
                		if(DrawRouteService.isServiceRunning == true)
                		{
                			// Call the activity for tracking parameters
                			Intent intent = new Intent(getInstance(), RecordRouteActivity.class);
                			// SINGLE_TOP reuses the recording activity if it is already on top
                			// instead of stacking a second copy.
                			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);		// Only one instance the same is at the end of the stack
        					startActivity(intent);
                		}
                		else	// Go to the settings activity first
                		{
                			// Now call the settings activity
                			Intent settingIntent = new Intent(MainActivity.this, RouteSettingsActivity.class);
                			settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);		// Only one instance the same is at the end of the stack
                			startActivityForResult(settingIntent, START_ROUTE_SETTINGS_CODE);
                		}
                	}
                }
            });
        }
        // Set the routes viewer button listener
        if(buttonViewTracks != null)
        {
        	buttonViewTracks.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	if(buttonViewTracks != null)
                	{
                		// Start routes selector activity
                		showRoutes();
                	}
                }
            });
        }
        // Set the Google Maps activity button listener
        if(buttonGMaps != null)
        {
        	buttonGMaps.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	// Start the activity to show Google Maps
        			showGoogleMap();
                }
            });
        }
      // Set the GPS Settings activity button listener
        if(buttonGPS_Settings != null)
        {
        	buttonGPS_Settings.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	// Start the activity for Settings
            		Intent intent = new Intent(getInstance(), GPSSettingsActivity.class);
            		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	// Only one instance the same is at the end of the stack
            		startActivity(intent);
                }
            });
        }
      // Set the Gallery activity button listener
        if(buttonGallery != null)
        {
        	buttonGallery.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	// Start the activity for Gallery
            		Intent intent = new Intent(getInstance(), GalleryViewActivity.class);
            		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	// Only one instance the same is at the end of the stack
            		startActivity(intent);
                }
            });
        }
        // Set the about activity button listener
        if(buttonHelpAbout != null)
        {
        	buttonHelpAbout.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	// Start the activity for help / about
            		Intent intent = new Intent(getInstance(), HelpAboutActivity.class);
            		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	// Only one instance the same is at the end of the stack
            		startActivity(intent);
                }
            });
        }
    }
    
    //##########################################################
    // Here are the results from the opened activities
    //##########################################################
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == VIEW_LOCATIONS_CODE)	// View locations
		{
			if(resultCode == Activity.RESULT_OK)
			{
				ArrayList<LocationPointData> locationsData = data.getParcelableArrayListExtra("LocationsData");
				if(locationsData == null)	// error with parameters
				{
					Toast.makeText(getApplicationContext(), "Error loading locations", Toast.LENGTH_SHORT).show();
				}
			}
		} 
		else if(requestCode == VIEW_ROUTE_CODE)	// View route
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// A returned route is passed on to DisplayRouteActivity under the same "RouteData"
				// key.
				RouteData routeData = data.getParcelableExtra("RouteData");
				if(routeData != null)	// all OK
				{
					setRouteViewer(routeData);
				}
				else	// error with parameters
				{
					Toast.makeText(getApplicationContext(), "Error loading route", Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if(requestCode == START_ROUTE_SETTINGS_CODE)	// Start route recording
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// Data was set to 1 if clicked OK button
				int result = data.getIntExtra("RouteSettings_Result", 1);
				if(result == 1)	// all OK
				{
					// Start the route activity
					Intent intent = new Intent(this, RecordRouteActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	// Only one instance the same is at the end of the stack
					startActivity(intent);
				}
			}
		}
		else if(requestCode == TS_DATA_CHECK_CODE)
		{
			// Any result other than a pass, including the user backing out of the check, leads to
			// the install prompt.
			if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
				// success, create the TTS instance
				mTts = new TextToSpeech(this, this);
			}
			else
			{
				// missing data, ask to install it
				this.showDialog(DIALOG_TEXT_TO_SPEECH_INSTAL_QUESTION);
			}
		}
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    }

    //****************************************************
    // Create dialog for the alert that the text to speech package is missing
    //****************************************************
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// An unknown id returns null.
    	Dialog dialog = null;

    	switch(id) 
        { 
    		case DIALOG_TEXT_TO_SPEECH_INSTAL_QUESTION:
    		{
    			String question = "Install text to speech library?";
    	        final CharSequence[] items = {"Yes", "No"};
    	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	        builder.setTitle(question);
    	        builder.setItems(items, new DialogInterface.OnClickListener() 
    	        {
    	            public void onClick(DialogInterface dialog, int item)
    	            {
    	                // Indexes match the order of items: 0 is "Yes" and 1 is "No".
    	                if(item == 0) // Yes
    	                {
    	                	// Installation for text to speech data
                            Intent installIntent = new Intent();
                            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            startActivity(installIntent);
    	                	dialog.dismiss();	// hide the dialog
    	                }
    	                else if(item == 1)	// No
    	                {
    	                	dialog.dismiss();	// hide the dialog
    	                }
    	            }
    	        });
    	        dialog = builder.create();
    		}
    		break;         
    	}

    	return(dialog);
    }
    
    //*********************************************
    // Call the viewer for choosing the route
    //*********************************************
    private void showRoutes()
    {
    	// Start route selector activity
		Intent intent = new Intent(this, ViewRoutesActivity.class);
		// The selected route comes back in onActivityResult under VIEW_ROUTE_CODE.
		startActivityForResult(intent, VIEW_ROUTE_CODE);
    }
    
    /**
     * Inside the anonymous listeners "this" is the listener, so this method supplies the activity
     * as the Intent context.
     */
    private MainActivity getInstance() 
    {
        return this;
     }
    
    /**
     * Exceptions are swallowed, so if the display activity cannot start, nothing is shown to the
     * user.
     */
    private void setRouteViewer(RouteData routeData)
	{
		try
		{
			// Start displaying the route
			Intent intent = new Intent(this, DisplayRouteActivity.class);	// Display route
			intent.putExtra("RouteData", routeData);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	// Only one instance the same is at the end of the stack
			// Start the map to display
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
		} 
		catch (Exception e) 
		{
		}
	}
    
    //**************************************************
    // Open the Google Maps activity
    //**************************************************
    private void showGoogleMap()
    {
    	try
		{
			// Start the map activity
			Intent intent = new Intent(this, GMapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	// Only one instance the same is at the end of the stack
			// Start the intent
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
		} 
		catch (Exception e) 
		{
		}
    }
    
    /**
     * Handler that updates the display from the timer task.
     */
    private Timer timer = null;
    /**
     * The handler is created as a field, so it is bound to the thread that constructs the
     * activity, which is the UI thread. The timer thread must go through it to touch views.
     * Message codes are 0 to dismiss progressDialog, 1 to highlight the start button red, 2 to
     * restore it to white, and -1 to show an error toast.
     */
    public Handler handler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
        	try
        	{
	        	if(msg.what == 0)
	        	{
	        		progressDialog.dismiss();
	        	}
	        	else if(msg.what == 1)	// Blink route state (start/stop) button
	        	{
	        		if(buttonStartTracking != null)
	        		{
	        			try{
	        			// lastRSColor records which colour is showing, so the timer can restore
	        			// white once recording stops.
	        			lastRSColor = 1;
	        			buttonStartTracking.setTextColor(Color.argb(255, 230, 50, 50));
	        			buttonStartTracking.invalidate();
	        			}catch(Exception e){}
	        		}
	        	}
	        	else if(msg.what == 2)	// Blink route state (start/stop) button
	        	{
	        		if(buttonStartTracking != null)
	        		{
	        			try{
	        			lastRSColor = 0;
	        			buttonStartTracking.setTextColor(Color.argb(255, 255, 255, 255));
	        			buttonStartTracking.invalidate();
	        			}catch(Exception e){}
	        		}
	        	}
	        	else if(msg.what == -1)
	        	{
	        		Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
	        	}
        	}
        	catch(Exception e)
        	{
        	}
        }
    };
    public ProgressDialog progressDialog;
    int counter = 0;
    int lastRSColor = 0;
    int lastASColor = 0;
    
    // ####################################################
	// Called when the activity get's started
	// ####################################################
	@Override
	protected void onStart() 
	{
		super.onStart();
		// The blink timer runs only while the activity is visible. onStop cancels it.
		startTimer();
	}
	
	// ####################################################
	// Called when the activity get's stopped
	// ####################################################
	@Override
	protected void onStop() 
	{
		super.onStop();
		stopTimer();
	}
    
	//****************************************************
    // Event when the activity gets destroyed
    //**************************************************** 
    @Override
    protected void onDestroy() 
    {
    	if(adView != null)
    	{
    		adView.destroy();
    	}
    	if(mTts != null)
    		mTts.shutdown();
    	
    	// The ad view is released before the activity is torn down.
    	super.onDestroy();
    }
    
    //****************************************************
    // This is called the first time that the menu is selected
	//**************************************************** 
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning false means no options menu is shown.
		return false;
	}
	
    //****************************************************
	// This is called right before the menu is shown, every time it is shown
	//**************************************************** 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is emptied and false is returned, so nothing appears even if items were added
		// elsewhere.
		menu.clear();
		return false;
	}
	
	//****************************************************
	// Called when an options item is clicked.
	//**************************************************** 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return false;
	}
	
	//****************************************************
	// Called when a key is pressed.
	//**************************************************** 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}
    
    //**************************************************
    // Timer objects
    //**************************************************
    private void startTimer() 
    {
    	counter = 0;
    	// create the timer
    	try
    	{
	        // Cancels any running timer first, so only one timer ever posts blink messages.
	        if(timer != null) 
	        {
	            stopTimer();
	        }
	        timer = new Timer();
	        // Delay 0 and period UPDATE_INTERVAL. At a fixed rate, ticks delayed by a busy thread
	        // run back to back to catch up.
	        timer.scheduleAtFixedRate(new TimerTask() 
	        {
	            @Override
	            public void run() 
	            {
					counter++;
					if(DrawRouteService.isServiceRunning)
					{
						// The colour follows counter parity: odd means white, even means red. The
						// first tick comes at once with counter 1, so ticks at 0, 700 and 1400 ms
						// give white, red and white. One full blink takes 1400 ms.
						if(counter%2== 0)
						{
							handler.sendEmptyMessage(1);	// Blink: highlighted color
						}
						else
						{
							handler.sendEmptyMessage(2);	// Blink: normal color
						}
					}
					else
					{
						// When not recording, a message is sent only if the button was last left
						// red. This restores it once instead of posting every tick.
						if(lastRSColor == 1)
						{
							handler.sendEmptyMessage(2);	// Restore the normal color
						}
					}
	            }
	
	        }, 0, UPDATE_INTERVAL);
    	}
    	catch(Exception ex)
    	{			
    	}
    }
    
    private void stopTimer() 
    {
        if(timer != null) 
        {
            // A cancelled Timer cannot be scheduled again, which is why startTimer always builds a
            // new one.
            timer.cancel();
            timer = null;
        }
    }
}

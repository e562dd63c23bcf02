/*
 * Runs the screen that records a track: it starts and binds the route service, places a DrawRoute
 * view in the layout, and every 300 ms copies the service's distance, time and speed figures into
 * labels through a timer and a Handler. The service pushes finished laps back through the
 * TrackEventListener callback, and lapFinished appends one column per lap to the footer; each new
 * binding clears that footer and rebuilds it from the service's lap list. Menu items and the back
 * key open managed dialogs to add a marker with an optional photo and category, reset the track,
 * save it through SaveRouteActivity, or quit. Quitting stops the service, while onDestroy only
 * unbinds, so the started service keeps running in the background.
 */
package com.pellevio.sport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RecordRouteActivity extends Activity implements TrackEventListener
{
	/**
	 * Used for the explicit start and stop intents; binding instead uses a class-based intent for
	 * DrawRouteService.
	 */
	public static final ComponentName ROUTE_SERVICE_COMPONENT = new ComponentName("com.pellevio.sport", "com.pellevio.sport.DrawRouteService");
	private DrawRoute routeDrawer;
	
	/**
	 * Period in milliseconds of the timer that refreshes the statistic labels.
	 */
	private static final long UPDATE_INTERVAL = 300;	
	private Timer timer;
	private LinearLayout linLayLaps;
	private TextView 
		tv_Distance, tv_Time, tv_Speed, tv_AverageSpeed, tv_MovingTime, tv_AverageMovingSpeed
	 , tv_MaxSpeed, tv_LapCount, tv_FastestLap, tv_fastestLapTime;
	/**
	 * Option menu item ids used by setOptionMenu and onOptionsItemSelected; they live in a
	 * different id space from the request codes and dialog ids below.
	 */
	private static final int DrawRoute_SaveRoute			= 10;
	private static final int DrawRoute_AddMarker			= 11;
	private static final int DrawRoute_Reset				= 13;
	private static final int DrawRoute_GPSsettings 		= 14;
	private static final int DrawRoute_Settings		 	= 15;
 
	/**
	 * Request codes passed to startActivityForResult and told apart again in onActivityResult.
	 */
	private static final int SAVE_ROUTE_CODE			 = 1;
	private static final int TAKE_PICTURE_WITH_CAMERA_CODE = 2;
	private static final int GPS_SETTINGS				 = 3;
	
	private SensorManager mSensorManager = null;
	private Sensor sensor = null;
	/**
	 * Latest values array from the orientation sensor, replaced on every event; it stays null
	 * until the first event arrives after onStart registers the listener.
	 */
	private float[] sensorValues = null;
	
	/**
	 * Display density used to turn dp sizes into pixels; it keeps the value 1 until onCreate reads
	 * the real value.
	 */
	private float density = 1;
	
	private DrawRouteService mRouteDrawerService = null;
	/**
	 * Guards doUnbindRouteService so unbindService runs only after a bind request and not twice in
	 * a row.
	 */
	private boolean isRouteServiceBound = false;
	// Set when the save screen reports success before the service is bound again.
	private boolean isRouteSavedBeforeBind = false;
	private ServiceConnection mConnection = new ServiceConnection() {
	    // Called when the connection with the service is established
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // Because we have bound to an explicit
	        // service that is running in our own process, we can cast
	        // its IBinder to a concrete class and directly access it.
	    	mRouteDrawerService = ((DrawRouteService.ServiceBinder)service).getService();
	    	// When the binding is ready, the flag for a save that arrived before binding is copied
	    	// to the service. Any lap views already in the footer are then removed and rebuilt by
	    	// replaying every stored lap through lapFinished, so a rebind never shows a lap twice.
	    	if (mRouteDrawerService != null)
	    	{
	    		routeDrawer.setRouteDrawerService(mRouteDrawerService);
	    		if (isRouteSavedBeforeBind) mRouteDrawerService.isRouteSaved = true;
	    		mRouteDrawerService.startLocationService();
	    		mRouteDrawerService.setTrackEventListener(RecordRouteActivity.this);
	    		
	    		if (tv_LapCount != null) tv_LapCount.setText("--");
				if (tv_FastestLap != null) tv_FastestLap.setText("--");
				if (tv_fastestLapTime != null) tv_fastestLapTime.setText("--");
				// The footer's first four children come from the layout and are kept; everything
				// after them was added by lapFinished.
				linLayLaps.removeViews(4, linLayLaps.getChildCount() - 4);
				
	    		for (int i = 0; i < mRouteDrawerService.laps.size(); i++)
		        	lapFinished(mRouteDrawerService.laps.get(i));
	    	}
	    }

	    // Called when the connection with the service disconnects unexpectedly
	    public void onServiceDisconnected(ComponentName className) {
	    	// The listener is detached before the reference is dropped, so no lap callback can
	    	// reach this activity through the lost connection.
	    	mRouteDrawerService.setTrackEventListener(null);
	    	mRouteDrawerService = null;
	        
	        Toast.makeText(RecordRouteActivity.this, "Disconnected from service", Toast.LENGTH_SHORT).show();
	    }
	};
	
 
	
	/** Listener receiving callbacks when sensor values change */
	private final SensorEventListener mListener = new SensorEventListener() {
		// Only the array is stored; readers fetch it through getSensorValues.
		public void onSensorChanged(SensorEvent event) {
			
			sensorValues = event.values;
		}
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};
	
	
	private EditText et_locationName, et_locationDescription, et_locationCategoryName, et_locationCategoryDesc;
	private Spinner spinnerLocationCategories;
	
	public SQLiteDatabase dataBase;
	private DataBaseInterface databaseInterface;
	
	private LocationPointData newLocationPointData = null;
	private LogicPoint 		  newLocationOffsetData = null;
	private ArrayList<LocationCategory> locationCategories = new ArrayList<LocationCategory>();
	
	private Dialog dialogLocationPoint, dialogCategory;
	private ArrayAdapter locationCategoriesAdapter;

	
	public  static final int DIALOG_ADD_LOCATION_POINT = 6;
	public  static final int DIALOG_ADD_CATEGORY = 7;
	public  static final int DIALOG_EXIT_ROUTE_DRAWER_QUESTION = 13;
	public  static final int DIALOG_QUIT_ROUTE_DRAWER_QUESTION = 14;
	public  static final int DIALOG_ROUTE_SAVED_QUESTION = 15;
	public  static final int DIALOG_RESET_ROUTE_QUESTION = 16;
  	
  	private ImageView imageViewCamera;
  	private Bitmap camera_decodedBitmap = null;
  	private String capturedImagePath = "";
  	private boolean isImageCaptured = false;
  	
	public ProgressDialog progressDialog;

  	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);            
                
        // Build.VERSION.SDK is a string; if parsing fails the value stays -1, which is below
        // HONEYCOMB, so the title bar is then removed as on older releases.
        int SDK_INT = -1;
        
        try
        {
        	SDK_INT = Integer.parseInt(Build.VERSION.SDK);
        }
        catch (Exception e)
        {
		}
        
        if (SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
        	// requestWindowFeature has to run before any content view is set, which here happens
        	// later inside startRouteService.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        
        if (mSensorManager != null)
    		sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        
        // For example, on a screen with density 1.5 a 10 dp margin later becomes 15 pixels.
        density = getResources().getDisplayMetrics().density;

        databaseInterface = new DataBaseInterface(this);        
        // The database stays open for the activity's lifetime and is closed in onDestroy.
        dataBase = databaseInterface.getWritableDatabase();
        
        // Restores the photo path and the pending marker so that a camera result arriving after
        // the activity was recreated can still find its file and point.
        if (savedInstanceState != null)
        {
        	capturedImagePath = savedInstanceState.getString("SD_CARD_CAPTURED_IMG_DIR");
        	
        	newLocationPointData = savedInstanceState.getParcelable("newLocationPointData");
        }        
    	
        // Builds the layout, finds the labels and starts and binds the service; onServiceConnected
        // finishes the setup once the binding is ready.
        startRouteService();
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A successful save is marked on the service, or remembered in isRouteSavedBeforeBind
		// while no service is bound, and the user is then asked whether to exit or continue.
		if (requestCode == SAVE_ROUTE_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				int ret = data.getIntExtra("SaveRoute_Result", 0);
				
				if (ret == 1)
				{
					if (mRouteDrawerService != null) mRouteDrawerService.isRouteSaved = true;
					else isRouteSavedBeforeBind = true;
					showDialog(DIALOG_ROUTE_SAVED_QUESTION);
				}
			}
		}
		else
		if (requestCode == TAKE_PICTURE_WITH_CAMERA_CODE)
		{
            if (resultCode == RESULT_OK)
            {
            	try
            	{
	            	// The camera wrote the picture to the path chosen when its button was pressed;
	            	// the file is decoded into a small bitmap whose size is derived from 50 dp,
	            	// for example 100 pixels at density 2.
	            	File file = new File(capturedImagePath);
	            	
	            	camera_decodedBitmap = Utility.decodeBitmapFile(file, (int) (50 * density) );
	            	
	            	if (camera_decodedBitmap != null)
	            	{
	            		Utility util = new Utility();
	            		// The rotation applied depends on the current display rotation: ROTATION_0
	            		// turns the image by 90 degrees, ROTATION_180 by -90, ROTATION_270 by 180,
	            		// and ROTATION_90 leaves it as decoded.
	            		int rotation = util.getRotation(this);
	            		
	            		int w = camera_decodedBitmap.getWidth();
	            		int h = camera_decodedBitmap.getHeight();
	            		
	            		// CREATE A MATRIX FOR THE MANIPULATION
	  				   Matrix mtx = new Matrix();
	  				   if (rotation == Surface.ROTATION_0)
	  				   {
	  					   mtx.postRotate(90);
	  					    
	  				   }
	  				   else
	  					   if (rotation == Surface.ROTATION_180)
	  					   {
	  						   mtx.postRotate(-90);
	  						   
	  					   }
	  					   else
		  					   if (rotation == Surface.ROTATION_270)
		  					   {
		  						   mtx.postRotate(180);
		  						    
		  					   }
	  					
	  				   // createBitmap with the matrix returns a rotated copy; filtering is turned
	  				   // on for smoother scaling.
	  				   camera_decodedBitmap = Bitmap.createBitmap(camera_decodedBitmap, 0, 0, w, h, mtx, true);
	  					   
	  				   imageViewCamera.setImageBitmap(camera_decodedBitmap);
	  				   // Only a decoded and rotated image counts as captured, and only then does
	  				   // the accept button attach the path and bitmap to the marker.
	  				   isImageCaptured  = true;
	            	}
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
                
            }
            else
            {
                Log.i("Camera", "Result code was " + resultCode);
            }
		}
		else
			if (requestCode == GPS_SETTINGS && resultCode == RESULT_OK)
			{	
				// A saved GPS configuration is applied by stopping and starting the location
				// service again; without a bound service only the toast appears.
				int ret = data.getIntExtra("GPSSettings_Result", 0);
				
				if (ret == 1)
				{
					if (mRouteDrawerService != null)
					{
						mRouteDrawerService.stopLocationService();
						mRouteDrawerService.startLocationService();
					}
					Toast.makeText(getApplicationContext(), "GPS settings saved", Toast.LENGTH_SHORT).show();
				}
			}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Both values are restored in onCreate; see the restore step there.
		savedInstanceState.putString("SD_CARD_CAPTURED_IMG_DIR", capturedImagePath);
		savedInstanceState.putParcelable("newLocationPointData", newLocationPointData);
		  
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	private void startRouteService()
	{
		// The drawing view has to exist before setContentView so it can be put into the
		// placeholder's slot straight afterwards.
		routeDrawer = new DrawRoute(this);
		
		setContentView(R.layout.record_route);
		
		//just to remove surface view from layout
		View viewToRemove = findViewById(R.id.surfaceView1);
	     ViewGroup parent = (ViewGroup) viewToRemove.getParent();
	     int index = parent.indexOfChild(viewToRemove);
	     // The DrawRoute view takes the removed placeholder's index in the same parent, so the
	     // child order of the layout stays the same.
	     parent.removeView(viewToRemove);
	     
	     //now, add the route drawer view to the layout
	     RelativeLayout.LayoutParams relativeParams = new 
	     RelativeLayout.LayoutParams(
	                                 RelativeLayout.LayoutParams.FILL_PARENT, 
	                                 RelativeLayout.LayoutParams.FILL_PARENT);
	     // Keeps the drawing view between the two horizontal separators, filling the space between
	     // them.
	     relativeParams.addRule(RelativeLayout.BELOW, 
	                            R.id.viewSeparatorH1);
	     relativeParams.addRule(RelativeLayout.ABOVE, 
	     						R.id.viewSeparatorH2);	   
	     parent.addView(routeDrawer, index, relativeParams);
	     
	     
		tv_Distance = (TextView) this.findViewById(R.id.textViewDist);
		tv_Time = (TextView) this.findViewById(R.id.textViewTime);
		tv_Speed = (TextView) this.findViewById(R.id.textViewSpeed);
		tv_AverageSpeed = (TextView) this.findViewById(R.id.textViewAverageSpeed);
		tv_MovingTime = (TextView) this.findViewById(R.id.textViewMovingTime);
		tv_AverageMovingSpeed = (TextView) this.findViewById(R.id.textViewAverageMovingSpeed);
		tv_MaxSpeed = (TextView) this.findViewById(R.id.textViewMaxSpeed);
		linLayLaps = (LinearLayout) findViewById(R.id.linearLayoutFooter);
		tv_LapCount = (TextView) this.findViewById(R.id.textViewLaps);
		tv_FastestLap = (TextView) this.findViewById(R.id.textViewFastestLap);
		tv_fastestLapTime = (TextView) this.findViewById(R.id.textViewFastestLapTime);
		
		Intent routeServiceIntent = new Intent();
    	routeServiceIntent.setComponent(ROUTE_SERVICE_COMPONENT);
    	
		// Starting the service before binding keeps it alive after unbinding, which lets "Put in
		// background" and onDestroy leave the recording running.
		startService(routeServiceIntent);
		doBindRouteRecordService();
		
	}
	
	private void stopRouteService()
	{
		// Location updates are stopped first. Unbinding does not clear mRouteDrawerService, so the
		// shouldSaveRoute flag below still reaches the service before stopService is called.
		if (mRouteDrawerService != null)
			mRouteDrawerService.stopLocationService();
		
		doUnbindRouteService();
		
		Intent routeServiceIntent = new Intent();
    	routeServiceIntent.setComponent(ROUTE_SERVICE_COMPONENT);
    	
    	if (mRouteDrawerService != null)
    		mRouteDrawerService.shouldSaveRoute = false;
        stopService(routeServiceIntent);
	}
	
	private void doBindRouteRecordService() 
	{
		Log.d("Service", "Binding service..");
		
	    bindService(new Intent(this, DrawRouteService.class), mConnection, 
	    				Context.BIND_AUTO_CREATE);
	    	    
	    // The flag is set straight after the bind request, without waiting for onServiceConnected.
	    isRouteServiceBound = true;
	}
	
	private void doUnbindRouteService() 
	{
	    if (isRouteServiceBound) 
	    {
	        // Detach our existing connection.
	        unbindService(mConnection);
	        isRouteServiceBound = false;
	    }
	}
	
	private void startSensorEventListener()
	{
		if (mSensorManager != null)
			mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	/**
	 * Paired with startSensorEventListener: onStart registers the listener and onStop removes it.
	 */
	public void stopSensorEventListener()
	{
		if (mSensorManager != null)
			mSensorManager.unregisterListener(mListener);
	}
	
	public Sensor getSensor()
	{
		return sensor;
	}
	
	public float[] getSensorValues()
	{
		return sensorValues;
	}
	
	/**
	 * Clears any photo left from an earlier marker, stores the pending point and its drawing
	 * offset, then opens the managed dialog; onPrepareDialog fills the fields on every showing,
	 * while onCreateDialog runs only for the first.
	 */
	public void show_AddLocationDialog(LocationPointData locationPointData, LogicPoint locationOffset) 
	{ 	
		capturedImagePath = "";
		camera_decodedBitmap = null;
		isImageCaptured = false;
		
		newLocationPointData = locationPointData;
		newLocationOffsetData = locationOffset;
		
		showDialog(DIALOG_ADD_LOCATION_POINT);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id == DIALOG_ADD_LOCATION_POINT)
		{
			// The name and description fields are refilled each time from the pending point, so
			// text left from an earlier marker is replaced.
			if (et_locationName != null) et_locationName.setText(newLocationPointData.locationName);
			if (et_locationDescription != null && newLocationPointData != null)
			{
				et_locationDescription.setText(newLocationPointData.locationDescription);
			}
			
			if (imageViewCamera != null)
			{
				if (isImageCaptured && camera_decodedBitmap != null)
					imageViewCamera.setImageBitmap(camera_decodedBitmap);
				else
					imageViewCamera.setImageBitmap(null);
			}
			
			boolean isNewCategory = false;
	    	
			// A markersCategoryID of -1 means the service has no marker category yet, so a "Route"
			// category is created in the database and its id is stored on the service. If creating
			// it throws, the id stays -1 and the spinner is left as it was.
			if (mRouteDrawerService != null && mRouteDrawerService.markersCategoryID == -1)
	    	{
	    		try
	    		{
	    			mRouteDrawerService.markersCategoryID = DataBaseInterface.addLocationCategoryToDB(dataBase, "Route", ""); 		
					
					isNewCategory = true;
	    		}
	    		catch (Exception e) {}
	    	}
	    	
			// The spinner is reloaded so the new category appears, and its last entry is selected.
			if (isNewCategory)
			{
				spinnerLocationCategories = (Spinner) dialogLocationPoint.findViewById(R.id.Spinner01);
			    
			    initLocationCategories(spinnerLocationCategories);
			    
			    spinnerLocationCategories.setSelection(spinnerLocationCategories.getCount() - 1);
			}
		}
		else
		if (id == DIALOG_ADD_CATEGORY)
		{
			// Each showing of the category dialog starts with empty fields.
			if (et_locationCategoryName != null) et_locationCategoryName.setText("");
			if (et_locationCategoryDesc != null) et_locationCategoryDesc.setText("");
		}
	}
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Dialog onCreateDialog(int id )
	{
		// Returns null for any id that none of the branches below handle.
		Dialog dialog = null;
		if (id == DIALOG_ADD_LOCATION_POINT)//dialog create
		{
			dialogLocationPoint=new Dialog(RecordRouteActivity.this);
			dialogLocationPoint.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogLocationPoint.setContentView(R.layout.add_location);
			
			// initLocationCategories keeps locationCategories in the same order as the spinner
			// entries, so a spinner position can be used directly as an index into that list.
			spinnerLocationCategories = (Spinner) dialogLocationPoint.findViewById(R.id.Spinner01);
	    	initLocationCategories(spinnerLocationCategories);
			Button buttonAccept = (Button) dialogLocationPoint.findViewById(R.id.ButtonAccept);
			ImageButton buttonCaptureImage   = (ImageButton) dialogLocationPoint.findViewById(R.id.imageButtonCamera);
			Button buttonAddCategory = (Button) dialogLocationPoint.findViewById(R.id.ButtonAddCategory);
 	        
			imageViewCamera = (ImageView) dialogLocationPoint.findViewById(R.id.imageViewCamera);
			if (imageViewCamera != null)
			{
				if (isImageCaptured && camera_decodedBitmap != null)
					imageViewCamera.setImageBitmap(camera_decodedBitmap);
			}
	    	
	    	et_locationName = (EditText) dialogLocationPoint.findViewById(R.id.EditTextLocName);
			et_locationDescription = (EditText) dialogLocationPoint.findViewById(R.id.EditTextLocDescription);
	    	
			// The location dialog is dismissed before the category dialog opens; both buttons of
			// the category dialog open the location dialog again.
			buttonAddCategory.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
					dialogLocationPoint.dismiss();
					showDialog(DIALOG_ADD_CATEGORY);
				}
			});
	    	
	    	// Nothing happens when no spinner entry is selected or no pending point exists.
	    	// Otherwise the typed text, the chosen category id, the service's current total
	    	// distance and any captured photo are copied into the point, which is saved as a
	    	// one-element list. Only a successful save adds the marker to the service and closes
	    	// the dialog; a failed save or an exception shows a toast and leaves the dialog open.
	    	buttonAccept.setOnClickListener(new OnClickListener()
	    	{
	    		public void onClick(View arg0)
	    		{
	    			try
	    			{
		    			int categoryIndex = spinnerLocationCategories.getSelectedItemPosition();
	    				
	    				if (categoryIndex >= 0 && newLocationPointData != null)
		    			{
	    					newLocationPointData.locationName = et_locationName.getText().toString();
	    					newLocationPointData.locationDescription = et_locationDescription.getText().toString();
	    					newLocationPointData.classID = locationCategories.get(categoryIndex).categoryID;
	    					
	    					newLocationPointData.dist_from_start = mRouteDrawerService.totalDistance;
	    					
	    					if (isImageCaptured)
	    					{
	    						newLocationPointData.imagePath = capturedImagePath;
	    						newLocationPointData.tmpImage = camera_decodedBitmap;
	    						
	    						//update EXIF data
	    						if (capturedImagePath != null && capturedImagePath.trim().length() > 0)
	    						{
	    							// EXIF data is written only when a non-blank image path
	    							// exists.
	    							Utility.writeLocationEXIFData(newLocationPointData, capturedImagePath);
	    						}
	    					}
	    					
	    					ArrayList<LocationPointData> locationPoints = new ArrayList<LocationPointData>();
	    					locationPoints.add(newLocationPointData);
	    					
	    					boolean saved = DataBaseInterface.saveLocations(dataBase, locationPoints, 0);
	    					
	    					if (saved)
	    					{
								mRouteDrawerService.addMarker(newLocationPointData, newLocationOffsetData);
		    					Toast.makeText(getApplicationContext(), "Location saved", Toast.LENGTH_SHORT).show();
			    				dialogLocationPoint.dismiss(); 
	    					}
	    					else
	    						Toast.makeText(getApplicationContext(), "Location not saved", Toast.LENGTH_SHORT).show();
		    			}
	    			}
	    			catch(Exception e)
	    			{
	    				Toast.makeText(getApplicationContext(), "Location not saved", Toast.LENGTH_SHORT).show();
	    			}
	    		} 
	    	});
	    	
	    	if (buttonCaptureImage != null)
	    	{
	    		// The photo path is fixed before the camera starts, as IMG_ plus the current
	    		// date-time string with .jpg, inside a Pictures folder under the export/import
	    		// folder on external storage; that folder is created when missing. The camera
	    		// writes to this path through EXTRA_OUTPUT, and the result is handled in
	    		// onActivityResult.
	    		buttonCaptureImage.setOnClickListener(new OnClickListener()
				{
	    			public void onClick(View arg0)
					{
	    				// Any earlier capture stops counting as soon as a new photo is requested.
	    				isImageCaptured = false;
	    				
	    				try
	    				{
    						File sdCard = Environment.getExternalStorageDirectory();
    						String urlDir = sdCard + File.separator + ApplicationSettings.exportImportFolder + File.separator + "Pictures";
    						
    						File dir = new File(urlDir);
    			            
    						if (!dir.exists())
    			            {
    			                boolean isDirCreated = dir.mkdirs();
    			                Log.d("File created: ",""+isDirCreated);
    			            }
    			            
    			            String dateTimeStr = Utility.getCurrentDateTimeString();
    			            capturedImagePath = urlDir + File.separator + "IMG_" + dateTimeStr + ".jpg";
    			            
    			            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    			            
    						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturedImagePath))); 
    						
    						RecordRouteActivity.this.startActivityForResult(cameraIntent, TAKE_PICTURE_WITH_CAMERA_CODE);
    	    			} 	    				
	    				catch(Exception e)
	    				{
	    					// Any exception while preparing the folder, path or intent ends with
	    					// this toast and starts no camera.
	    					Toast.makeText(getApplicationContext(), "Camera not available", Toast.LENGTH_SHORT).show();
	    				}
					}
				});
	    	}	    	
	    	
	    	Button buttonClearLocName = (Button) dialogLocationPoint.findViewById(R.id.buttonClearLocName);
	    	
	    	if (buttonClearLocName != null)
	    	{
	    		buttonClearLocName.setOnClickListener(new OnClickListener()
				{
	    			public void onClick(View v)
					{
						if (et_locationName != null)
						{
							et_locationName.setText("");
							et_locationName.invalidate();
						}
					}
				});
	    	}
	    	
	    	Button buttonClearLocInfo = (Button) dialogLocationPoint.findViewById(R.id.buttonClearLocInfo);
	    	
	    	if (buttonClearLocInfo != null)
	    	{
	    		buttonClearLocInfo.setOnClickListener(new OnClickListener()
				{
	    			public void onClick(View v)
					{
						if (et_locationDescription != null)
						{
							et_locationDescription.setText("");
							et_locationDescription.invalidate();
						}
					}
				});
	    	}
	    	
	    	dialog = dialogLocationPoint;
		}
		else
			if (id == DIALOG_ADD_CATEGORY)
			{
				dialogCategory = new Dialog(this);
				dialogCategory.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogCategory.setContentView(R.layout.add_category);
				
				et_locationCategoryName = (EditText) dialogCategory.findViewById(R.id.EditTextCategoryName);
				et_locationCategoryDesc = (EditText) dialogCategory.findViewById(R.id.EditTextCategoryDescription);		
				Button buttonOK = (Button) dialogCategory.findViewById(R.id.ButtonOK);
				Button buttonCancel = (Button) dialogCategory.findViewById(R.id.ButtonCancel);
				
				// A name made only of spaces is rejected. Otherwise the category is stored, the
				// location dialog's spinner is rebuilt and its last entry selected, the keyboard
				// is hidden, and the user goes back to the location dialog.
				buttonOK.setOnClickListener(new OnClickListener()
		    	{
		    		public void onClick(View arg0)
		    		{ 
		    			if (et_locationCategoryName.getText().toString().trim().length() == 0)
		    			{
		    				Toast.makeText(getApplicationContext(), "You must enter category name!", Toast.LENGTH_SHORT).show();
		    			}
		    			else
		    			{
		    				DataBaseInterface.addLocationCategoryToDB(dataBase, et_locationCategoryName.getText().toString(), et_locationCategoryDesc.getText().toString());
		    				
		    				spinnerLocationCategories = (Spinner) dialogLocationPoint.findViewById(R.id.Spinner01);		    				
		    				initLocationCategories(spinnerLocationCategories);
		    				
		    				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    				// The keyboard is hidden with the field's window token before the
		    				// dialog closes; the cancel button below does the same.
		    				imm.hideSoftInputFromWindow(et_locationCategoryName.getWindowToken(), 0);
		    				
		    				spinnerLocationCategories.setSelection(spinnerLocationCategories.getCount() - 1);
		    				
		    				dialogCategory.dismiss();
		    				
		    				Toast.makeText(getApplicationContext(), "Category added", Toast.LENGTH_SHORT).show();
		    				
		    				showDialog(DIALOG_ADD_LOCATION_POINT);
		    			}			    			
		    		} 
		    	});
				
				buttonCancel.setOnClickListener(new OnClickListener()
		    	{
		    		public void onClick(View arg0)
		    		{
		    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    				imm.hideSoftInputFromWindow(et_locationCategoryName.getWindowToken(), 0);
		    			
		    			dialogCategory.dismiss();
		    			
		    			showDialog(DIALOG_ADD_LOCATION_POINT);
		    		} 
		    	});
				
				dialog = dialogCategory;			
			}
			else 
				if (id == DIALOG_RESET_ROUTE_QUESTION)
				{
					String question = "Reset track. Are you sure?";
					
					final CharSequence[] items = {
							"Yes", "No"};
					
					// Choosing "Yes" resets the drawing view, sets every statistic label back to
					// "--" and removes the lap columns after the footer's first four fixed
					// children.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(question);
					builder.setItems(items, new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int item) 
					    {
					        if (item == 0) //Yes
					        {					            
					      		routeDrawer.reset();								
								
								if (tv_Distance != null) tv_Distance.setText("--");
								if (tv_Time != null) tv_Time.setText("--");
								if (tv_Speed != null) tv_Speed.setText("--");
								if (tv_AverageSpeed != null) tv_AverageSpeed.setText("--");
								if (tv_MovingTime != null) tv_MovingTime.setText("--");
								if (tv_AverageMovingSpeed != null) tv_AverageMovingSpeed.setText("--");
								if (tv_MaxSpeed != null) tv_MaxSpeed.setText("--");
								if (tv_LapCount != null) tv_LapCount.setText("--");
								if (tv_FastestLap != null) tv_FastestLap.setText("--");
								if (tv_fastestLapTime != null) tv_fastestLapTime.setText("--");
								
								linLayLaps.removeViews(4, linLayLaps.getChildCount() - 4);
					        }
					    }
					});					
					dialog = builder.create();
				}
				else 
					if (id == DIALOG_EXIT_ROUTE_DRAWER_QUESTION)
					{
						String question = "Track is not saved!";
						
						final CharSequence[] items = {
								"Save track", "Put in background", "Quit (Exit)", "Resume"};
						
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(question);
						builder.setItems(items, new DialogInterface.OnClickListener() 
						{
						    // Position in the items array picks the action: 0 saves, 1 finishes
						    // and opens MainActivity while the started service keeps recording, 2
						    // asks for confirmation to quit, 3 only closes the dialog.
						    public void onClick(DialogInterface dialog, int item) 
						    {
						        if (item == 0) //Save track
						        {
						        	dialog.dismiss();
						      		saveRoute();
						        }
						        else 
						        	if (item == 1) //Put in background
							        {
						        		finish();
										Intent i = new Intent(RecordRouteActivity.this, MainActivity.class);
										startActivity(i);
							        }
							        else
							           	if (item == 2) //Quit (exit)
								        {
							           		dialog.dismiss();
							           		showDialog(DIALOG_QUIT_ROUTE_DRAWER_QUESTION);			        								
								        }
							        	else
							        		if (item == 3) //Resume
									        {
							        			dialog.dismiss(); //returns the user to the already visible track view
									        }
						    }
						});
						
						dialog = builder.create();				
					}
					else 
						if (id == DIALOG_QUIT_ROUTE_DRAWER_QUESTION)
						{
							String question = "Quit (Exit)";							
							
							final CharSequence[] items = {
									"Yes", "No"};
							
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(question);
							builder.setItems(items, new DialogInterface.OnClickListener() 
							{
							    public void onClick(DialogInterface dialog, int item) 
							    {
							        // Confirming the quit stops location updates and the service
							        // before this activity finishes and MainActivity is started.
							        if (item == 0) //Yes
							        {
							        	dialog.dismiss();
							        	
							        	stopRouteService();
							        	finish();
							        	
										Intent i = new Intent(RecordRouteActivity.this, MainActivity.class);
										startActivity(i);
							        }
							        else 
							        	if (item == 1) //No
								        {
					        				dialog.dismiss();
								        }
							    }
							});
							
							dialog = builder.create();
						}
						else
							if (id == DIALOG_ROUTE_SAVED_QUESTION)
							{
								String question = "Track successfully saved!";
								
								final CharSequence[] items = {
										"OK, exit", "Continue"};
									
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(question);
								builder.setItems(items, new DialogInterface.OnClickListener() 
								{
								    public void onClick(DialogInterface dialog, int item) 
								    {
								    	// "OK, exit" stops the service and returns to
								    	// MainActivity; "Continue" only closes the dialog.
								    	if (item == 0) //OK, exit
							        	{
						        			stopRouteService();
						        			finish();
						        			
						        			Intent i = new Intent(RecordRouteActivity.this, MainActivity.class);
											startActivity(i);
							        	}
								        else 						        	
								        	if (item == 1) //Continue
									        {
										        dialog.dismiss();
								        	}
								    }
								});					
								
								dialog = builder.create();
								
								// the back key must not close this dialog
								dialog.setOnKeyListener(new OnKeyListener()
								{							
									public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2)
									{
										// Returning true consumes the back key, so this dialog
										// closes only through one of its two items.
										if (keyCode == KeyEvent.KEYCODE_BACK)
										{
											return true;
										}
										return false;
									}
								});
							}
		
		return dialog;
	}
	
	private void saveRoute()
	{
		if (mRouteDrawerService != null)
    	{
			// The default name is "Track " plus the stored route count plus one; a negative count
			// is treated as 0, so it then becomes "Track 1".
			long routeCount = DataBaseInterface.getRoutesCount(dataBase);
			
			RouteData routeData = new RouteData();
			
			if (routeCount < 0)	routeCount = 0;
			
			routeCount = routeCount + 1;
			
			routeData.routeName = "Track " + routeCount;			
			routeData.routeLength = mRouteDrawerService.totalDistance;
			routeData.date_time_added = System.currentTimeMillis();
			
			// A startTime of -1 leaves both time fields of the record unset; otherwise they are
			// stored in seconds.
			if (mRouteDrawerService.startTime != -1)
			{
				routeData.time_elapsed = mRouteDrawerService.elapsedTime / 1000;			
				routeData.moving_time = mRouteDrawerService.movingTime / 1000;
			}
			
			
			float averageMovingSpeed, speed, maxSpeed = 0;
			float cumulativeSpeed = 0;
			int speedCounter = 0;
			
			int locPointCount = mRouteDrawerService.getNumberOfLocationPoints();
			// Only points with a speed above zero count toward the average and the maximum. For
			// example, speeds 0, 2 and 4 give a count of 2, an average of 3 and a maximum of 4;
			// with no moving points both stay 0.
			for (int i = 0; i < locPointCount; i++)
			{
				speed = (float) mRouteDrawerService.getLocationPoint(i).speed;
				
				if (speed > 0)
				{
					speedCounter++;
					cumulativeSpeed += speed;
					
					if (speed > maxSpeed)
					{
						maxSpeed = speed;
					}
				}
			}
			
			averageMovingSpeed = 0;
			if (speedCounter > 0)
				averageMovingSpeed = cumulativeSpeed / speedCounter;
			
			routeData.average_moving_speed = averageMovingSpeed;		
			routeData.max_speed = maxSpeed;
			
			// The record takes the service's own location and marker lists rather than copies of
			// them.
			routeData.routeLocations = mRouteDrawerService.locationPoints;  
			routeData.markerPoints = mRouteDrawerService.markerPoints;
			
			// The record travels as an intent extra, and SaveRouteActivity reports back through
			// SAVE_ROUTE_CODE; see onActivityResult.
			Intent intent = new Intent(this, SaveRouteActivity.class);       
            intent.putExtra("RouteDataToSave", routeData);
    		startActivityForResult(intent, SAVE_ROUTE_CODE);
    	}
	}
	
	/**
	 * When the database returns null the list stays cleared, the spinner keeps its old adapter and
	 * false is returned; otherwise the spinner shows the category names in the list's own order
	 * and true is returned.
	 */
	public boolean initLocationCategories(Spinner spinnerLocationCategories)
    {
		locationCategories.clear();
    	
		ArrayList<LocationCategory> _locationCategories = DataBaseInterface.getLocationCategories(dataBase);
		if (_locationCategories != null)
		{
			locationCategories = _locationCategories;
			
		    int count = locationCategories.size();		    
		    
		    CharSequence[] items = new CharSequence[count];
		    for (int i = 0; i < items.length; i++)
		    	items[i] = locationCategories.get(i).categoryName;
		    
		    locationCategoriesAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items);	    
		    spinnerLocationCategories.setAdapter(locationCategoriesAdapter);
		    
		    return true;
		}
		
		return false;
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		startSensorEventListener();
		// Paired with onStop: each start creates a new Timer, and onStop cancels it.
		startTimer();
	}
	
	private void startTimer()
	{
		timer = new Timer();
		// The task runs on the timer's own thread, so it only sends message 0 and leaves all view
		// changes to the handler; no message is sent while the service is not bound.
		timer.scheduleAtFixedRate(new TimerTask()
		{			 		    
			@Override
			public void run()
			{
				if (mRouteDrawerService != null)
				{
					handler.sendEmptyMessage(0);
				}
			}
		}, 0, UPDATE_INTERVAL); //run every .3 seconds	
	}
	
	private void stopTimer()
	{
		if (timer != null)
			timer.cancel();
	}
	
	/**
	 * Refreshes every statistic label from the service; an exception from any step ends this
	 * refresh, and the next tick tries again.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (msg.what == 0)
				{
					Location location = mRouteDrawerService.getLastChangedLocation();
					
					if (tv_Distance != null)
					{
						// Below 1000 m the whole meters are shown, for example 850.7 becomes "850
						// m"; from 1000 m the value is divided by 1000, so 1234 m is passed on as
						// 1.234 and shown in km.
						if (mRouteDrawerService.totalDistance < 1000)		//meters
						{
							tv_Distance.setText((int) mRouteDrawerService.totalDistance + " m");
						}							
						else												//kilometers
						{
							tv_Distance.setText( Utility.roundTwoDecimals(mRouteDrawerService.totalDistance / 1000) + " km");
						}
					}	
					if (tv_Time != null)
					{
						// A startTime of -1 leaves the elapsed time label unchanged; otherwise the
						// milliseconds are turned into seconds, for example 125000 becomes 125.
						if (mRouteDrawerService.startTime != -1)
						{
							int _elapsedTime = (int) mRouteDrawerService.elapsedTime / 1000;							
							tv_Time.setText(Utility.getTimeStringFromIntValue(_elapsedTime));
						}			
					}
					if (tv_Speed != null)
					{
						if (location != null)
						{
							// The current speed label is updated only while the GPS status is
							// AVAILABLE; otherwise the last shown value stays.
							if (mRouteDrawerService.lastGpsStatus == LocationProvider.AVAILABLE)
							{
								// Location speed is given in m/s, and 3.6 converts it to km/h; for
								// example 5 m/s becomes 18 km/h.
								tv_Speed.setText(Utility.roundTwoDecimals(location.getSpeed() * 3.6) + " km/h");
							}
						}
					}
					
					if (tv_AverageSpeed != null)
					{
						// The average is total distance divided by elapsed seconds, times 3.6: for
						// example 3000 m over 600 s is 5 m/s, shown as 18 km/h. Requiring
						// elapsedTime above zero keeps a zero divisor out.
						if (mRouteDrawerService.elapsedTime > 0)
						{
							float _elapsedTime = mRouteDrawerService.elapsedTime / 1000;
							tv_AverageSpeed.setText ((Utility.roundTwoDecimals(mRouteDrawerService.totalDistance / _elapsedTime * 3.6)) + " km/h");
						}
					}
					
					if (tv_MovingTime != null)
					{
						if (mRouteDrawerService.movingTime >= 0)
						{
							int _movingTime = (int) mRouteDrawerService.movingTime / 1000;					
							tv_MovingTime.setText(Utility.getTimeStringFromIntValue(_movingTime));
						}
					}
					
					if (tv_AverageMovingSpeed != null)
					{
						// Same calculation as the overall average, but over moving time only, so
						// stops do not lower it.
						if (mRouteDrawerService.movingTime > 0)
						{
							float av_mov_speed = 0;
							float _movingTime = mRouteDrawerService.movingTime / 1000;					
							
							av_mov_speed = mRouteDrawerService.totalDistance / _movingTime;
							
							tv_AverageMovingSpeed.setText((Utility.roundTwoDecimals(av_mov_speed * 3.6)) + " km/h");
						}
					
					}
					
					if (tv_MaxSpeed != null)
					{
						// The maximum speed is shown only once some moving time exists, converted
						// from m/s to km/h.
						if (mRouteDrawerService.movingTime > 0)
						{
							tv_MaxSpeed.setText((Utility.roundTwoDecimals(mRouteDrawerService.maxSpeed * 3.6)) + " km/h");
						}
					
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();
		// The sensor and the timer only run while the activity is visible; onStart starts both
		// again.
		stopSensorEventListener();
		stopTimer();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The listener is cleared before unbinding so the still-running service cannot call
		// lapFinished on a destroyed activity.
		if (mRouteDrawerService != null) mRouteDrawerService.setTrackEventListener(null);
		doUnbindRouteService();
		
		// The database opened in onCreate is closed last.
		dataBase.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		setOptionMenu(menu);
		return true;
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
		// The menu is rebuilt before every showing, so the enabled and visible states below follow
		// the current point count.
		setOptionMenu(menu);
		return true;
	}
	
	private void setOptionMenu(Menu menu)
	{
		menu.clear();
        
		MenuItem menuItem_SaveRoute = menu.add(0, DrawRoute_SaveRoute, 0, "Save track");
		menuItem_SaveRoute.setIcon(R.drawable.ic_menu_save);
		
		MenuItem menuItem_AddMarker = menu.add(0, DrawRoute_AddMarker, 0, "Add marker");
		menuItem_AddMarker.setIcon(R.drawable.red_flag);
		
		MenuItem menuItem_ResetRoute = menu.add(0, DrawRoute_Reset, 0, "Reset");		
		menuItem_ResetRoute.setIcon(R.drawable.view_refresh);
		
		MenuItem menuItem_GPSSettings = menu.add(0, DrawRoute_GPSsettings, 0, "GPS settings");
		menuItem_GPSSettings.setIcon(R.drawable.network_satellite);
		
		MenuItem menuItem_Settings = menu.add(0, DrawRoute_Settings, 0, "Track settings");
		menuItem_Settings.setIcon(R.drawable.draw_path);
		
		// Saving needs at least two location points, while adding a marker and showing reset need
		// at least one.
		if (mRouteDrawerService != null && mRouteDrawerService.getNumberOfLocationPoints() > 1)
			menuItem_SaveRoute.setEnabled(true);
		else
			menuItem_SaveRoute.setEnabled(false);
		
		if (mRouteDrawerService != null && mRouteDrawerService.getNumberOfLocationPoints() > 0)
			menuItem_AddMarker.setEnabled(true);
		else
			menuItem_AddMarker.setEnabled(false);
		
		if (mRouteDrawerService != null && mRouteDrawerService.getNumberOfLocationPoints() > 0)
			menuItem_ResetRoute.setVisible(true);
		else
			menuItem_ResetRoute.setVisible(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean entryHandled = true;
		Intent intent;
		
		switch(item.getItemId())
		{
			case DrawRoute_SaveRoute:
			{
				saveRoute();
				break;
			}
			case DrawRoute_AddMarker:
			{
				if (mRouteDrawerService != null)
			    {
					// The marker takes the position, height and time of the newest location point
					// and the newest drawing offset. Its default name counts existing markers, so
					// with 3 markers it becomes "Marker 4"; with no offsets recorded yet a fresh
					// LogicPoint is used.
					int locsSize = mRouteDrawerService.getNumberOfLocationPoints();
					
					if (locsSize > 0)
					{
						LocationPointData lpdMarker = new LocationPointData(); 
						
						int num = mRouteDrawerService.getNumberOfMarkerPoints() + 1;
						
						lpdMarker.locationName = "Marker " + num;	
						
				    	LocationData locData = mRouteDrawerService.getLocationPoint(locsSize - 1);
						LogicPoint locOffset = new LogicPoint();
						
						int offsetsCount = mRouteDrawerService.getNumberOfPointOffsets();
						
						if (offsetsCount > 0)
						{
							LogicPoint lpLast = mRouteDrawerService.getPointOffset(offsetsCount - 1);
							locOffset.setX(lpLast.getX());
							locOffset.setY(lpLast.getY());
							locOffset.setZ(lpLast.getZ());
						}
						
						lpdMarker.longitude = locData.longitude;
						lpdMarker.latitude  = locData.latitude;
						lpdMarker.height	= locData.height;
				    	lpdMarker.time		= locData.time;
						
				    	show_AddLocationDialog(lpdMarker, locOffset);
					}
			    }
				
				break;
			}
			case DrawRoute_Reset:
			{
				showDialog(DIALOG_RESET_ROUTE_QUESTION);
				break;
			}
			case DrawRoute_GPSsettings:
			{
				intent = new Intent(this, GPSSettingsActivity.class);
				// SINGLE_TOP reuses the settings screen if it is already on top; its result comes
				// back through GPS_SETTINGS.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, GPS_SETTINGS);
				break;
			}
			case DrawRoute_Settings:
			{
				intent = new Intent(this, RouteSettingsActivity.class);	            
	            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// With at least one recorded point the user is asked what to do with the track; with
			// none the service is stopped and the app returns to MainActivity straight away.
			if (mRouteDrawerService != null && mRouteDrawerService.getNumberOfLocationPoints() > 0)
			{
				showDialog(DIALOG_EXIT_ROUTE_DRAWER_QUESTION);				
			}
			else
			{
				stopRouteService();
				finish();
				
				Intent i = new Intent(RecordRouteActivity.this, MainActivity.class);
				startActivity(i);
			}			
			
			handled = true;
		}
		else
		{
			// Keys other than back get the default handling.
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
		super.onConfigurationChanged(newConfig);
		
		// The drawing view's offsets are reset whenever the activity receives a configuration
		// change itself instead of being recreated.
		if (routeDrawer != null)
			routeDrawer.resetOffsets();
    }

	@Override
	public void lapFinished(Lap lap)
	{
		// Recomputes the summary from the service's whole lap list, not only from the lap passed
		// in, and then appends one column for that lap. The fastest lap is the first with the
		// smallest lapTime and is shown 1-based: for lap times 95000, 90000 and 92000 the index is
		// 1, shown as "2" with 90 seconds in brackets.
		if (tv_LapCount != null)
			tv_LapCount.setText("" + mRouteDrawerService.laps.size());
		
		int fastestLapIndex = 0;
		Lap fastestLap = mRouteDrawerService.laps.get(0);
		Lap _lap = null;
		
		for (int i = 1; i < mRouteDrawerService.laps.size(); i++)
		{
			_lap = mRouteDrawerService.laps.get(i);
			// A strict comparison keeps the earlier lap when two lap times are equal.
			if (_lap.lapTime < fastestLap.lapTime)
			{
				fastestLap = _lap;
				fastestLapIndex = i;
			}			
		}
		
		if (tv_FastestLap != null)
			tv_FastestLap.setText("" + (fastestLapIndex + 1));
		
		if (tv_fastestLapTime != null)
			tv_fastestLapTime.setText("(" + Utility.getTimeStringFromIntValue((int) (fastestLap.lapTime /  1000)) + ")");
		
		LinearLayout linearLayout = new LinearLayout(this);
	       
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        														LinearLayout.LayoutParams.WRAP_CONTENT, 
        														LinearLayout.LayoutParams.WRAP_CONTENT);
        
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins are given in dp and scaled by density, so at density 1.5 this left margin is 15
        // pixels.
        params.setMargins((int) (10 * density), 0, 0, 0);
        linearLayout.setLayoutParams(params);
        
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        
        TextView tv_LapTitle = new TextView(this);
        
        // The title reads "Lap n" or "Segment n" according to the settings, with n being lapIndex
        // plus one; when neither counter is set the title stays empty.
        if (ApplicationSettings.useLapCounter)
        {
        	tv_LapTitle.setText("Lap " + (lap.lapIndex + 1));
        }
        else
        {
        	if (ApplicationSettings.useSegmentCounter)
        	{
        		tv_LapTitle.setText("Segment " + (lap.lapIndex + 1));
        	}
        }
        
        tv_LapTitle.setTextColor(Color.argb(255, 255, 180, 180));
        tv_LapTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv_LapTitle.setTypeface(Typeface.DEFAULT_BOLD);
        
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
        														LinearLayout.LayoutParams.WRAP_CONTENT, 
        														LinearLayout.LayoutParams.WRAP_CONTENT);
        
        tv_LapTitle.setLayoutParams(params2);
        
        linearLayout.addView(tv_LapTitle);
        
        TextView tv_LapTime = new TextView(this);
        tv_LapTime.setText(Utility.getTimeStringFromIntValue((int) (lap.lapTime / 1000)));
        
        tv_LapTime.setTextColor(Color.argb(255, 255, 255, 255));
        tv_LapTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
        														LinearLayout.LayoutParams.WRAP_CONTENT, 
        														LinearLayout.LayoutParams.WRAP_CONTENT);
        
        params3.setMargins(0, (int) (3 * density),	0, 0);
        
        tv_LapTime.setLayoutParams(params3);
        
        linearLayout.addView(tv_LapTime);
        
        // Each lap adds two children to the footer, a column and a separator; clearing the footer
        // elsewhere removes every child after the first four.
        linLayLaps.addView(linearLayout);
        
        // vertical separator line after each lap
        View view = new View(this);
        view.setBackgroundColor(Color.argb(255, 255, 255, 255));
        
        // The separator is about 1 dp wide, rounded to whole pixels, and as tall as the footer.
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(Math.round(density * 1), LinearLayout.LayoutParams.FILL_PARENT);
        params4.setMargins((int) (10 * density), 0, 0, 0);
        view.setLayoutParams(params4);
        
        linLayLaps.addView(view);
	}

	@Override
	public void distancePassed(double distance, long time)
	{		
	}

	@Override
	public void timeElapsed(long time, double distance)
	{
		
	}

	/**
	 * Obtained in onCreate and used by dispatchKeyEvent to change the media volume.
	 */
	private AudioManager audio;
	
	@Override
	  public boolean dispatchKeyEvent(KeyEvent event) {
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();
	    switch (keyCode) {
	    // Volume up acts on key release and volume down on key press, so each press changes the
	    // music stream by one step. Both keys return true for every event so the default volume
	    // handling does not run as well; all other keys, including back, go through the default
	    // dispatch to onKeyDown.
	    case KeyEvent.KEYCODE_VOLUME_UP:
	      if (action == KeyEvent.ACTION_UP)
	        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
	            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	      return true;
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	      if (action == KeyEvent.ACTION_DOWN)
	        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
	            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	      return true;
	    default:
	      return super.dispatchKeyEvent(event);
	    }
	  }
}

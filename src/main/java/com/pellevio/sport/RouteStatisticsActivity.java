/*
 * Shows statistics for one recorded route that arrives as a RouteData parcelable in the start
 * intent, and splits the route into laps in the background. onCreate reads the route and hands it
 * to setScreen, which fills the layout's text views with length, times, speeds, start-to-end
 * distance and altitudes. When the last location has a positive circle counter, setScreen shows a
 * blocking progress dialog and starts a thread that runs lapSplitter. That runnable posts the lap
 * list to handler as message 0 and always ends with message 1. handler is bound to the thread that
 * created the activity; it builds one row per lap and dismisses the dialog on message 1.
 */
package com.pellevio.sport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class RouteStatisticsActivity extends Activity 
{

    /**
     * Any exception while reading the parcelable is swallowed, and without a route setScreen is
     * never called, so no layout is set.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    // Pixels per dp, kept for the handler, which uses it to turn its 7 dp and 5 dp margins and
	    // its 1 dp divider into pixels.
	    density = this.getResources().getDisplayMetrics().density;
      
        Intent startIntent = getIntent();
        if(startIntent != null)
        {
            Bundle bundle = startIntent.getExtras();
            RouteData routeData = null;	
            if (bundle != null)
	        {	    
	            try{
	                routeData = bundle.getParcelable("RouteData");
	            }catch(Exception ex){}
	        }
            if(routeData != null)
                this.setScreen(routeData);
        }
    } 

    private void setScreen(RouteData routeData)
    { 
    	// Must be assigned before the lap thread starts, because lapSplitter reads this field.
    	this.routeData = routeData;
    	//==============================   
        //  SHOW STATISTICS SCREEN FOR THE ROUTE
	    //==============================   
    	
    	setContentView(R.layout.route_statistics);
    	
		//---ROUTE NAME----------------
		TextView textViewRouteName = (TextView) findViewById(R.id.TextViewRN);
	
		// Names of 28 or more characters are cut to their first 27 plus two dots, so at most 29
		// characters are shown.
		if(routeData.routeName.length() < 28)
			textViewRouteName.setText(routeData.routeName);
		else
			textViewRouteName.setText(routeData.routeName.substring(0, 27)+"..");
			
		//---ROUTE RECODED DATE--------
		TextView textViewRecorded = (TextView) findViewById(R.id.TextViewRecorded);
		
		// A zero or negative timestamp counts as unknown.
		if(routeData.date_time_added > 0)
			textViewRecorded.setText(new Date(routeData.date_time_added).toGMTString());
		else
			textViewRecorded.setText("--");
			
		//---ROUTE LENGHT--------------
		TextView textViewRouteLen = (TextView) findViewById(R.id.textViewRouteLength);
		String lenStr;
		// Below 1000 the length is cut to whole meters; from 1000 on it is shown in km, e.g. 2345
		// becomes 2345/1000 = 2.345 before Utility.roundTwoDecimals.
		if(routeData.routeLength < 1000)
			lenStr = ""+(int)routeData.routeLength+ " m";
		else
		{
			double dist = Utility.roundTwoDecimals((double)routeData.routeLength/1000);
			lenStr = ""+dist+ " km";	
		}
		textViewRouteLen.setText(lenStr);
	
		//---ROUTE TOTAL TIME----------
		String t = Utility.getTimeStringFromIntValue((int)(routeData.time_elapsed));
		TextView textViewTotalTime = (TextView) findViewById(R.id.TextViewTotalTime);
		textViewTotalTime.setText(t);
	
		//---ROUTE AVERAGE SPEED-------
		TextView textViewAvSpeed = (TextView) findViewById(R.id.TextViewAverageSpeed);	
		// This guards the division; length over elapsed time gives meters per second, and the
		// factor 3.6 gives km/h, e.g. 5000 m in 1800 s is 2.78 m/s, or 10.0 km/h.
		if(routeData.time_elapsed > 0)
		{
			double avSpeed = Utility.roundTwoDecimals(routeData.routeLength/ (double)routeData.time_elapsed*3.6);
			textViewAvSpeed.setText( avSpeed + " km/h");
		}
		else
			textViewAvSpeed.setText("--");
		
		//---ROUTE MOVING TIME---------
		if(routeData.moving_time >= 0)
		{
			// Only reached for a non-negative moving time; otherwise the view keeps the text it
			// has from the layout.
			TextView textViewMovingTime = (TextView) findViewById(R.id.TextViewMovingTime);
			String movingTime = Utility.getTimeStringFromIntValue((int)(routeData.moving_time));
			textViewMovingTime.setText(movingTime );
		}
		
		//---ROUTE AVERAGE MOVING SPEED-
		if(routeData.average_moving_speed >= 0 && !Float.isInfinite(routeData.average_moving_speed))
		{
			// NaN fails the >= 0 test and infinity is excluded explicitly, so neither reaches the
			// view.
			TextView textViewAvMovingSpeed = (TextView) findViewById(R.id.TextViewAverageMovingSpeed);	
				double avMSpeed = Utility.roundTwoDecimals(routeData.average_moving_speed*3.6);
				textViewAvMovingSpeed.setText( avMSpeed + " km/h");
		}
		
		//---ROUTE MAX SPEED-----------
		TextView textViewMaxSpeed = (TextView) findViewById(R.id.TextViewMaxSpeed);
		
		// A negative max speed leaves the view untouched; a zero one falls back to the average
		// speed, so a zero maximum is not shown while length and time are known.
		if(routeData.max_speed >= 0)
		{ 
			if(routeData.max_speed > 0)
			{ 				
				double maxSpeed = Utility.roundTwoDecimals(routeData.max_speed*3.6);
				textViewMaxSpeed.setText( maxSpeed + " km/h");
			}
			else
			{
				if(routeData.time_elapsed > 0 && routeData.routeLength > 0)
				{
					double avSpeedMax = Utility.roundTwoDecimals( (double)routeData.routeLength/ routeData.time_elapsed*3.6);
					textViewMaxSpeed.setText( avSpeedMax + " km/h");					
				}
			
			}
		}		
	
		//---ROUTE START END DIST------
		LocationData ldStart = routeData.routeLocations.get(0);
		// Needs at least one location; with only one, start and end are the same point and the
		// distance is 0 m.
		LocationData ldEnd = routeData.routeLocations.get(routeData.routeLocations.size()-1);
		// Heights are passed here, unlike in lapSplitter, which measures with height 0.
		double distStartEnd = Utility.GetDistanceBetweenPoints(ldStart.latitude, ldStart.longitude, ldStart.height, ldEnd.latitude, ldEnd.longitude, ldEnd.height);
		String distStr;
		if(distStartEnd < 1000)
			distStr = ""+(int)distStartEnd + " m";
		else
		{
			double dist = Utility.roundTwoDecimals(distStartEnd/1000);
			distStr = ""+dist + " km";
		}
		TextView textViewStartEndDistance = (TextView) findViewById(R.id.TextViewAirDistance);
		textViewStartEndDistance.setText(distStr);
	
		//---ROUTE ALTITUDE-------------
		int lpSize = routeData.routeLocations.size();
		double altitudeSum = 0;
		// Minimum and maximum are seeded from the first point, so no sentinel values are needed.
		double maxAltitude = routeData.routeLocations.get(0).height;
		double minAltitude = routeData.routeLocations.get(0).height;
		
		for(int i=0;i<lpSize;i++)
		{
			LocationData ld = routeData.routeLocations.get(i);
			altitudeSum += ld.height;
			if(ld.height > maxAltitude)
				maxAltitude = ld.height;
			if(ld.height < minAltitude)
				minAltitude = ld.height;
		}
		
		double averageAltitude = 0;
		if(lpSize>0)
			averageAltitude = altitudeSum/lpSize;
	
		TextView textViewAverageAltitude = (TextView) findViewById(R.id.TextViewAverageAltitude);
		String strAverageAltitude;
		// Uses the same meter/km split as the route length; a negative altitude stays in meters,
		// and the cast cuts toward zero, e.g. -12.7 becomes -12 m.
		if(averageAltitude < 1000)
		  strAverageAltitude = ""+(int)averageAltitude + " m";
		else
		{
			double dist = Utility.roundTwoDecimals(averageAltitude/1000);
			strAverageAltitude = ""+dist + " km";
		}
		textViewAverageAltitude.setText(strAverageAltitude);
	
		TextView textViewMinAltitude = (TextView) findViewById(R.id.TextViewMinAltitude);
		String strMinAltitude;
		if(minAltitude < 1000)
		  strMinAltitude = ""+(int)minAltitude + " m";
		else
		{
			double dist = Utility.roundTwoDecimals(minAltitude/1000);
			strMinAltitude = ""+dist + " km";
		}
		textViewMinAltitude.setText(strMinAltitude);
	
		TextView textViewMaxAltitude = (TextView) findViewById(R.id.TextViewMaxAltitude);
		String strMaxAltitude;
		if(maxAltitude < 1000)
		  strMaxAltitude = ""+(int)maxAltitude + " m";
		else
		{
			double dist = Utility.roundTwoDecimals(maxAltitude/1000);
			strMaxAltitude = ""+dist + " km";
		}		
		textViewMaxAltitude.setText(strMaxAltitude );
	
		TextView textViewStartAltitude = (TextView) findViewById(R.id.TextViewStartAltitude);
		String strStartAltitude;
		double startAltitude =  routeData.routeLocations.get(0).height;
		if(startAltitude < 1000)
			strStartAltitude = ""+(int)startAltitude + " m";
		else
		{
			double dist = Utility.roundTwoDecimals(startAltitude/1000);
			strStartAltitude = ""+dist + " km";			
		}			
		textViewStartAltitude.setText(strStartAltitude);	
	
		TextView textViewEndAltitude = (TextView) findViewById(R.id.TextViewEndAltitude);
		String strEndAltitude;
		double endAltitude = routeData.routeLocations.get(routeData.routeLocations.size()-1).height;
		if(endAltitude < 1000)
			strEndAltitude = ""+(int)endAltitude + " m";
		else
		{
			double dist = Utility.roundTwoDecimals(endAltitude/1000);
			strEndAltitude = ""+dist + " km";			
		}
		textViewEndAltitude.setText(strEndAltitude);
	
	//=====================================
	// SHOW LAPS STATISTICS
	//=====================================
	
		if(routeData.routeLocations.size() > 0)
    	{
			// Laps are only computed when the last location's circle counter is positive.
			int circLap = routeData.routeLocations.get(routeData.routeLocations.size()-1).circle;
			if(circLap > 0)
			{
				// Indeterminate and not cancelable; only message 1 from the lap thread dismisses
				// it.
				progressDialog = ProgressDialog.show(this, "Initializing", "Please wait..", true, false);            
				// setScreen runs on the UI thread, so the lap split is moved off it, and its
				// results come back through handler.
				Thread thread = new Thread(lapSplitter);
    			thread.start();
	    	}
    	}    	    	     
		Button buttonCancel = (Button)findViewById(R.id.Button02);
		buttonCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
          		// Inside the listener, this refers to the listener, so getInstance supplies the
          		// activity.
          		getInstance().finish();
			}
		});          
    }
           
	public RouteStatisticsActivity getInstance()
	{
		return this;
	}
	private float density = 1;
	// Splits the route into laps wherever the circle counter of the locations changes
	Runnable lapSplitter = new Runnable(){
		// Closes a lap when a location's circle differs from the current lap's, and at the last
		// location. Times are in milliseconds, since the handler divides them by 1000.
		public void run(){
			try
			{
				// Start time of the lap being measured; it begins at the first location's time.
				long currentLocationTime = -1;
				int currentCircle = 0;
				ArrayList<Lap> laps = new ArrayList<Lap>();
				if(routeData.routeLocations.size() > 0)
					currentLocationTime = routeData.routeLocations.get(0).time;
					
				double lapDist = 0;
				int locationsCount = routeData.routeLocations.size();				
				
				for(int i=0;i<locationsCount;i++)
				{
					LocationData ld = routeData.routeLocations.get(i);
					LocationData ldPrevious = null;				
					if(i>0)
					{
						ldPrevious = routeData.routeLocations.get(i-1);
						// Heights are set to 0, so lap distances are horizontal only; the step
						// into the point that opens a new lap still counts toward the lap being
						// closed.
						lapDist = lapDist + Utility.GetDistanceBetweenPoints(ld.latitude, ld.longitude, 0, ldPrevious.latitude, ldPrevious.longitude, 0);
					}
					// E.g. circles 0,0,1,1 at times 0,10000,20000,30000: at i=2 the first lap gets
					// 10000-0, and at i=3 the end of the route closes the second lap with
					// 30000-20000, which gives two laps.
					if(ld.circle != currentCircle || i==locationsCount-1)
					{
						Lap lap = new Lap();
						// On a circle change the lap ends at the previous point; at the final
						// point with no change it ends at that point. If the first location
						// already has a nonzero circle, a lap of time 0 and distance 0 is
						// recorded.
						if(ldPrevious != null && ld.circle != currentCircle)
							lap.lapTime = ldPrevious.time - currentLocationTime;
						else
							lap.lapTime = ld.time - currentLocationTime;
						lap.lapDistance = lapDist;
						// The next lap starts at the time of the point that opened it, so the time
						// between that point and the one before it belongs to no lap.
						currentLocationTime = ld.time;
						lapDist = 0;
						laps.add(lap);
						currentCircle = ld.circle;
					}
				}
				// A single lap would be the whole route, so nothing is posted and the lap views
				// stay empty.
				if(laps.size() > 1)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = laps;	
					handler.sendMessage(msg);
				}
			}
			finally
			{
				// Sent even when the split throws, so the dialog is always dismissed; it is queued
				// after message 0, so the rows are added before the dialog closes.
				handler.sendEmptyMessage(1);
			}
			
		}
	};
	
	 private  Handler handler = new Handler()
     {
		 
         // Message 0 carries the lap list and builds the lap section, and message 1 closes the
         // progress dialog; any exception is swallowed.
         public void handleMessage(Message msg) 
         {
        	 try
    		 {
	             if(msg.what== 0)
	             {
	            	if(msg.obj == null)
	     				return;
							
	     			ArrayList<Lap> laps = (ArrayList<Lap>) msg.obj;		     			
	     			int fastestLapIndex = 0;
	     			Lap fastestLap = laps.get(0);
	     			
	     			for(int i=1;i<laps.size();i++)
	     			{
	     				Lap _lap = laps.get(i);
	     				// The strict comparison keeps the earliest of equally fast laps.
	     				if(_lap.lapTime < fastestLap.lapTime )
	     				{
	     					fastestLap = _lap;
	     					fastestLapIndex = i;
	     				}
	     			}		     			
	     			TextView tv_LapsCount = (TextView)getInstance().findViewById(R.id.textViewLapsCount);
	     			if(tv_LapsCount != null)
	     				tv_LapsCount.setText(""+laps.size()); 
	     			
	     			TextView tv_FastestLap = (TextView)getInstance().findViewById(R.id.textViewFastestLap);
	     			TextView tv_fastestLapTime = (TextView)getInstance().findViewById(R.id.textViewFastestLapTime);
	     			
	     			// Lap numbers are shown starting at 1.
	     			if(tv_FastestLap != null)
	     				tv_FastestLap.setText(""+(fastestLapIndex+1));
	     			
	     			// lapTime is in milliseconds and is turned into whole seconds for the time
	     			// string.
	     			if(tv_fastestLapTime != null)
	     				tv_fastestLapTime.setText("("+Utility.getTimeStringFromIntValue((int)(fastestLap.lapTime/1000))+")");
	     			
	     			LinearLayout linLayLaps = (LinearLayout)getInstance().findViewById(R.id.linearLayoutLaps);
	     			// Without this container, no rows and no divider are added.
	     			if(linLayLaps == null)
	     				return;
	     			
	     			for(int i=0;i<laps.size();i++)
	     			{
	     				Lap lap = laps.get(i);
	     				
			    		LinearLayout linearLayout = new LinearLayout(getInstance());

			    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 
			    		        LinearLayout.LayoutParams.WRAP_CONTENT, 
			    		        LinearLayout.LayoutParams.WRAP_CONTENT);
			    		
			    		// Left margin of 7 dp, e.g. 14 px at density 2.
			    		params.setMargins((int)(7*density), 0, 0, 0);
			    		
			    		linearLayout.setLayoutParams(params);
		    			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			    		
			    		TextView tv_LapTitle = new TextView(getInstance());	    		
			    		tv_LapTitle.setText("Lap / Segment "+(i+1)+": ");
			    		tv_LapTitle.setTextColor(Color.argb(255, 200, 200, 200));
			    		tv_LapTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			    		tv_LapTitle.setTypeface(Typeface.DEFAULT_BOLD);
			    		linearLayout.addView(tv_LapTitle);
			    		
			    		TextView tv_LapTime = new TextView(getInstance());	    		
			    		tv_LapTime.setText(Utility.getTimeStringFromIntValue((int)(lap.lapTime/1000)));
			    		tv_LapTime.setTextColor(Color.argb(255, 255, 255, 90));
			    		tv_LapTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			    		
			    		params = new LinearLayout.LayoutParams( 
				        LinearLayout.LayoutParams.WRAP_CONTENT, 
				        LinearLayout.LayoutParams.WRAP_CONTENT);
			    		
			    		params.setMargins((int)(7*density), 0, 0, 0);
			    		
			    		tv_LapTime.setLayoutParams(params);
			    		linearLayout.addView(tv_LapTime);
			    		
			    		TextView tv_LapDist = new TextView(getInstance());	    		
			    		// Uses the same meter/km split as the route length.
			    		if(lap.lapDistance<1000)
			    			tv_LapDist.setText("("+(int)lap.lapDistance+" m)");
			    		else
			    			tv_LapDist.setText("("+Utility.roundTwoDecimals(lap.lapDistance/1000) +" km)");
			    		tv_LapDist.setTextColor(Color.argb(255,150, 255, 150));
			    		tv_LapDist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			    		
			    		params = new LinearLayout.LayoutParams( 
				                LinearLayout.LayoutParams.WRAP_CONTENT, 
				                LinearLayout.LayoutParams.WRAP_CONTENT);	    		
			    		params.setMargins((int)(7*density), 0, 0, 0);
			    		
			    		tv_LapDist.setLayoutParams(params);
			    		
			    		linearLayout.addView(tv_LapDist);
			    		
			    		linLayLaps.addView(linearLayout);	    		
	     			}
	     			// A white divider, 1 dp high and rounded to whole pixels, closes the lap list.
	     			View view= new View(getInstance());
	     			view.setBackgroundColor(Color.argb(255, 255, 255, 255));
	     			
	     			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams( 
	     			        LinearLayout.LayoutParams.FILL_PARENT,  
	     			        Math.round(density));
	     			params2.setMargins(0, (int)(5*density), 0, 0);
	     			view.setLayoutParams(params2);	     			
	     			linLayLaps.addView(view);
	    	 }
    		 else if(msg.what== 1)
	     	 { 
    			 if(progressDialog != null)
     				progressDialog.dismiss();
	     	 }
    	 }
    	 catch(Exception ex)
		 { 
    		 
    	 }

         }
     };     
	 
    private ProgressDialog progressDialog;    
	/**
	 * Set by setScreen on the UI thread and read by lapSplitter on the worker thread.
	 */
	private RouteData routeData;
 }

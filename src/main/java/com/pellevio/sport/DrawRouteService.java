/*
 * Runs GPS route recording as an Android bound service that keeps working in the background.
 * onCreate brings the service to the foreground through reflection, holds a partial wake lock,
 * prepares speech and a battery watcher, and starts a 300 ms timer that adds up elapsed and moving
 * time and drops the GPS status when fixes stop arriving. After a client calls
 * startLocationService, each fix goes through onLocationChanged into addPoint. addPoint, under
 * locker, stores the point, its offset from the first point, total distance, laps or segments and
 * spoken announcements. Clients bind through ServiceBinder and read the data with the synchronized
 * getters. onDestroy stops updates and the timer and saves a route not yet saved.
 */
package com.pellevio.sport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.GeomagneticField;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DrawRouteService  extends Service implements LocationListener, android.location.GpsStatus.Listener, TextToSpeech.OnInitListener{   
    
    public ArrayList<LocationData> locationPoints = new ArrayList<LocationData>();
    /**
     * Only points after the first get an offset, so while points exist this list holds one entry
     * fewer than locationPoints, and offset i belongs to point i+1.
     */
    public ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>(); 
    public ArrayList<LocationPointData> markerPoints = new ArrayList<LocationPointData>();
    public ArrayList<LogicPoint> markerOffsets = new ArrayList<LogicPoint>();
    /**
     * Sum of the straight-line distances between consecutive accepted points; the speech code
     * announces it as meters.
     */
    public float totalDistance = 0.0f;
    /**
     * -1 means there are no points; addPoint sets it to 0 because the newest fix becomes the last
     * point, and removeLastLocationPoint recomputes it.
     */
    public volatile float distanceToLastPoint = -1.0f;
    
    public volatile boolean isDeclinationCalculated = false;
	public volatile float declination = 0.0f; // in degrees
	/**
	 * SystemClock.elapsedRealtime of the latest fix, or -1 before any fix; the timer compares it
	 * against a timeout.
	 */
	private volatile long lastGPSLocationTime = -1;
	/**
	 * Holds a LocationProvider status constant, or -1 when there is no current fix or the fix has
	 * timed out.
	 */
	public volatile int lastGpsStatus = -1;

	public volatile boolean wasGPSactive = false;
	/**
	 * Timer period in milliseconds; every tick adds roughly this much to the time counters.
	 */
	private static final long UPDATE_INTERVAL = 300L;
	
	/**
	 * When true, fixes still update location, but addPoint is not called and the timer adds no
	 * elapsed or moving time.
	 */
	public volatile boolean pauseLocationProcessing = false;	
	
	/**
	 * Wall-clock milliseconds, -1 until the timer first sees AVAILABLE; saveCurrentRoute writes
	 * times only once this is set.
	 */
	public volatile long startTime = -1L;
	/**
	 * Both counters are milliseconds, added up tick by tick by the timer task; saving divides them
	 * by 1000 to get seconds.
	 */
	public volatile long elapsedTime = 0L;
	public volatile long movingTime = 0L;
	public volatile float maxSpeed = 0f;
	
	public volatile int totalSatCount = 0;
	public volatile int usedSatCount = 0;
	
	public long markersCategoryID = -1L;
	/**
	 * shouldSaveRoute becomes true when the worker starts, and isRouteSaved becomes true after a
	 * successful database write, so a route saved on low battery is not saved again in onDestroy.
	 */
	public volatile boolean shouldSaveRoute = false;
	public volatile boolean isRouteSaved = false;
    
    /**
     * First accuracy filter in onLocationChanged; addPoint then applies
     * ApplicationSettings.accuracy as well, so the stricter of the two limits decides.
     */
    private static int ACCURACY_LIMIT = 100;
       
    private LocationManager locationManager;
    
    /**
     * locker guards the point, offset, marker and lap state changed in addPoint; statusLocker
     * keeps lastGPSLocationTime and lastGpsStatus consistent between the location callback and the
     * timer thread.
     */
    private Object locker = new Object();
    private Object statusLocker = new Object();    
    
    /**
     * currentLap is written into each new point's circle field; lastTimeLap is the elapsedTime at
     * which the previous lap or segment closed; currentLapSegmentDistance is the distance covered
     * since then.
     */
    public int currentLap = 0;
    public long lastTimeLap = 0L;
    public double currentLapSegmentDistance = 0.0;
    public ArrayList<Lap> laps = new ArrayList<Lap>();
       
    private TrackEventListener trackEventListener = null;
    
    /**
     * Baselines for the two announcement triggers: elapsedTime at the last announcement and the
     * distance covered since then.
     */
    private long timeNotificator_Time = 0;
    private double timeNotificator_Distance = 0;
    
    private long distanceNotificator_Time = 0;
    private double distanceNotificator_Distance = 0;
    
    /**
     * Ring-detection buffer: the first point plus up to six later fixes that pass the accuracy
     * check, added before the minimum-distance check, so fixes too close to the previous point can
     * also enter it.
     */
    private ArrayList<LocationData> firstSevenLocations = new ArrayList<LocationData>();
    
    /**
     * Limits the low-battery save to once per service instance, because battery broadcasts repeat.
     */
    private boolean wasCurrentRouteForciblySaved = false;
          
	/**
	 * Static so that other components can check it without binding; onDestroy clears it in a
	 * finally block.
	 */
	public static boolean isServiceRunning = false;	
	
	/**
	 * May come from the listener or from the timer's periodic last-known refresh; null until
	 * either has supplied one.
	 */
	public Location getLastChangedLocation(){
        return location;
    }
    
    /**
     * Asks the GPS provider only; returns null when the location manager was not obtained.
     */
    public Location getLastKnownLocation(){
        if(locationManager != null)
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        else
            return null;
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
	public IBinder onBind(Intent intent) {
		// Every client receives the same ServiceBinder instance.
		return mBinder;
	}
    
    public void setTrackEventListener(TrackEventListener trackEventListener){
    	this.trackEventListener = trackEventListener;
    }

	@Override
	public void onCreate() {
		
		// The foreground method lookups must come before startForegroundCompat, and mNM must be
		// set before it, because showNotification posts through it. Location updates are not
		// requested here; a client must call startLocationService.
		super.onCreate();			
        	    
	    locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);	    
 
	    mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    
	    try {
            // getMethod sees public methods inherited from Service; when the platform lacks the
            // method, the old-API path is disabled.
            mSetForeground_Old = getClass().getMethod("setForeground",
                    mSetForegroundOld_Signature);
        } catch (NoSuchMethodException e) {
            mSetForeground_Old = null;
        }
	    
	    try {
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            
            // If either new method is missing, both are cleared, so starting and stopping always
            // use the same API family.
            mStartForeground = mStopForeground = null;
        }
	    
		startServiceWorker();
		
        startForegroundCompat();
        
        isServiceRunning = true; 
        
        try{
	        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    	// A partial wake lock keeps the CPU running so the timer keeps counting with the
	    	// screen off; onDestroy releases it.
	    	wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
	    	if (wakeLock != null) {
				if (!wakeLock.isHeld()){		
					wakeLock.acquire();
				}
			}
        }
        catch(Exception e){
        	
        	// suppress exception
        }	
        
        try{
        	// Initialization is asynchronous and onInit sets the language later; if construction
        	// throws, mTts stays null and every speech path checks for that.
        	mTts = new TextToSpeech(this, this);
        }
	    catch(Exception e){
	    	// suppress exception
	    }
	    
	    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also runs right after
	    // registration with the current level.
	    registerReceiver(this.mBatInfoReceiver, 
	            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	/**
	 * Prefers startForeground(id, notification); otherwise calls setForeground(true) and posts the
	 * notification itself. The id R.string.service_route is shared with showNotification and with
	 * the cancel call in stopForegroundCompat.
	 */
	private void startForegroundCompat() {        
        // use the new APIs
        Notification notification = showNotification();
        if (mStartForeground != null) {
            // The argument array is a reused field; the notification id must match the one used
            // when cancelling.
            mStartForegroundArgs[0] = R.string.service_route;
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("GPS venture", "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("GPS venture", "Unable to invoke startForeground", e);
            }
            // Returning here skips the old-API path and the extra notify call.
            return;
        }

        // Fall back on the old API.
        if (mSetForeground_Old != null) {
	        mSetForegroundOldArgs[0] = Boolean.TRUE;
	        try {
	        	mSetForeground_Old.invoke(this, mSetForegroundOldArgs);
	        	Log.d("Foregrouind ON", "OK");
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("GPS venture", "Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("GPS venture", "Unable to invoke startForeground", e);
	        }
	    }
        mNM.notify(R.string.service_route, notification);
    }

    private void stopForegroundCompat() {
        
        
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // Passing true to stopForeground also removes the notification, so no separate cancel
            // is needed on this path.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("GPS venture", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("GPS venture", "Unable to invoke stopForeground", e);
            }
            return;
        }
        
        // The old API does not remove the notification, so it is cancelled explicitly with the
        // same id.
        mNM.cancel(R.string.service_route);

        // Fall back on the old API.
        if (mSetForeground_Old != null) {
	        mSetForegroundOldArgs[0] = Boolean.FALSE;
	        try {
	            mSetForeground_Old.invoke(this, mSetForegroundOldArgs);
	            Log.d("Foregrouind OFF", "OK");
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("GPS venture", "Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("GPS venture", "Unable to invoke startForeground", e);
	        }
        }
    }

    /**
     * getMethod needs these parameter types to match the platform signatures exactly, primitive
     * types included.
     */
    private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};
	private static final Class[] mSetForegroundOld_Signature = new Class[] {
        boolean.class};
	private NotificationManager mNM;
	private Method mSetForeground_Old;
    private Method mStartForeground;
    private Method mStopForeground;
    
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
	private Object[] mSetForegroundOldArgs = new Object[1];

	@Override
	public void onDestroy() {
		
		try{
			// super.onDestroy runs first, and the finally block clears isServiceRunning even if a
			// later step throws.
			super.onDestroy();
		
		    // Location updates stop before the save so that no new point changes the lists while
		    // they are written; the timer is cancelled next so the time totals are final.
		    stopLocationService();
		
		    shutdownService();
		    
		    stopForegroundCompat();		    
		    
		    if(shouldSaveRoute && !isRouteSaved)
		    	saveCurrentRoute();		    
		    
		    Log.d("MessageService", "Route service destroyed");
		    
		    try{
		    	if( wakeLock != null && wakeLock.isHeld() )
		    		wakeLock.release();
		    }
		    catch(Exception e){
		    	// suppress exception
		    }
		    
		    // Pairs with the registration in onCreate.
		    unregisterReceiver(mBatInfoReceiver);
		    
		    if(mTts != null)
		    	mTts.shutdown();
		}
		finally
		{
		    isServiceRunning = false;
		}
	}
	
	/**
	 * Writes the route in memory to the database under a fixed placeholder name. With no points it
	 * returns at once and leaves isRouteSaved false.
	 */
	private void saveCurrentRoute(){
		
		if(locationPoints.size() == 0) 
			return;       			    
                   
    	RouteData routeData = null;
    	SQLiteDatabase db = null;
    
    	try
    	{            		
            	
    		routeData = new RouteData();            	
    		routeData.routeName = "Unfinished route";
    		routeData.routeDescription = "Forcibly closed";
    		routeData.date_time_added = System.currentTimeMillis();
    		routeData.routeLength = this.totalDistance;

    		if(this.startTime != -1){
    			// Times are kept in milliseconds and stored in seconds; for example, 125400 ms
    			// becomes 125.
    			routeData.time_elapsed = this.elapsedTime / 1000;
    			routeData.moving_time = this.movingTime / 1000;
    		}

    		float max_speed = 0f;
    		float average_moving_speed = 0f;
    		float totalSpeed = 0f;
    		int numSpeedPoints = 0;
    		int locPointCount = this.getNumberOfLocationPoints();
    		// Only points with positive speed count. For speeds 0, 2 and 4 this gives
    		// numSpeedPoints 2, an average of 3 and a maximum of 4.
    		for(int i = 0; i < locPointCount; i++){
    			LocationData locPoint = this.getLocationPoint(i);

    			float curSpeed = (float) locPoint.speed;

    			if(curSpeed > 0)
    			{
    				numSpeedPoints++;
    				totalSpeed += curSpeed;
    				if(curSpeed > max_speed)
    					max_speed = curSpeed;
    			}
    		}

    		if(numSpeedPoints > 0)
    			average_moving_speed = totalSpeed / numSpeedPoints;
    		
    		routeData.average_moving_speed = average_moving_speed;

    		routeData.max_speed = max_speed;
            	            			
    		routeData.routeLocations = this.locationPoints;
    		routeData.markerPoints = this.markerPoints;
    		
    		DataBaseInterface dbInterface = new DataBaseInterface(this);
    		// Any failure is swallowed and leaves isRouteSaved false, so a save that failed on low
    		// battery is tried again in onDestroy; the finally block closes the database in every
    		// case.
    		db = dbInterface.getWritableDatabase();
            	                                    	
    		// A saved route is not saved again when the service is destroyed.
    		if(DataBaseInterface.saveRoute(db, routeData) != -1)
    			isRouteSaved = true;
    	}
    	catch(Exception exc){
    		// suppress the error
    	}
    	finally
    	{
    		if(db != null)
    			db.close();
    	}
	}
	
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
		  @Override
		  public void onReceive(Context arg0, Intent intent) {
		    // A missing level extra defaults to 0, which the check below treats as not low.
		    int level = intent.getIntExtra("level", 0);		       
		    Log.d("Battery level", "= " + level);
		    // Levels 1 to 4 trigger one forced save; for example, level 3 saves the route, and
		    // later broadcasts are ignored through wasCurrentRouteForciblySaved.
		    if(level > 0 && level < 5){
		    	if(!wasCurrentRouteForciblySaved){
		    		saveCurrentRoute();
		    		wasCurrentRouteForciblySaved = true;
		    	}
		    }
		  }
		};
	
	
	
	private Timer timer = new Timer();   
	
	/**
	 * Marks the session as one that must be saved, then runs the task below at once and every
	 * UPDATE_INTERVAL milliseconds on the Timer's own thread.
	 */
	private void startServiceWorker(){
		
		shouldSaveRoute = true;
		isRouteSaved = false;
		
		timer.scheduleAtFixedRate(new TimerTask() {
			
			// beginTime stays -1 until a point exists and the status is AVAILABLE; after that it
			// holds the previous tick's time, so each tick adds one interval. counter paces the
			// last-known refresh.
			long beginTime = -1l;
			int counter = 0;
			@Override
			public void run() {
				
				synchronized(statusLocker){
					if(lastGPSLocationTime > 0){
						// The timeout is three listener intervals, but at least 100000 ms. With
						// gpsListenerMinTime 5000 that is 15000, raised to 100000; with 60000 it
						// is 180000.
						long timeout = 3 * ApplicationSettings.gpsListenerMinTime;
						if(timeout < 100000)
							timeout = 100000;
						
						if( (SystemClock.elapsedRealtime() - lastGPSLocationTime) > timeout ){
							lastGpsStatus = -1;
							// Resetting the timestamp restarts the timeout window, so the status
							// is not cleared again on every tick.
							lastGPSLocationTime = SystemClock.elapsedRealtime();
						}
					}
				}				
				
				counter++;
				
				// About every 2.1 s (7 ticks), or on every tick while there is no location, the
				// GPS last-known fix replaces the stored location.
				if( counter >= 7 || location == null){
					try{
						location = getLastKnownLocation();					
					}
					catch(Exception exc){
						// suppress
					}
					counter = 0;
				}
				
				// try to get current location
				if(location != null){
					if(!isDeclinationCalculated){
						// Magnetic declination is computed once from the first location the timer
						// sees; GeomagneticField takes altitude in meters and time in epoch
						// milliseconds.
						GeomagneticField gf = new GeomagneticField((float)location.getLatitude(), 
															(float)location.getLongitude(), 
															(float)location.getAltitude(), 
															location.getTime());
						declination = gf.getDeclination();
						isDeclinationCalculated = true;						
					}
				}
				else{ // waiting for location
					lastGpsStatus = -1;
				}			
				
				// record start time
				if(startTime < 0){
					if(lastGpsStatus == LocationProvider.AVAILABLE){
						startTime = System.currentTimeMillis();					
					}
				}
				
				// Timing starts only after the first recorded point and with an AVAILABLE status.
				// Once started, beginTime advances on every tick whatever the status.
				if(beginTime < 0 && getNumberOfLocationPoints() > 0 && lastGpsStatus == LocationProvider.AVAILABLE)
					beginTime = System.currentTimeMillis();						
				
				// For ticks at 1000 and 1300 ms, 300 is added to elapsedTime unless paused, and
				// also to movingTime if a fix is available with positive speed. beginTime moves on
				// even while paused, so paused intervals are dropped rather than counted later.
				if(beginTime >= 0){
					long _beginTime = beginTime;
					long endTime = System.currentTimeMillis();
					beginTime = endTime;
					
					if(location != null && lastGpsStatus == LocationProvider.AVAILABLE && location.getSpeed() > 0 && !DrawRouteService.this.pauseLocationProcessing){
						movingTime += (endTime - _beginTime);
					}
					
					if(!DrawRouteService.this.pauseLocationProcessing){
						elapsedTime += (endTime - _beginTime);
					}
				}
				
			}
		}, 0L, UPDATE_INTERVAL);
	}
	
	private void shutdownService(){
		// A cancelled java.util.Timer cannot take new tasks, and startServiceWorker is called only
		// from onCreate.
		if(timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Show a notification while this service is running.
	 */
	public Notification showNotification() {
	    CharSequence text = "GPS route tracer service";
	    Notification notification = new Notification(R.drawable.satellite_ray, text, System.currentTimeMillis());

	    // Set the info for the views that show in the notification panel.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
	      new Intent(this, RecordRouteActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	    notification.setLatestEventInfo(this, "GPS route tracer", text, contentIntent);
	    // Posting with the same id that startForeground uses replaces this entry rather than
	    // adding a second one; the returned object is then handed to the foreground call.
	    mNM.notify(R.string.service_route, notification);
	    
	    return notification;
	}
	
	private PowerManager powerManager;
	private volatile Location location;
	private PowerManager.WakeLock wakeLock;	
	
	private final IBinder mBinder = new ServiceBinder();
	
    public class ServiceBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        DrawRouteService getService() {
            return DrawRouteService.this;
        }
    }   
	
	@Override
	public void onGpsStatusChanged(int event){
		// Recounts every satellite on each status event; the counters change only when a GpsStatus
		// is returned, and a swallowed exception leaves the previous values.
		try{
			int countTotal = 0;
			int countUsed = 0;
			if(locationManager != null){			
				GpsStatus gpsStatus = locationManager.getGpsStatus(null);
				if(gpsStatus != null){
					Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
					Iterator<GpsSatellite> sat = satellites.iterator();			
					
					while (sat.hasNext()) {
						GpsSatellite gpsSatellite = sat.next();
						if(gpsSatellite.usedInFix())
							countUsed++;
						
						countTotal++;
					}
					
					totalSatCount = countTotal;
					usedSatCount = countUsed;
				}			
			}
		}
		catch(Exception exc){
			
		}
	}
    
	/**
	 * The stored location is updated before any filtering, so inaccurate fixes still affect
	 * getLastChangedLocation and the timer's moving-time check.
	 */
	@Override
    public void onLocationChanged(Location loc) {        
                
        // update current location
        location = loc;
        
        // Both fields change together under statusLocker so the timer never pairs a new timestamp
        // with an old status.
        synchronized(statusLocker){
        	lastGPSLocationTime = SystemClock.elapsedRealtime();
        	lastGpsStatus = LocationProvider.AVAILABLE;
        }
                      
        // For a fix with accuracy 70, a limit of 100 and a setting of 50, this check passes and
        // addPoint then rejects the fix.
        if(loc.getAccuracy() <= ACCURACY_LIMIT){ 
            // if route recording is not currently paused
        	if(!pauseLocationProcessing)
        	{
        		addPoint(loc);
        	}
        }

        // Set for every fix, including ones rejected by the filters.
        wasGPSactive = true;
    }
    
    /**
     * Public, so callers can add a fix directly; that skips the pause and ACCURACY_LIMIT checks
     * but keeps the settings accuracy check. All changes happen under locker, and exceptions are
     * swallowed.
     */
    public void addPoint(Location loc)
    {
    	try{
    		synchronized (locker){
    			// if point is suppressed due to low GPS accuracy
        		if( loc.getAccuracy() > ApplicationSettings.accuracy ) return;
        			
        		// maxSpeed is updated before the minimum-distance check, so the speed of a fix too
        		// close to the last point still counts.
        		if(loc.getSpeed() > this.maxSpeed){
        			// record maximum recorded speed
        			this.maxSpeed = loc.getSpeed();
        		}
        			
        		LocationData cld = new LocationData();
        		cld.latitude = loc.getLatitude();
        		cld.longitude = loc.getLongitude();
        		cld.height = loc.getAltitude();
        		cld.speed = loc.getSpeed();
        		// The stored time is the device clock at processing, not loc.getTime().
        		cld.time = System.currentTimeMillis();
        		cld.accuracy = loc.getAccuracy();
        			
        		// assign current circle number
        		cld.circle = currentLap;     			
        			
        		int locCount = locationPoints.size();        				
        			
        		// if it is not first point
        		if(locCount > 0){
        			if(firstSevenLocations.size() < 7){
        				LocationData ld = new LocationData();
        				ld.latitude = loc.getLatitude();
        				ld.longitude = loc.getLongitude();
        				ld.height = loc.getAltitude();
        				ld.time = System.currentTimeMillis();
        				firstSevenLocations.add(ld);
        			}
        			// get last point
        			LocationData ld1 = locationPoints.get(locCount-1);        				

        			// and get first point (for round detection)
        			LocationData ld2 = locationPoints.get(0);

        			// Zero altitudes make every distance horizontal.
        			double dist = Utility.GetDistanceBetweenPoints(ld1.latitude, ld1.longitude, 0, cld.latitude, cld.longitude, 0);
            				
        			// new point is added only if it is no closer from the last point than the minimum allowed distance 
        			if(dist >= ApplicationSettings.drawRouteMinDistanceBetweenPoints)
        			{
        				// new logic point definition
        				LogicPoint lp = new LogicPoint(); 

        				double latNew = cld.latitude;
        				double lngNew = cld.longitude;
        				double latRef = ld2.latitude;
        				double lngRef = ld2.longitude;

        				// Each offset leg is measured along one axis: X along the current latitude
        				// between the two longitudes, Y along the current longitude between the
        				// two latitudes. X is negated when the point is east of the first point
        				// and Y when it is south. With legs of 100 and 50 for a point east and
        				// north, the offset is (-100, 50).
        				double horizThirdSide = Utility.GetDistanceBetweenPoints(latNew, lngNew, 0, latNew, lngRef, 0);
                		//calculate the sign of x from the CURRENT position minus the position of the FIRST point
                		if(lngNew > lngRef) 
                			horizThirdSide *= -1;

                		double vertThirdSide = Utility.GetDistanceBetweenPoints(latNew, lngNew, 0, latRef, lngNew, 0);
                		//calculate the sign of y from the CURRENT position minus the position of the FIRST point
                		if(latNew < latRef) vertThirdSide *= -1;
                				
                		lp.setX(horizThirdSide);
                		lp.setY(vertThirdSide);                				
                				
        				// add the new point to the location points collection
        				locationPoints.add(cld);
        				// record the current logic offset of the point                
        				pointOffsets.add(lp);
        				// update the total distance in the air line
        				totalDistance += dist;
        				
        				distanceToLastPoint = 0;  
        				        				
        				// if lap/segment calculation is needed
        		    	if(ApplicationSettings.useLapCounter){
        		    		currentLapSegmentDistance += dist;
        		    		       		        		    		
        		    		// Ring checks start only after more than 100 in the current lap and
        		    		// more than 15 points in the whole route, so the start area does not
        		    		// close a lap at once. A lap closes when the new point lies within
        		    		// CIRCLE_DETECTOR_DIST_LIMIT of any buffered start location.
        		    		if(currentLapSegmentDistance > 100.0 && locationPoints.size() > 15){
        		    			boolean newLapCalculated = false;
        		    			
        		    			// check if lap is complete and new lap should be detected
        		    			for(int i = 0; i < firstSevenLocations.size(); i++)
        		    			{
        		    				LocationData locToCheck = firstSevenLocations.get(i);
        		    				
        		    				double dist1 = Utility.GetDistanceBetweenPoints(locToCheck.latitude, locToCheck.longitude, 0, cld.latitude, cld.longitude, 0);
        		        				
        		        			if(dist1 < ApplicationSettings.CIRCLE_DETECTOR_DIST_LIMIT){
        		        				
        		        				processLapSegmentData();
        		        				
        		        				newLapCalculated = true;
        		        				break;
        		        			}
        		    			}
        		        		        		        		    		
        		        		if(!newLapCalculated){
        		        			// Fallback when no return to the start was seen: with
        		        			// lapDistance 400, the lap closes once the accumulated
        		        			// distance exceeds 440.
        		        			if(ApplicationSettings.includeLapLength && currentLapSegmentDistance > (1.1 * ApplicationSettings.lapDistance))
        		        				processLapSegmentData();
        		        		}
        		        		        		        		    		        		        		    		
        		    		}        		    		
        		    	}
        		    	else if(ApplicationSettings.useSegmentCounter) {
        		    		currentLapSegmentDistance += dist;
        		    		        		        		    		
        		    		// With segmentDistance 1000 and 1012 accumulated, a segment of 1012 is
        		    		// recorded and the next one starts from 0; the overshoot is not
        		    		// carried over.
        		    		if(currentLapSegmentDistance > ApplicationSettings.segmentDistance){
        		    			
        		    			processLapSegmentData();
        		        									        		        		    		
        		    		}
        		    	}
        					
        				
        				// calculate distance for time notification trigger
        				if(ApplicationSettings.notifyOnTime){
        					// Both triggers are checked only when a point is accepted, so
        					// announcements happen only while the route grows.
        					timeNotificator_Distance += dist;
        					processTimeNotificationData();
        				}
        				// calculate distance for distance-specified notification trigger
        				if(ApplicationSettings.notifyOnDistance){
        					distanceNotificator_Distance += dist;
        					processDistanceNotificationData();
        				}				
        			}
        		}
        		else{
        			// a new first point
        			locationPoints.add(cld);
        			
        			LocationData ld = new LocationData();
    				ld.latitude = loc.getLatitude();
    				ld.longitude = loc.getLongitude();
    				ld.height = loc.getAltitude();
    				ld.time = System.currentTimeMillis();
    				firstSevenLocations.clear();
    				firstSevenLocations.add(ld);
        		}
        				      
    		}
    	}
    	catch(Exception exc){
    		// suppress exception
    	}
    }
    
    /**
     * Closes the current lap or segment. Its time is measured on elapsedTime, so paused periods
     * are left out. currentLap is incremented before the announcement, so lap index 0 is spoken as
     * lap 1.
     */
    private void processLapSegmentData(){			    			
    	
    	Lap lap = new Lap();
    	lap.lapIndex = currentLap;
    	lap.lapTime = (elapsedTime - lastTimeLap);
    	lap.lapDistance = currentLapSegmentDistance;
    	
    	lastTimeLap = elapsedTime;
    	
    	laps.add(lap);
    	
    	// clear the length of the current lap calculated so far 
		currentLapSegmentDistance = 0;
		
    	// increase current lap or segment counter
		currentLap++;
		
		// if track event listener is registered
		if(trackEventListener != null) // invoke the event
			trackEventListener.lapFinished(lap);		
    	
    	// announce the finished lap or segment by voice
    	if(ApplicationSettings.useTextToSpeech && mTts != null){

			String report = "";

			if(ApplicationSettings.useLapCounter)
				report += "Lap " + currentLap + " finished.";
			else if(ApplicationSettings.useSegmentCounter)
				report += "Segment " + currentLap + " completed.";

			// QUEUE_FLUSH drops any speech still pending, and the time sentence below is queued
			// after this one.
			mTts.speak(report, TextToSpeech.QUEUE_FLUSH, null);

			String announcement = "Time: ";
			  			    				      
			      // For lapTime 125000 ms, minutes is 2 and seconds 5, giving "Time: 2 minutes, 5
			      // seconds".
			      long minutes = lap.lapTime / (1000 * 60);

			      if(minutes > 0)
			      {
			        if(minutes > 1)
			    	  announcement += minutes + " minutes, ";
			        else
			          announcement += minutes + " minute, ";
			      }
			      
			      long seconds = (lap.lapTime / 1000) % 60;
			      if(seconds > 1)
			        announcement += seconds + " seconds";
			      else
			        announcement += seconds + " second";
			     
			      mTts.speak(announcement, TextToSpeech.QUEUE_ADD, null);			      
			  		
		}		
    	
    }
    
    /**
     * Announces only after more than 50 distance units and at least timeNotification seconds since
     * the previous announcement; the listener receives the interval in seconds, but the speech
     * reads total elapsedTime and totalDistance.
     */
    private void processTimeNotificationData(){
    	
    	long timeDelta = (elapsedTime - this.timeNotificator_Time) / 1000;

		if(this.timeNotificator_Distance <= 50) return;

		if(timeDelta < ApplicationSettings.timeNotification) return;

		if(trackEventListener != null)
			trackEventListener.timeElapsed(timeDelta, this.timeNotificator_Distance);

		if(ApplicationSettings.useTextToSpeech && mTts != null){

			String announcement = "Time: ";
		      // For elapsedTime 3725000 ms: 1 hour, 62 % 60 = 2 minutes and 5 seconds, giving
		      // "Time: 1 hour, 2 minutes, 5 seconds".
		      long hours = elapsedTime/(60 * 60 * 1000);

		      if(hours > 0)
		      {
		        if(hours > 1)
		          announcement += hours + " hours, ";
		        else
		          announcement += hours + " hour, ";
		      }

		      long minutes = elapsedTime/(60 * 1000);      
		      if(hours > 0 || minutes > 0)
		      {
		        minutes = minutes % 60;
		        if(minutes > 1)
		          announcement += minutes + " minutes, ";
		        else
		          announcement += minutes + " minute, ";
		      }

		      long seconds = (elapsedTime / 1000) % 60;
		      if(seconds > 1)
		        announcement += seconds + " seconds";
		      else
		        announcement += seconds + " second";
		      mTts.speak(announcement, TextToSpeech.QUEUE_FLUSH, null);

		      announcement = "Distance: ";

		      // Below 1000 the distance is read as whole meters; otherwise as kilometers rounded
		      // by Utility.roundTwoDecimals.
		      if(totalDistance < 1000)
		        announcement += (int)totalDistance + " meters";
		      else
		        announcement += Utility.roundTwoDecimals((totalDistance / 1000)) + " kilometers";

		      mTts.speak(announcement, TextToSpeech.QUEUE_ADD, null);			      
		}

		// Resetting both baselines starts the next interval at this moment.
		this.timeNotificator_Time = elapsedTime;
		this.timeNotificator_Distance = 0;
    }
    
    private void processDistanceNotificationData(){
    	      
		// This interval stays in milliseconds, unlike the seconds passed by the time notifier.
		long timeDelta = (elapsedTime - this.distanceNotificator_Time);    		

		if(this.distanceNotificator_Distance < ApplicationSettings.distanceNotification) return;

		if(trackEventListener != null)
			trackEventListener.distancePassed(this.distanceNotificator_Distance, timeDelta);

		if(ApplicationSettings.useTextToSpeech && mTts != null){

			String announcement = "Time: ";
		      long hours = elapsedTime/(60 * 60 * 1000);

		      if(hours > 0)
		      {
		        if(hours > 1)
		          announcement += hours + " hours, ";
		        else
		          announcement += hours + " hour, ";
		      }

		      long minutes = elapsedTime/(60 * 1000);      
		      if(hours > 0 || minutes > 0)
		      {
		        minutes = minutes % 60;
		        if(minutes > 1)
		          announcement += minutes + " minutes, ";
		        else
		          announcement += minutes + " minute, ";
		      }

		      long seconds = (elapsedTime / 1000) % 60;
		      if(seconds > 1)
		        announcement += seconds + " seconds";
		      else
		        announcement += seconds + " second";
		      mTts.speak(announcement, TextToSpeech.QUEUE_FLUSH, null);

		      announcement = "Distance: ";

		      if(totalDistance < 1000)
		        announcement += (int)totalDistance + " meters";
		      else
		        announcement += Utility.roundTwoDecimals((totalDistance / 1000)) + " kilometers";

		      mTts.speak(announcement, TextToSpeech.QUEUE_ADD, null);			      
		}
		
		this.distanceNotificator_Time = elapsedTime;
		// The remainder keeps announcements aligned to multiples of the interval: with an interval
		// of 1000 and a total of 2030.4, the baseline becomes 30, so the next announcement comes
		// after 970 more.
		this.distanceNotificator_Distance = (long)totalDistance % (long)ApplicationSettings.distanceNotification;
    }
	
    public int getNumberOfLocationPoints(){
        // The lock keeps reads from overlapping addPoint's changes; an index at or above the size
        // throws from ArrayList.
        synchronized(locker){
            return locationPoints.size();
        }
    }
    
    public LocationData getLocationPoint(int index){
    	
    	synchronized(locker){
    		// A negative index returns null instead of throwing.
    		return index >= 0 ? locationPoints.get(index) : null;        
    	}
    }
  
    /**
     * Undoes the latest point. It subtracts that point's step distance, recomputes the distance
     * from the current location to the new last point and drops the matching offset. When no
     * offsets remain, the total is set to exactly 0. Laps and announcement baselines are left
     * unchanged.
     */
    public boolean removeLastLocationPoint()
	{
		boolean result = false;

		synchronized (locker)
		{
			if (locationPoints.size() > 0)
			{ // recalculate total length and distance to the last point
				if (locationPoints.size() > 1)
				{
					LocationData ld1 = locationPoints.get(locationPoints.size() - 2);
					LocationData ld2 = locationPoints.get(locationPoints.size() - 1);
					double dist = Utility.GetDistanceBetweenPoints(ld1.latitude, ld1.longitude, 0, ld2.latitude, ld2.longitude, 0);
					totalDistance -= dist;
				}
				
				locationPoints.remove(locationPoints.size() - 1);

				if (locationPoints.size() > 0)						
					distanceToLastPoint = calculateDistanceToLastPoint(location);				

				if (pointOffsets.size() > 0)
					pointOffsets.remove(pointOffsets.size() - 1);

				// With points A and B, removing B leaves no offsets, so the total becomes exactly
				// 0 rather than a small float remainder.
				if (pointOffsets.size() == 0)
					totalDistance = 0.0f;
				if (locationPoints.size() == 0)
					distanceToLastPoint = -1.0f;

				result = true;
			}
		}

		return result;
	}    
    
    public int getNumberOfPointOffsets(){
        synchronized(locker){
            return pointOffsets.size();
        }
    }
    
    public LogicPoint getPointOffset(int index){
        
    	synchronized(locker){
    		// Unlike the other indexed getters, a negative index is not turned into null and
    		// throws.
    		return pointOffsets.get(index);
    	}
    }

    public int getNumberOfMarkerPoints(){
        synchronized(locker){
            return markerPoints.size();
        }
    }
    
    public LocationPointData getMarkerPoint(int index){
    	
    	synchronized(locker){
    		return index >= 0 ? markerPoints.get(index) : null;        
    	}
    }  
    
    public void addMarker(LocationPointData markerPoint, LogicPoint markerOffset){
    	
    	// Both lists change under one lock, so marker i and offset i stay paired.
    	synchronized(locker){
    		
    		markerPoints.add(markerPoint);
    		
    		markerOffsets.add(markerOffset);
    	}
    }  
    
    public int getNumberOfMarkerOffsets(){
        synchronized(locker){
            return markerOffsets.size();
        }
    }
    
    public LogicPoint getMarkerOffset(int index){
    	
    	synchronized(locker){
    		return index >= 0 ? markerOffsets.get(index) : null;        
    	}
    }

    /**
     * Clears the recorded route and all counters for a new session. startTime is set to now rather
     * than -1, so the timer does not set it again. The stored location, the declination and the
     * timer's running beginTime are left as they are.
     */
    public void resetAll(){
        
    	synchronized(locker){
            locationPoints.clear();
            pointOffsets.clear();
            
            markerPoints.clear();
            markerOffsets.clear();
            
            // distance
            totalDistance = 0.0f;
            distanceToLastPoint = -1.0f;
            
            // time
            startTime = System.currentTimeMillis();
        	elapsedTime = 0;
        	movingTime = 0;
        	
        	// speed
        	maxSpeed = 0.0f;        	
        	
        	// pause
        	pauseLocationProcessing = false;
        	
        	// laps and segments
        	currentLap = 0;
        	lastTimeLap = 0;
        	currentLapSegmentDistance = 0;
        	laps.clear();
        	
        	// notificators
        	timeNotificator_Time = 0;
            timeNotificator_Distance = 0;
            
            distanceNotificator_Time = 0;
            distanceNotificator_Distance = 0;
            
            // circle detector buffer
            firstSevenLocations.clear();
        }
    }
    
    /**
     * Returns -1 when there are no points, when currentLocation is null or when an exception is
     * swallowed; otherwise it also stores the distance in distanceToLastPoint. It takes no lock
     * itself; removeLastLocationPoint calls it while holding locker.
     */
    public float calculateDistanceToLastPoint(Location currentLocation){
    	
    	float result = -1;
    	try{
	    	if(locationPoints.size() > 0){
	            if(currentLocation == null){
	                result = -1;
	            }
	            else{
	            	LocationData ld_Last = locationPoints.get(locationPoints.size() - 1);	      
	            	double dist = Utility.GetDistanceBetweenPoints(ld_Last.latitude, ld_Last.longitude, 0.0, currentLocation.getLatitude(), currentLocation.getLongitude(), 0.0);
	            	distanceToLastPoint = (float) dist;
	            	result = distanceToLastPoint;
	            }
	        }
	        else{
	            result = -1;
	        }
    	}
    	catch(Exception exc){
    		// suppress exception
    	}    	
    	
    	return result;
    }
  
    @Override
    public void onProviderDisabled(String provider) {

    }
    
    @Override
    public void onProviderEnabled(String provider) {
    
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The provider status is stored without statusLocker; the timer counts time only for
        // AVAILABLE.
        lastGpsStatus = status;
    }
    
    public boolean startLocationService(){
    	
    	boolean success = false;
    	
    	if(locationManager != null){
        	try{
        		// Without a Looper argument, callbacks are delivered on the calling thread's
        		// Looper, so this must run on a thread that has one. Returns false when the
        		// manager is missing or registration throws.
        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
        				ApplicationSettings.gpsListenerMinTime, ApplicationSettings.gpsListenerMinDistance, this);
        		locationManager.addGpsStatusListener(this);  
        		
        		success = true;
        	}
        	catch(Exception exc){
        		// suppress
        	}
        	
        }
    	
    	return success;
    }
    
    public void stopLocationService(){
    	if(locationManager != null){
    		locationManager.removeUpdates(this);
    		locationManager.removeGpsStatusListener(this);
    		// Clearing the status and satellite counts makes readers see no fix once updates stop.
    		lastGpsStatus = -1;
    		totalSatCount = 0;
    		usedSatCount = 0;    		
        }    	
    }
       
	private TextToSpeech mTts;

    @Override
    public void onInit(int status) {
    	// Runs when the speech engine finishes initializing and sets US English for every later
    	// announcement.
    	mTts.setLanguage(Locale.US);        
    }
}

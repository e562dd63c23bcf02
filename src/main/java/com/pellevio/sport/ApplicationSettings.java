/*
 * Holds app-wide settings as public static fields. Two final names identify the preferences store
 * and the export/import folder. The other fields are mutable defaults for GPS sampling, route
 * drawing and rotation, SMS handling, lap and segment counters, circle detection, time and
 * distance signals, and speech. Most of them are volatile, so a value written on one thread is
 * seen by code reading it on another.
 */
package com.pellevio.sport;

public class ApplicationSettings {

	public static final String PREFERENCES_NAME = "SportVenturePref";

	public final static String exportImportFolder = "SportVenture";
	
	public volatile static  float speedLimitBearing = 2;
	
	public volatile static  float gpsListenerMinDistance = 0;
	public volatile static  long gpsListenerMinTime = 100;
	public volatile static  float drawRouteMinDistanceBetweenPoints = 4;
	
	public volatile static  boolean route_auto_rotate = true;
	public volatile static  float accuracy = 20;
	
	public volatile static  boolean processIncomeSMSMessages = true;
	
	
    // lap counter settings
    public volatile static  boolean useLapCounter = true;
    /**
     * Laps and segments each have their own switch and distance, both 400 meters by default. Only
     * the lap counter starts enabled.
     */
    public volatile static  boolean includeLapLength = false;
    public volatile static  long lapDistance = 400; // meters
	
	
	
    // segment counter settings
    public volatile static  boolean useSegmentCounter = false;
    public volatile static  long segmentDistance = 400; // meters
    
    
    // circle detector settings
    public static  int CIRCLE_DETECTOR_DIST_LIMIT = 15; // meters
	
    // signal settings
    // time
    public volatile static  boolean notifyOnTime = false;
    public volatile static  long timeNotification = 60; // seconds
    // distance
    public volatile static  boolean notifyOnDistance = false;
    public volatile static  float distanceNotification = 1000; // meters
    
    
    // Speech settings
    public volatile static  boolean useTextToSpeech = true;
    



}

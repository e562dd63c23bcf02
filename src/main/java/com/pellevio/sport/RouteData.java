/*
 * Holds one recorded route's summary values together with its track points and marker points, and
 * carries them between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, because a Parcel is read back in sequence.
 * loadRouteDataFromDB fills the two lists from the database by routeID. copyProperties copies only
 * the summary fields.
 */
package com.pellevio.sport;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RouteData implements Parcelable{
	
	public long routeID;
	public String routeName;
	public String routeDescription;
	public float routeLength;
	public long date_time_added;
	// time elapsing
	public long time_elapsed;
	// moving time
	public long moving_time;
	// moving speed
	public float average_moving_speed;
	// max_speed
	public float max_speed;
	
	//-- auxuliary fields 
	public int routeIndex;
	/**
	 * Both lists start empty and non-null, because the Parcel constructor's readTypedList fills
	 * these existing instances.
	 */
	public ArrayList<LocationData> routeLocations = new ArrayList<LocationData>();
	public ArrayList<LocationPointData> markerPoints = new ArrayList<LocationPointData>();
	/**
	 * Neither routeIndex nor this flag is written to the parcel, so a RouteData rebuilt from a
	 * Parcel has routeIndex 0 and this flag true.
	 */
	public boolean isRouteSaved = true;
	
	public ArrayList<LocationData> getRouteLocations()
	{
		return this.routeLocations;
	}
	
	public ArrayList<LocationPointData> getMarkerPoints()
	{
		return this.markerPoints;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel carries no field names. Swapping two writes here without swapping the matching
		// reads in RouteData(Parcel) shifts every value after them.
		dest.writeLong(routeID);
		dest.writeString(routeName);
		dest.writeString(routeDescription);
		dest.writeFloat(routeLength);
		dest.writeLong(date_time_added);
		dest.writeLong(time_elapsed);
		dest.writeLong(moving_time);
		dest.writeFloat(average_moving_speed);
		dest.writeFloat(max_speed);
		dest.writeTypedList(routeLocations);
		dest.writeTypedList(markerPoints);
		
		
			
	}
	
	@Override
	public String toString()
	{
		return routeName;
	}
	
    public static final Parcelable.Creator<RouteData> CREATOR
    = new Parcelable.Creator<RouteData>() {
        public RouteData createFromParcel(Parcel in) {
            return new RouteData(in);
        }

        public RouteData[] newArray(int size) {
            return new RouteData[size];
        }
    };
	
	public RouteData()
	{
		
	}
	
	public RouteData(Parcel in)
	{
		routeID = in.readLong();
		routeName = in.readString();
		routeDescription = in.readString();
		routeLength = in.readFloat();
		date_time_added = in.readLong();
		time_elapsed = in.readLong();
		moving_time = in.readLong();
		average_moving_speed = in.readFloat();
		max_speed = in.readFloat();
		// Each element is rebuilt by its type's CREATOR into the lists created by the field
		// initializers.
		in.readTypedList(routeLocations, LocationData.CREATOR);
		in.readTypedList(markerPoints, LocationPointData.CREATOR);
	}
	
	// return 1 if successfull or -1 on error
	public int loadRouteDataFromDB(Context context)
	{
		SQLiteDatabase dataBase = null;
		try
		{
			DataBaseInterface dbInterface = new DataBaseInterface(context);
			dataBase = dbInterface.getWritableDatabase();
			
			// Returns 1 only when the location query gives a list. A null location list or any
			// exception gives -1, and finally closes the database on every path. The marker list
			// may be null and is still assigned, so markerPoints can be null after a return of 1.
			ArrayList<LocationData> _locationPoints = DataBaseInterface.getRouteLocationPoints(dataBase, routeID);
			ArrayList<LocationPointData> _markerLocations =
					DataBaseInterface.getRouteMarkers(dataBase, routeID);
			// set locations flag isMarker = true
			if(_markerLocations != null)
			{
				for(int i = 0; i < _markerLocations.size(); i++)
				{
					_markerLocations.get(i).isMarker = true;
				}
			}
			if (_locationPoints!=null){
	           	routeLocations = _locationPoints;
	           	markerPoints = _markerLocations;
	        } else {
	    		return -1;
	        }
			
	       
		}catch(Exception ex)
		{		
			return -1;
		}finally
		{	if (dataBase != null)
				dataBase.close();
		}
		
		return 1;
	}
	
	public RouteData copyProperties(){
		
		// Lists are not copied, so the copy keeps its own empty lists and isRouteSaved stays true.
		RouteData rd = new RouteData();
		
		rd.routeIndex = this.routeIndex;
		rd.routeID = this.routeID;
		rd.routeName = this.routeName;
		rd.routeDescription = this.routeDescription;
		rd.routeLength = this.routeLength;
		rd.date_time_added = this.date_time_added;
		rd.time_elapsed = this.time_elapsed;
		rd.moving_time = this.moving_time;
		rd.average_moving_speed = this.average_moving_speed;
		rd.max_speed = this.max_speed;
		
		return rd;
	}
}

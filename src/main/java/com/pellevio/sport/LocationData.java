package com.pellevio.sport;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recorded GPS fix of a route. circle is the lap the fix belongs to.
 */
public class LocationData implements Parcelable {

	public double latitude;
	public double longitude;
	public double height;
	// m/s
	public double speed;
	public long time;
	public float accuracy;
	public int circle;

	public LocationData()
	{
	}

	public LocationData(Parcel in)
	{
		latitude = in.readDouble();
		longitude = in.readDouble();
		height = in.readDouble();
		speed = in.readDouble();
		time = in.readLong();
		accuracy = in.readFloat();
		circle = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the reading order in LocationData(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(height);
		dest.writeDouble(speed);
		dest.writeLong(time);
		dest.writeFloat(accuracy);
		dest.writeInt(circle);
	}

	public static final Parcelable.Creator<LocationData> CREATOR
	= new Parcelable.Creator<LocationData>() {
		public LocationData createFromParcel(Parcel in) {
			return new LocationData(in);
		}

		public LocationData[] newArray(int size) {
			return new LocationData[size];
		}
	};
}

package com.pellevio.sport;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named location: a route marker or a saved place. tmpImage only holds the camera preview on
 * this screen and is not parcelled.
 */
public class LocationPointData implements Parcelable {

	public double latitude;
	public double longitude;
	public double height;
	public String locationName = "";
	public String locationDescription = "";
	public long time;
	// id of the location category
	public long classID;
	public float dist_from_start;
	public String imagePath = "";
	public Bitmap tmpImage;
	public boolean isMarker;

	public LocationPointData()
	{
	}

	public LocationPointData(Parcel in)
	{
		latitude = in.readDouble();
		longitude = in.readDouble();
		height = in.readDouble();
		locationName = in.readString();
		locationDescription = in.readString();
		time = in.readLong();
		classID = in.readLong();
		dist_from_start = in.readFloat();
		imagePath = in.readString();
		isMarker = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the reading order in LocationPointData(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(height);
		dest.writeString(locationName);
		dest.writeString(locationDescription);
		dest.writeLong(time);
		dest.writeLong(classID);
		dest.writeFloat(dist_from_start);
		dest.writeString(imagePath);
		dest.writeInt(isMarker ? 1 : 0);
	}

	public static final Parcelable.Creator<LocationPointData> CREATOR
	= new Parcelable.Creator<LocationPointData>() {
		public LocationPointData createFromParcel(Parcel in) {
			return new LocationPointData(in);
		}

		public LocationPointData[] newArray(int size) {
			return new LocationPointData[size];
		}
	};
}

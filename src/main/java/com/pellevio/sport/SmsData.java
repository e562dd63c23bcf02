package com.pellevio.sport;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sender and text of a received SMS. The strings start empty, never null, because the screens
 * call length() on them.
 */
public class SmsData implements Parcelable {

	public String displayName = "";
	public String phoneNumber = "";
	public String text = "";

	public SmsData()
	{
	}

	public SmsData(Parcel in)
	{
		displayName = in.readString();
		phoneNumber = in.readString();
		text = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(displayName);
		dest.writeString(phoneNumber);
		dest.writeString(text);
	}

	public static final Parcelable.Creator<SmsData> CREATOR
	= new Parcelable.Creator<SmsData>() {
		public SmsData createFromParcel(Parcel in) {
			return new SmsData(in);
		}

		public SmsData[] newArray(int size) {
			return new SmsData[size];
		}
	};
}

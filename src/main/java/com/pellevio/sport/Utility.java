package com.pellevio.sport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Distance, rounding and formatting helpers, picture decoding and EXIF writing.
 */
public class Utility
{
	// mean earth radius in metres
	private static final double EARTH_RADIUS = 6371000.0;

	/**
	 * Metres between two positions. The ground part is the haversine distance on a 6371 km
	 * sphere; the height difference is added by Pythagoras (callers without heights pass 0 for
	 * both).
	 */
	public static double GetDistanceBetweenPoints(double lat1, double lon1, double h1, double lat2, double lon2,
			double h2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2)
						* Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double groundDist = EARTH_RADIUS * c;

		double dh = h2 - h1;

		return Math.sqrt(groundDist * groundDist + dh * dh);
	}

	/**
	 * Rounds half-up to two decimals, e.g. 1.005 gives 1.01. NaN and infinity come back unchanged:
	 * RecordRouteActivity divides by whole seconds, which are 0 in the first second.
	 */
	public static double roundTwoDecimals(double d)
	{
		if (Double.isNaN(d) || Double.isInfinite(d))
			return d;

		return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Seconds as "HH:MM:SS", e.g. 3725 gives "01:02:05".
	 */
	public static String getTimeStringFromIntValue(int seconds)
	{
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;

		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
	}

	/**
	 * Keeps only the digits and a leading '+', so "+385 (91) 123-456" and "+38591123456" compare
	 * equal.
	 */
	public static String replaceChars_PN(String phoneNumber)
	{
		String digits = phoneNumber.replaceAll("[^0-9]", "");

		if (phoneNumber.trim().startsWith("+"))
			return "+" + digits;

		return digits;
	}

	/**
	 * Decodes the picture sampled down by a power of two, so its shorter side is about size pixels.
	 * Returns null if the file can not be decoded.
	 */
	public static Bitmap decodeBitmapFile(File file, int size)
	{
		try
		{
			// read the picture size only
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), o);

			if (o.outWidth <= 0 || o.outHeight <= 0)
				return null;

			int shorterSide = Math.min(o.outWidth, o.outHeight);
			int scale = 1;
			// halve while the result stays at least size pixels
			while (shorterSide / (scale * 2) >= size)
				scale *= 2;

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeFile(file.getAbsolutePath(), o2);
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * The display's rotation, one of Surface.ROTATION_0, _90, _180 or _270.
	 */
	public int getRotation(Activity activity)
	{
		return activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	/**
	 * Now as "yyyyMMdd_HHmmss", used in picture names.
	 */
	public static String getCurrentDateTimeString()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date());
	}

	/**
	 * Writes the location's latitude, longitude and height into the picture's EXIF data. Errors
	 * are ignored and leave the picture as it was.
	 */
	public static void writeLocationEXIFData(LocationPointData locationPointData, String path)
	{
		try
		{
			ExifInterface exif = new ExifInterface(path);

			double lat = locationPointData.latitude;
			double lon = locationPointData.longitude;
			double height = locationPointData.height;

			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(lat));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(lon));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");

			// altitude in millimetres over 1000; ref 1 means below sea level
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, (long) (Math.abs(height) * 1000) + "/1000");
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, height < 0 ? "1" : "0");

			exif.saveAttributes();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Degrees as the EXIF rational "d/1,m/1,s*1000/1000", the sign left to the _REF tag.
	 */
	private static String toExifRational(double coordinate)
	{
		double abs = Math.abs(coordinate);
		int degrees = (int) abs;
		double minutesD = (abs - degrees) * 60;
		int minutes = (int) minutesD;
		long secondsMilli = (long) ((minutesD - minutes) * 60 * 1000);

		return degrees + "/1," + minutes + "/1," + secondsMilli + "/1000";
	}
}

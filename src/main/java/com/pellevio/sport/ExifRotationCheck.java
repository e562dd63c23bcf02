/*
 * Reads an image file's EXIF orientation tag and turns it into a rotation of 0, 90, 180 or 270
 * degrees, or -1 when the file cannot be read.
 */
package com.pellevio.sport;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifRotationCheck
{

	public int getImageRotation(String filePath)
	{
		// Stays -1 only when ExifInterface throws IOException; a file without the tag defaults to
		// normal and gives 0.
		int orientation = -1;

		try
		{
			ExifInterface exif = new ExifInterface(filePath);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			orientation = (int) exifOrientationToDegrees(exifOrientation);
		}
		catch (IOException ex)
		{

		}

		return orientation;
	}

	private float exifOrientationToDegrees(int exifOrientation)
	{
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
		{
			return 90;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
		{
			return 180;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
		{
			return 270;
		}
		// Every other tag value, including the mirrored orientations, maps to 0.
		return 0;
	}
}

package com.pellevio.sport;

/**
 * A category that saved locations and markers belong to.
 */
public class LocationCategory {
	public long categoryID;
	public String categoryName;
}

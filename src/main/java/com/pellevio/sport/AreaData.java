/*
 * Plain mutable holder that pairs a perimeter and a surface value as doubles.
 */
package com.pellevio.sport;

public class AreaData {
	public double perimeter;
	public double surface;
}

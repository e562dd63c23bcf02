package com.pellevio.sport;

/**
 * A finished lap or segment: zero-based index, time in ms and distance in metres.
 */
public class Lap {
	public int lapIndex;
	public long lapTime;
	public double lapDistance;
}

package com.pellevio.sport;

/**
 * Events DrawRouteService raises while a track is recorded.
 */
public interface TrackEventListener {

	void lapFinished(Lap lap);

	void distancePassed(double distance, long time);

	void timeElapsed(long time, double distance);
}

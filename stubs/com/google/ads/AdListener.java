// Stand-in for the Google AdMob SDK's AdListener: an ad service is not rebuilt here; the stand-in
// AdView only ever calls onFailedToReceiveAd.
package com.google.ads;

/**
 * Told what happens to an ad request and to the ad on screen.
 */
public interface AdListener
{
	public void onReceiveAd(Ad ad);

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	public void onPresentScreen(Ad ad);

	public void onDismissScreen(Ad ad);

	public void onLeaveApplication(Ad ad);
}

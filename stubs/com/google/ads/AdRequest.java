// Stand-in for the Google AdMob SDK's AdRequest: an ad service is not rebuilt here, so a request
// carries nothing and only names the reasons a load can fail.
package com.google.ads;

/**
 * A request for one ad, passed to AdView.loadAd.
 */
public class AdRequest
{
	/**
	 * Why no ad came. The stand-in AdView always answers NO_FILL.
	 */
	public enum ErrorCode
	{
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
	}
}

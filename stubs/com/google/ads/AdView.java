// Stand-in for the Google AdMob SDK's AdView: an ad service is not rebuilt here; the view is an
// empty area of the ad's size, and every load answers that no ad came (NO_FILL).
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Empty banner view. loadAd posts onFailedToReceiveAd with NO_FILL to the main thread, so the
 * listener hears about it after the caller's onCreate has returned, as with a real request.
 */
public class AdView extends View implements Ad
{
	private final AdSize adSize;
	private AdListener adListener = null;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The ad unit id is not sent anywhere, since no ad is ever requested.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// The listener is optional, as in the SDK.
				if (adListener != null)
					adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}

	/**
	 * Drops an answer that is still pending, so no listener call comes after this.
	 */
	public void destroy()
	{
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The banner's size in dp, unless the parent fixes it.
		float density = getResources().getDisplayMetrics().density;
		int width = (int) (adSize.getWidth() * density + 0.5f);
		int height = (int) (adSize.getHeight() * density + 0.5f);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}

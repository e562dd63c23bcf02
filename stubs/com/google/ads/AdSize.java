// Stand-in for the Google AdMob SDK's AdSize: an ad service is not rebuilt here; this only holds
// the banner's size so the empty AdView takes its place in the layout.
package com.google.ads;

/**
 * Size of an ad in dp.
 */
public class AdSize
{
	/** The standard 320x50 dp banner */
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}

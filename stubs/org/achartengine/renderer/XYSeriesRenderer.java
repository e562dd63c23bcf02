// Small replacement for the AChartEngine library (not served on Maven Central): how one series is
// drawn, which here is only its line colour.
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer
{
	private int color = Color.BLUE;

	public void setColor(int color)
	{
		this.color = color;
	}

	public int getColor()
	{
		return color;
	}
}

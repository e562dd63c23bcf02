// Small replacement for the AChartEngine library (not served on Maven Central): makes the chart
// views ElevationSpeedGraph shows.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory
{
	/**
	 * Straight lines between the points.
	 */
	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer)
	{
		return new GraphicalView(context, dataset, renderer, 0);
	}

	/**
	 * Curves through the points. Smoothness 0 gives straight lines, and about 0.33 a gentle curve.
	 */
	public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float smoothness)
	{
		return new GraphicalView(context, dataset, renderer, smoothness);
	}
}

// Small replacement for the AChartEngine library (not served on Maven Central): the series one
// chart draws.
package org.achartengine.model;

import java.util.ArrayList;

/**
 * Series i is drawn with the multiple series renderer's series renderer i.
 */
public class XYMultipleSeriesDataset
{
	private final ArrayList<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(XYSeries xySeries)
	{
		series.add(xySeries);
	}

	public int getSeriesCount()
	{
		return series.size();
	}

	public XYSeries getSeriesAt(int index)
	{
		return series.get(index);
	}
}

// Small replacement for the AChartEngine library (not served on Maven Central): one line of x/y
// points with a title.
package org.achartengine.model;

import java.util.ArrayList;

/**
 * Points in the order they were added. GraphicalView joins them in that order.
 */
public class XYSeries
{
	private final String title;
	private final ArrayList<Double> xs = new ArrayList<Double>();
	private final ArrayList<Double> ys = new ArrayList<Double>();

	public XYSeries(String title)
	{
		this.title = title;
	}

	public void add(double x, double y)
	{
		xs.add(x);
		ys.add(y);
	}

	public String getTitle()
	{
		return title;
	}

	public int getItemCount()
	{
		return xs.size();
	}

	public double getX(int index)
	{
		return xs.get(index);
	}

	public double getY(int index)
	{
		return ys.get(index);
	}
}

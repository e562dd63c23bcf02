// Small replacement for the AChartEngine library (not served on Maven Central): the look of one
// chart. Sizes are in pixels, as given.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Holds the settings GraphicalView draws with, and one XYSeriesRenderer per series. There is no
 * chart title, zoom or touch handling here, so those setters keep nothing.
 */
public class XYMultipleSeriesRenderer
{
	private String xTitle = "";
	private String yTitle = "";
	private boolean applyBackgroundColor = false;
	private int backgroundColor = Color.BLACK;
	private float axisTitleTextSize = 12;
	private float labelsTextSize = 10;
	private float legendTextSize = 12;
	// Top, left, bottom, right
	private int[] margins = new int[] { 20, 30, 10, 20 };
	private boolean showGrid = false;
	private Paint.Align xLabelsAlign = Paint.Align.CENTER;
	private final ArrayList<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();

	public void setXTitle(String title)
	{
		xTitle = title;
	}

	public String getXTitle()
	{
		return xTitle;
	}

	public void setYTitle(String title)
	{
		yTitle = title;
	}

	public String getYTitle()
	{
		return yTitle;
	}

	public void setApplyBackgroundColor(boolean apply)
	{
		applyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor()
	{
		return applyBackgroundColor;
	}

	public void setBackgroundColor(int color)
	{
		backgroundColor = color;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setAxisTitleTextSize(float textSize)
	{
		axisTitleTextSize = textSize;
	}

	public float getAxisTitleTextSize()
	{
		return axisTitleTextSize;
	}

	public void setChartTitleTextSize(float textSize)
	{
		// No chart title is drawn
	}

	public void setLabelsTextSize(float textSize)
	{
		labelsTextSize = textSize;
	}

	public float getLabelsTextSize()
	{
		return labelsTextSize;
	}

	public void setLegendTextSize(float textSize)
	{
		legendTextSize = textSize;
	}

	public float getLegendTextSize()
	{
		return legendTextSize;
	}

	/**
	 * Space around the plot area in pixels: top, left, bottom, right.
	 */
	public void setMargins(int[] margins)
	{
		this.margins = margins;
	}

	public int[] getMargins()
	{
		return margins;
	}

	public void setZoomButtonsVisible(boolean visible)
	{
		// No zoom
	}

	public void setShowGrid(boolean showGrid)
	{
		this.showGrid = showGrid;
	}

	public boolean isShowGrid()
	{
		return showGrid;
	}

	public void setClickEnabled(boolean enabled)
	{
		// Clicks reach the view's own OnClickListener; nothing is selected in the chart
	}

	public void setSelectableBuffer(int buffer)
	{
		// Nothing is selected in the chart
	}

	public void setXLabelsAlign(Paint.Align align)
	{
		xLabelsAlign = align;
	}

	public Paint.Align getXLabelsAlign()
	{
		return xLabelsAlign;
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer)
	{
		seriesRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index)
	{
		return seriesRenderers.get(index);
	}
}

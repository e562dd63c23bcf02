// Small replacement for the AChartEngine library (not served on Maven Central): a view that draws
// each series of a dataset as a line over the data's range, with grid, axis titles and min/max
// labels. No zoom, pan or selection.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * All series share one x and one y range, from the smallest to the largest value of any point.
 * The plot area is the view less the renderer's margins; labels and titles go in the margins,
 * except the y labels, which sit inside the plot next to its left edge.
 */
public class GraphicalView extends View
{
	private static final int GRID_DIVISIONS = 4;

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final float smoothness;

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint gridPaint = new Paint();
	private final Paint axisPaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	/**
	 * A smoothness above 0 draws each line as curves through its points.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float smoothness)
	{
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.smoothness = smoothness;

		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2);
		gridPaint.setColor(Color.argb(80, 200, 200, 200));
		axisPaint.setColor(Color.LTGRAY);
	}

	/**
	 * Draws again. May be called from any thread.
	 */
	public void repaint()
	{
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int[] margins = renderer.getMargins();
		float left = margins[1];
		float top = margins[0];
		float right = getWidth() - margins[3];
		float bottom = getHeight() - margins[2];

		if (renderer.isApplyBackgroundColor())
			canvas.drawColor(renderer.getBackgroundColor());

		if (renderer.isShowGrid())
		{
			for (int i = 1; i < GRID_DIVISIONS; i++)
			{
				float x = left + (right - left) * i / GRID_DIVISIONS;
				float y = top + (bottom - top) * i / GRID_DIVISIONS;
				canvas.drawLine(x, top, x, bottom, gridPaint);
				canvas.drawLine(left, y, right, y, gridPaint);
			}
		}
		canvas.drawLine(left, top, left, bottom, axisPaint);
		canvas.drawLine(left, bottom, right, bottom, axisPaint);

		// Axis titles: x centred under the plot, y turned up along its left side
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextSize(renderer.getAxisTitleTextSize());
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The x title and x labels sit on the view's bottom edge, in the bottom margin.
		canvas.drawText(renderer.getXTitle(), (left + right) / 2, getHeight() - textPaint.descent(), textPaint);
		canvas.save();
		canvas.rotate(-90, left - 4, (top + bottom) / 2);
		canvas.drawText(renderer.getYTitle(), left - 4, (top + bottom) / 2, textPaint);
		canvas.restore();

		// Series titles in their colours above the plot
		textPaint.setTextSize(renderer.getLegendTextSize());
		textPaint.setTextAlign(Paint.Align.LEFT);
		float legendX = left;
		for (int s = 0; s < dataset.getSeriesCount(); s++)
		{
			String title = dataset.getSeriesAt(s).getTitle();
			textPaint.setColor(renderer.getSeriesRendererAt(s).getColor());
			canvas.drawText(title, legendX, top - 5, textPaint);
			legendX += textPaint.measureText(title) + 10;
		}

		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++)
		{
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++)
			{
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}

		// No points, so no range to label or plot over
		if (minX > maxX)
			return;

		// The labels show the real range. A range of one value is widened for drawing only.
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTextSize(renderer.getLabelsTextSize());
		drawXLabel(canvas, format(minX), left, getHeight() - textPaint.descent());
		drawXLabel(canvas, format(maxX), right, getHeight() - textPaint.descent());
		canvas.drawText(format(maxY), left + 3, top + textPaint.getTextSize(), textPaint);
		canvas.drawText(format(minY), left + 3, bottom - 3, textPaint);

		if (maxX == minX)
		{
			minX -= 1;
			maxX += 1;
		}
		if (maxY == minY)
		{
			minY -= 1;
			maxY += 1;
		}

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int s = 0; s < dataset.getSeriesCount(); s++)
		{
			XYSeries series = dataset.getSeriesAt(s);
			int n = series.getItemCount();
			if (n == 0)
				continue;

			float[] px = new float[n];
			float[] py = new float[n];
			for (int i = 0; i < n; i++)
			{
				px[i] = (float) (left + (series.getX(i) - minX) / (maxX - minX) * (right - left));
				py[i] = (float) (bottom - (series.getY(i) - minY) / (maxY - minY) * (bottom - top));
			}

			path.reset();
			path.moveTo(px[0], py[0]);
			for (int i = 1; i < n; i++)
			{
				if (smoothness > 0)
				{
					// Each end of the segment leaves along the line joining its neighbours. The
					// control heights stay between the segment's ends, so the curve never
					// overshoots the data.
					int p = Math.max(i - 2, 0);
					int q = Math.min(i + 1, n - 1);
					float k = smoothness / 2;
					float low = Math.min(py[i - 1], py[i]);
					float high = Math.max(py[i - 1], py[i]);
					float y1 = Math.max(low, Math.min(high, py[i - 1] + (py[i] - py[p]) * k));
					float y2 = Math.max(low, Math.min(high, py[i] - (py[q] - py[i - 1]) * k));
					path.cubicTo(px[i - 1] + (px[i] - px[p]) * k, y1, px[i] - (px[q] - px[i - 1]) * k, y2, px[i], py[i]);
				}
				else
				{
					path.lineTo(px[i], py[i]);
				}
			}
			// A single point is a dot
			if (n == 1)
				path.lineTo(px[0] + 1, py[0]);

			linePaint.setColor(renderer.getSeriesRendererAt(s).getColor());
			canvas.drawPath(path, linePaint);
		}
		canvas.restore();
	}

	/**
	 * Places an x label by the renderer's alignment, moved back inside the view if it would run
	 * off an edge.
	 */
	private void drawXLabel(Canvas canvas, String text, float x, float y)
	{
		float width = textPaint.measureText(text);
		Paint.Align align = renderer.getXLabelsAlign();
		if (align == Paint.Align.CENTER)
			x -= width / 2;
		else if (align == Paint.Align.RIGHT)
			x -= width;
		x = Math.max(0, Math.min(x, getWidth() - width));
		canvas.drawText(text, x, y, textPaint);
	}

	/**
	 * One decimal, without it for whole numbers: 2.5, 120.
	 */
	private static String format(double value)
	{
		double rounded = Math.round(value * 10) / 10.0;
		if (rounded == Math.rint(rounded))
			return Long.toString((long) rounded);
		return Double.toString(rounded);
	}
}

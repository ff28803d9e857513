// Stand-in for achartengine (not served by any registry): only what this app calls.
// Draws the frame, grid, axes and each series as a line with its points; no zoom, pan, legend or text.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
  private final XYMultipleSeriesDataset dataset;
  private final XYMultipleSeriesRenderer renderer;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super(context);
    this.dataset = dataset;
    this.renderer = renderer;
  }

  /** Selection is not kept by this stand-in: there is nothing to return. */
  public void getCurrentSeriesAndPoint() {
  }

  public void repaint() {
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int[] m = renderer.getMargins();
    RectF plot = new RectF(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
    if (plot.width() <= 0 || plot.height() <= 0) return;
    paint.setStyle(Paint.Style.FILL);
    if (renderer.isApplyBackgroundColor()) {
      paint.setColor(renderer.getMarginsColor());
      canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
      paint.setColor(renderer.getBackgroundColor());
      canvas.drawRect(plot, paint);
    }
    paint.setStrokeWidth(1);
    if (renderer.isShowGrid()) {
      paint.setColor(renderer.getGridColor());
      // Draws a fixed three lines each way at the quarters of the plot, whatever the range; the
      // library places its grid lines at its axis label positions instead.
      for (int i = 1; i < 4; i++) {
        float x = plot.left + plot.width() * i / 4, y = plot.top + plot.height() * i / 4;
        canvas.drawLine(x, plot.top, x, plot.bottom, paint);
        canvas.drawLine(plot.left, y, plot.right, y, paint);
      }
    }
    paint.setColor(renderer.getAxesColor());
    canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
    canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);

    double[] range = range();
    canvas.save();
    canvas.clipRect(plot);
    for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
      XYSeries series = dataset.getSeriesAt(s);
      XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
      Path line = new Path();
      float[][] points = new float[series.getItemCount()][];
      for (int i = 0; i < points.length; i++) {
        float x = (float) (plot.left + (series.getX(i) - range[0]) / (range[1] - range[0]) * plot.width());
        float y = (float) (plot.bottom - (series.getY(i) - range[2]) / (range[3] - range[2]) * plot.height());
        points[i] = new float[] { x, y };
        if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
      }
      paint.setColor(r.getColor());
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(r.getLineWidth());
      canvas.drawPath(line, paint);
      if (r.getPointStyle() != null) {
        paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(r.getPointStrokeWidth());
        for (float[] p : points) canvas.drawCircle(p[0], p[1], renderer.getPointSize(), paint);
      }
    }
    canvas.restore();
  }

  /** x min, x max, y min, y max: the renderer's where set, else the data's, never empty. */
  private double[] range() {
    double[] data = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
    for (int s = 0; s < dataset.getSeriesCount(); s++) {
      XYSeries series = dataset.getSeriesAt(s);
      for (int i = 0; i < series.getItemCount(); i++) {
        data[0] = Math.min(data[0], series.getX(i));
        data[1] = Math.max(data[1], series.getX(i));
        data[2] = Math.min(data[2], series.getY(i));
        data[3] = Math.max(data[3], series.getY(i));
      }
    }
    double[] set = { renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getYAxisMin(), renderer.getYAxisMax() };
    for (int i = 0; i < 4; i++) {
      if (!Double.isNaN(set[i])) data[i] = set[i];
    }
    for (int i = 0; i < 4; i += 2) {
      if (data[i] > data[i + 1]) { data[i] = 0; data[i + 1] = 1; }
      if (data[i] == data[i + 1]) { data[i] -= 1; data[i + 1] += 1; }
    }
    return data;
  }
}

// Stand-in for achartengine (not served by any registry): only what this app calls.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The chart's frame, axes and ranges, and one renderer per series. Labels and legend are kept, not drawn. */
public class XYMultipleSeriesRenderer implements Serializable {
  private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
  private boolean applyBackgroundColor;
  private int marginsColor;
  private int backgroundColor;
  private int labelsColor;
  private int axesColor;
  private int gridColor;
  private int yLabelsColor;
  private Paint.Align yLabelsAlign;
  private int xLabelsColor;
  private float yLabelsPadding;
  private boolean showGrid;
  private boolean showLegend;
  private boolean showCustomTextGrid;
  private float axisTitleTextSize;
  private float chartTitleTextSize;
  private float labelsTextSize;
  private float legendTextSize;
  private int[] margins = { 20, 30, 10, 20 };
  private float pointSize = 3;
  private boolean zoomButtonsVisible;
  private boolean clickEnabled;
  private int selectableBuffer;
  private double xAxisMin = Double.NaN, xAxisMax = Double.NaN, yAxisMin = Double.NaN, yAxisMax = Double.NaN;

  public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
  public void setMarginsColor(int color) { marginsColor = color; }
  public void setBackgroundColor(int color) { backgroundColor = color; }
  public void setLabelsColor(int color) { labelsColor = color; }
  public void setAxesColor(int color) { axesColor = color; }
  public void setGridColor(int color) { gridColor = color; }
  public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
  public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
  public void setXLabelsColor(int color) { xLabelsColor = color; }
  public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
  public void setShowGrid(boolean show) { showGrid = show; }
  public void setShowLegend(boolean show) { showLegend = show; }
  public void setShowCustomTextGrid(boolean show) { showCustomTextGrid = show; }
  public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
  public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
  public void setLabelsTextSize(float size) { labelsTextSize = size; }
  public void setLegendTextSize(float size) { legendTextSize = size; }
  /** top, left, bottom, right */
  public void setMargins(int[] margins) { this.margins = margins; }
  public void setPointSize(float size) { pointSize = size; }
  /**
   * Zoom buttons, click selection and its buffer are only stored here with no getter, so nothing
   * acts on them; in the library they show zoom controls and make points selectable.
   */
  public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
  public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
  public void setSelectableBuffer(int buffer) { selectableBuffer = buffer; }
  public void setXAxisMin(double min) { xAxisMin = min; }
  public void setXAxisMax(double max) { xAxisMax = max; }
  public void setYAxisMin(double min) { yAxisMin = min; }
  public void setYAxisMax(double max) { yAxisMax = max; }
  public synchronized void addSeriesRenderer(XYSeriesRenderer r) { seriesRenderers.add(r); }

  public synchronized int getSeriesRendererCount() { return seriesRenderers.size(); }
  public synchronized XYSeriesRenderer getSeriesRendererAt(int index) { return seriesRenderers.get(index); }
  public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
  public int getMarginsColor() { return marginsColor; }
  public int getBackgroundColor() { return backgroundColor; }
  public int getAxesColor() { return axesColor; }
  public int getGridColor() { return gridColor; }
  public boolean isShowGrid() { return showGrid; }
  public int[] getMargins() { return margins; }
  public float getPointSize() { return pointSize; }
  public double getXAxisMin() { return xAxisMin; }
  public double getXAxisMax() { return xAxisMax; }
  public double getYAxisMin() { return yAxisMin; }
  public double getYAxisMax() { return yAxisMax; }
}

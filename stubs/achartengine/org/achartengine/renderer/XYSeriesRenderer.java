// Stand-in for achartengine (not served by any registry): only what this app calls.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.io.Serializable;

/** How one series is drawn. */
public class XYSeriesRenderer implements Serializable {
  private PointStyle pointStyle;
  private int color;
  private boolean fillPoints;
  private boolean displayChartValues;
  private float displayChartValuesDistance;
  private float lineWidth = 1;
  private float pointStrokeWidth = 1;
  private int fillBelowLineColor;

  public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }
  public void setColor(int color) { this.color = color; }
  public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }
  /**
   * Chart values and the fill-below-line colour are stored without getters, so GraphicalView never
   * writes values or fills under a line, unlike the library.
   */
  public void setDisplayChartValues(boolean display) { this.displayChartValues = display; }
  public void setDisplayChartValuesDistance(float distance) { this.displayChartValuesDistance = distance; }
  public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
  public void setPointStrokeWidth(float width) { this.pointStrokeWidth = width; }
  public void setFillBelowLineColor(int color) { this.fillBelowLineColor = color; }

  public PointStyle getPointStyle() { return pointStyle; }
  public int getColor() { return color; }
  public boolean isFillPoints() { return fillPoints; }
  public float getLineWidth() { return lineWidth; }
  public float getPointStrokeWidth() { return pointStrokeWidth; }
}

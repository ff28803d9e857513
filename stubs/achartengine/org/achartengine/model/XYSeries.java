// Stand-in for achartengine (not served by any registry): only what this app calls.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points in the order they were added. */
public class XYSeries implements Serializable {
  private final String title;
  private final List<double[]> points = new ArrayList<double[]>();

  public XYSeries(String title) {
    this.title = title;
  }

  public synchronized void add(double x, double y) {
    points.add(new double[] { x, y });
  }

  public synchronized void clear() {
    points.clear();
  }

  public synchronized int getItemCount() {
    return points.size();
  }

  public synchronized double getX(int index) {
    return points.get(index)[0];
  }

  public synchronized double getY(int index) {
    return points.get(index)[1];
  }
}

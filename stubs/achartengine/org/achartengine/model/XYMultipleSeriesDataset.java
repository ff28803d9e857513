// Stand-in for achartengine (not served by any registry): only what this app calls.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The series a chart draws, in order. */
public class XYMultipleSeriesDataset implements Serializable {
  private final List<XYSeries> series = new ArrayList<XYSeries>();

  public synchronized void addSeries(int index, XYSeries s) {
    series.add(index, s);
  }

  public synchronized int getSeriesCount() {
    return series.size();
  }

  public synchronized XYSeries getSeriesAt(int index) {
    return series.get(index);
  }
}

// Stand-in for achartengine (not served by any registry): only what this app calls.
package org.achartengine.chart;

/** How a series' points are marked. */
public enum PointStyle {
  CIRCLE
}

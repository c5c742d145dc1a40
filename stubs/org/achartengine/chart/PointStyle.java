// Stand-in for achartengine's PointStyle (not served by Maven Central): the point shapes this app uses.
package org.achartengine.chart;

public enum PointStyle {
    /** A round dot, outlined or filled. */
    CIRCLE,
    /** A square dot as wide as the point stroke width. */
    POINT
}

// Stand-in for achartengine's SeriesSelection (not served by Maven Central): which series and point lie under a screen coordinate.
package org.achartengine.model;

/** The app only checks that there is one, so the stand-in keeps no more than that. */
public class SeriesSelection {
}

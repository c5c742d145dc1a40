// Stand-in for achartengine's TimeSeries (not served by Maven Central): an XYSeries whose x values are times in milliseconds.
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {

    /** The title would name the series in a legend; this stand-in draws no legend. */
    public TimeSeries(String title) {
    }

    public void add(Date x, double y) {
        add(x.getTime(), y);
    }
}

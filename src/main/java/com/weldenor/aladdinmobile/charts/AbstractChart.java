/*
 * Gives chart subclasses two helpers. The first copies a title, axis ranges and colours onto an
 * achartengine renderer. The second turns parallel lists of date arrays and value arrays into a
 * dataset of time series, one series per title and in title order.
 */
package com.weldenor.aladdinmobile.charts;

import java.util.Date;
import java.util.List;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Shared helpers for the charts: renderer settings and building a dataset of time series.
 */
public abstract class AbstractChart implements IChart {

    /**
     * Each argument is copied onto the renderer unchanged, and any other renderer setting keeps
     * its current value.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
            String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
            int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }

    /**
     * One series per title; series i takes the dates of xValues[i] paired with yValues[i].
     */
    protected XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues,
            List<Double[]> yValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // xValues and yValues need at least titles.length entries, or get(i) throws; any extra
        // entries are ignored.
        for (int i = 0; i < titles.length; i++) {
            TimeSeries series = new TimeSeries(titles[i]);
            Date[] xV = xValues.get(i);
            Double[] yV = yValues.get(i);
            // The loop runs over the dates, so yValues.get(i) needs at least as many values as
            // there are dates. For example, 3 dates with 4 values give a series of 3 points, and
            // the fourth value is unused.
            for (int k = 0; k < xV.length; k++) {
                series.add(xV[k], yV[k]);
            }
            dataset.addSeries(series);
        }
        return dataset;
    }
}

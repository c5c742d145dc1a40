/*
 * Declares the chart operations used by a graph tile: loading values and dates with a selection,
 * clearing the selection, building the view, finding the point nearest a touch, testing a touch
 * against the view's lower edge, and setting colours.
 */
package com.weldenor.aladdinmobile.charts;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.weldenor.aladdinmobile.tile.GraphTile;

import java.util.Date;

import org.achartengine.GraphicalView;

public interface IChart {

    void setValues(Double[] newValues, Date[] newDates, Date vMinX, Date vMaxX, int extraSelectedSeries, String displayDeviceValueFormat, GraphTile parent, MotionEvent event, float parentWidth);
    void clearValues();
    GraphicalView getView(Context context, String xTitle, String yTitle, int[] margins, String[] xLabels);
    int getPoint(MotionEvent event);
    boolean isUnderMinValue(View v, MotionEvent event);
    void setGraphColors(int graphBackground, int yAxis, int xAxis, int ylabels, int xLabels);
}

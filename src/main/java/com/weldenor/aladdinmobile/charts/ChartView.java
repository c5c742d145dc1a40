/*
 * Builds an AChartEngine time chart of one series of values against dates, plus overlay series
 * derived from it. setValues works out the axis ranges, then appends max, min and middle
 * horizontal lines, one single-point dot series per sample and an optional vertical selection
 * line, always in that order. getView pairs each series with a renderer in that same order, adds
 * the selection annotation and reports the selection to the parent GraphTile. The annotated index,
 * value and date outlive setValues calls, so the annotation can step between neighbouring samples
 * as the touch moves, until clearValues resets them.
 */
package com.weldenor.aladdinmobile.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.weldenor.aladdinmobile.tile.GraphTile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartView extends AbstractChart {
    private double minY, maxY, annotionCurrentSelectedValue = -1;
    private int annotionCurrentSelectedIndex = -1;
    private boolean shouldChangeAnnotion = false;
    private long minX, maxX;
    private Date virtualMinX, virtualMaxX, annotionDate;
    /**
     * Kept in step with x: entry 0 is the raw data, 1 to 3 are the max, min and middle lines, then
     * one dot per sample, then the selection line if any.
     */
    private List<Double[]> values;
    private List<Date[]> x;

    private XYMultipleSeriesDataset mSeries;
    private XYMultipleSeriesRenderer renderer;
    private TimeChart chart;
    private GraphicalView gView;
    private int ylabelsC, xLabelsC, yAxisC, xAxisC; //color variables
    private int graphBackgroundC;
    private double selectedVelue = -1;
    private static final long HOUR = 3600000;
    private static final long DAY = HOUR * 24;
    private MotionEvent event;
    private GraphTile parentView;
    private int extraSelectedTabIndex;
    private float parentWidth;
    private String displayDeviceValueFormat;

    /**
     * Sentinels returned by changeMoveValue besides a sample index; STOP_GRAPH_SELECTION means no
     * neighbour was chosen.
     */
    public int GRAPH_OUT_OF_RANGE = -2;
    public int STOP_GRAPH_SELECTION = -1;

    /**
     * Delegates straight to setValues, so a new instance is ready for getView.
     */
    public ChartView(Double[] newValues, Date[] newDates, Date vMinX, Date vMaxX, int extraSelectedSeries, String displayDeviceValueFormat, GraphTile parent, MotionEvent event, float parentWidth) {
        super();
        setValues(newValues, newDates, vMinX, vMaxX, extraSelectedSeries, displayDeviceValueFormat, parent, event, parentWidth);
    }

    /**
     * A null or empty values or dates array leaves the previous list in place instead of replacing
     * it; the virtual bounds are updated only with new values.
     */
    @Override
    public void setValues(Double[] newValues, Date[] newDates, Date vMinX, Date vMaxX, int extraSelectedSeries, String displayDeviceValueFormat, GraphTile parent, MotionEvent event, float parentWidth) {
        this.event = event;
        this.parentWidth = parentWidth;
        this.displayDeviceValueFormat = displayDeviceValueFormat;
        this.selectedVelue = -1;
        this.parentView = parent;
        this.extraSelectedTabIndex = extraSelectedSeries;

        if (newValues != null && newValues.length > 0) {
            this.values = new ArrayList<>();
            this.values.add(newValues);
            virtualMaxX = vMaxX;
            virtualMinX = vMinX;
        }

        if (newDates != null && newDates.length > 0) {
            this.x = new ArrayList<>();
            this.x.add(newDates);
        }

        // The order matters: ranges must exist before the boundary lines use them, and the dot
        // series and selection line must follow so they land at the indexes getView expects.
        setMinMaxValues();
        setMinMaxRandererValues();
        addCustomPaintValues();
        addSelectedLine();
    }

    /**
     * Also drops the annotation state that getView otherwise carries from one call to the next, so
     * the next selection starts again from extraSelectedTabIndex.
     */
    @Override
    public void clearValues() {
        this.annotionCurrentSelectedValue = -1;
        this.annotionDate = null;
        this.selectedVelue = -1;
        annotionCurrentSelectedIndex = -1;
        extraSelectedTabIndex = -1;
    }

    /**
     * Each line has two points, at virtualMinX and virtualMaxX, so it spans the whole visible
     * window rather than only the data.
     */
    private void setMinMaxRandererValues() {
        Double[] maxValues = {maxY, maxY};
        Double[] minValues = {minY, minY};
        Double[] middleValues = {(maxY + minY) / 2, (maxY + minY) / 2};
        Date[] xValues = {this.virtualMinX, this.virtualMaxX};

        this.values.add(maxValues);
        this.x.add(xValues);

        this.values.add(minValues);
        this.x.add(xValues);

        this.values.add(middleValues);
        this.x.add(xValues);
    }

    /**
     * Appends a vertical segment from minY to maxY at the selected time; it must be the last
     * series because getView gives the last renderer to it.
     */
    private void addSelectedLine() {
        if (extraSelectedTabIndex != -1) {
            float part = -1;
            if (this.parentWidth != 0 && this.event != null) {
                float tmpX = this.event.getX();
                part = tmpX / this.parentWidth;
            }

            Double[] extra = {minY, maxY};
            Date[] dates;
            // Without a touch event the line sits on the selected sample's own date and
            // annotionDate keeps its earlier value, which may be null.
            if (part == -1) {
                dates = new Date[]{new Date(this.x.get(0)[extraSelectedTabIndex].getTime()),
                        new Date(this.x.get(0)[extraSelectedTabIndex].getTime())};
            } else {
                // The touch's share of the parent width maps linearly onto the time range: with
                // minX 0, maxX 1000 and a touch at x 150 in a 300-wide parent, part is 0.5 and the
                // date is 500.
                dates = new Date[]{new Date((long) ((maxX - minX) * part + minX)), new Date((long) ((maxX - minX) * part + minX))};
                this.annotionDate = new Date((long) ((maxX - minX) * part + minX));
            }

            // Only the annotation date is clamped to the visible range; the line's own dates are
            // not.
            if (annotionDate != null && annotionDate.getTime() < minX)
                annotionDate = new Date(minX);

            if (annotionDate != null && annotionDate.getTime() > maxX)
                annotionDate = new Date(maxX);

            selectedVelue = this.values.get(0)[extraSelectedTabIndex];
            values.add(extra);
            x.add(dates);
        }
    }


    /**
     * One single-point series per sample, so each dot can be drawn by its own renderer over the
     * main line.
     */
    private void addCustomPaintValues() {
        int i;
        Double[] tmpValues = this.values.get(0);
        for (i = 0; i < tmpValues.length; i++) {
            Double[] tmpVal = {tmpValues[i]};
            this.values.add(tmpVal);
        }
        Date[] tmpX = this.x.get(0);
        for (i = 0; i < tmpX.length; i++) {
            Date[] x = {tmpX[i]};
            this.x.add(x);
        }
    }

    /**
     * Works out the data ranges from entry 0 only, before any derived series is added.
     */
    private void setMinMaxValues() {
        this.maxX = 0;
        this.maxY = 0;
        this.minX = 0;
        this.minY = 0;

        if (x == null) {
            x = new ArrayList<>();
        } else {
            this.maxX = x.get(0)[0].getTime();
            this.minX = x.get(0)[0].getTime();
            long val;
            for (int i = 1; i < x.get(0).length; i++) {
                val = x.get(0)[i].getTime();
                if (val > maxX) {
                    maxX = val;
                } else if (val < minX) {
                    minX = val;
                }
            }
        }

        if (values == null) {
            values = new ArrayList<>();
        } else {
            this.maxY = values.get(0)[0];
            this.minY = values.get(0)[0];
            double val;
            for (int i = 1; i < values.get(0).length; i++) {
                val = values.get(0)[i];
                if (val > maxY) {
                    maxY = val;
                } else if (val < minY) {
                    minY = val;
                }
            }
        }

        // Virtual bounds take precedence over the data's own X extent, so the axis follows the
        // requested window.
        if (virtualMinX != null) {
            minX = virtualMinX.getTime();
        }
        if (virtualMaxX != null) {
            maxX = virtualMaxX.getTime();
        }
        // Keeps the Y span non-zero: all values at 0 become 0 to 0.000001, all at 5 become 0 to 5,
        // and all at -3 become -3 to 0.
        if (maxY == 0) {
            maxY = 0.000001;
        }
        if (maxY == minY) {
            if (minY < 0) {
                maxY = 0;
            } else {
                minY = 0;
            }
        }
    }

    /**
     * The title count must match the series count: samples plus four for the data and three lines,
     * plus one for the selection line.
     */
    @Override
    public GraphicalView getView(Context context, String xTitle, String yTitle, int[] margins, String[] xLabels) {
        int tabSize = this.values.get(0).length + 4;
        if (extraSelectedTabIndex != -1) {
            tabSize++;
        }

        String[] titles = new String[tabSize];
        titles[0] = "VALUES";
        titles[1] = "MAX";
        titles[2] = "MIDDLE";
        titles[3] = "MIN";

        for (int i = 4; i < titles.length; i++)
            titles[i] = "DOT";

        if (extraSelectedTabIndex != -1) {
            titles[titles.length - 1] = "SELECTED";
        }

        renderer = new XYMultipleSeriesRenderer();
        int rendererCounter = 0;
        // The X range is padded by 5% of the span on both sides, and Y by 5% below and 10% above,
        // so with minY 0 and maxY 10 the Y bounds are -0.5 and 11.
        setChartSettings(renderer, "", xTitle, yTitle,
                minX - (maxX - minX) * 0.05, maxX + (maxX - minX) * 0.05, (minY - ((maxY - minY) * 0.05)),
                maxY + ((maxY - minY) * 0.10), Color.BLACK,
                Color.BLACK);

        //Options
        renderer.setShowGridY(false);
        renderer.setXLabelsColor(this.xLabelsC);
        renderer.setYLabelsColor(0, this.xLabelsC);
        renderer.setAxesColor(this.xAxisC);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYAxisAlign(Paint.Align.RIGHT, 0);
        renderer.setYLabelsPadding(30);
        renderer.setLabelsTextSize(getValueForPixels(context, 12));
        if (margins == null)
            renderer.setMargins(new int[]{20, 50, 10, 30});
        else
            renderer.setMargins(margins);
        renderer.setPanEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        renderer.setYLabels(2);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(graphBackgroundC);
        renderer.setMarginsColor(graphBackgroundC);
        renderer.setXLabels(6);
        renderer.setShowLegend(false);

        //Values renderer
        XYSeriesRenderer valuesRenderer = new XYSeriesRenderer();
        valuesRenderer.setColor(this.ylabelsC);
        valuesRenderer.setPointStyle(PointStyle.CIRCLE);
        valuesRenderer.setPointStrokeWidth(getValueForPixels(context, 5));
        valuesRenderer.setFillPoints(false);
        valuesRenderer.setLineWidth(getValueForPixels(context, 2));
        valuesRenderer.setAnnotationsTextSize(getValueForPixels(context, 13));
        valuesRenderer.setAnnotationsColor(graphBackgroundC);
        valuesRenderer.setAnnotationsBackgroundColor(ylabelsC);
        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
        fill.setColor(graphBackgroundC);
        valuesRenderer.addFillOutsideLine(fill);
        // values always holds at least the data and the three lines by now, so the data renderer
        // takes index 0.
        if (this.values.size() > 0) {
            renderer.addSeriesRenderer(rendererCounter++, valuesRenderer);
        }

        //Boundary line renderer
        XYSeriesRenderer boundRenderer = new XYSeriesRenderer();
        boundRenderer.setColor(ylabelsC);
        boundRenderer.setFillPoints(false);
        boundRenderer.setPointStrokeWidth(0);
        boundRenderer.setLineWidth(getValueForPixels(context, 1.5f));
        // The same renderer is registered twice, for the max and the min series at indexes 1 and
        // 2.
        renderer.addSeriesRenderer(rendererCounter++, boundRenderer);
        renderer.addSeriesRenderer(rendererCounter++, boundRenderer);

        //Middle line
        XYSeriesRenderer middleRenderer = new XYSeriesRenderer();
        middleRenderer.setColor(ylabelsC);
        middleRenderer.setPointStyle(PointStyle.POINT);
        middleRenderer.setPointStrokeWidth(0);
        middleRenderer.setFillPoints(false);
        middleRenderer.setLineWidth(getValueForPixels(context, 1.5f));
        middleRenderer.setStroke(BasicStroke.DOTTED);
        renderer.addSeriesRenderer(rendererCounter++, middleRenderer);
        // One dot renderer per single-point series, from index 4 up to but not including the
        // selection line.
        int loopCounter = this.values.size();
        if (extraSelectedTabIndex != -1)
            loopCounter--;
        for (int i = 4; i < loopCounter; i++) {
            XYSeriesRenderer dotRenderer = new XYSeriesRenderer();
            dotRenderer.setColor(this.graphBackgroundC);
            dotRenderer.setPointStyle(PointStyle.CIRCLE);
            dotRenderer.setPointStrokeWidth(getValueForPixels(context, 4));
            dotRenderer.setFillPoints(true);
            dotRenderer.setLineWidth(getValueForPixels(context, 0f));
            renderer.addSeriesRenderer(rendererCounter++, dotRenderer);
        }

        if (extraSelectedTabIndex != -1) {
            XYSeriesRenderer selectedRenderer = new XYSeriesRenderer();
            selectedRenderer.setColor(ylabelsC);
            selectedRenderer.setPointStyle(PointStyle.POINT);
            selectedRenderer.setPointStrokeWidth(0);
            selectedRenderer.setFillPoints(false);
            selectedRenderer.setLineWidth(getValueForPixels(context, 1.5f));
            selectedRenderer.setStroke(BasicStroke.DOTTED);
            renderer.addSeriesRenderer(rendererCounter++, selectedRenderer);
        }

        //Build dataset
        renderer.clearXTextLabels();
        mSeries = buildDateDataset(titles, x, values);

        // selectedVelue is set only when addSelectedLine ran, so this branch is the selection
        // case.
        if (selectedVelue != -1) {

            int shouldChangeELement = changeMoveValue();

            // First selection since clearValues: the annotation starts at the tapped sample, then
            // changeMoveValue checks whether the touch already lies nearer a neighbour.
            if (this.annotionCurrentSelectedValue == -1) {
                shouldChangeAnnotion = false;
                this.annotionCurrentSelectedValue = this.values.get(0)[extraSelectedTabIndex];
                this.annotionCurrentSelectedIndex = extraSelectedTabIndex;

                shouldChangeELement = changeMoveValue();

                if (shouldChangeELement != STOP_GRAPH_SELECTION &&
                        shouldChangeELement != GRAPH_OUT_OF_RANGE) {
                    shouldChangeAnnotion = true;
                }
            }

            // On later calls the annotation follows the neighbour chosen by changeMoveValue;
            // STOP_GRAPH_SELECTION and GRAPH_OUT_OF_RANGE keep the current index.
            if (annotionCurrentSelectedValue != -1 &&
                    shouldChangeELement != STOP_GRAPH_SELECTION &&
                    shouldChangeELement != GRAPH_OUT_OF_RANGE) {
                shouldChangeAnnotion = true;
                this.annotionCurrentSelectedValue = this.values.get(0)[shouldChangeELement];
                this.annotionCurrentSelectedIndex = shouldChangeELement;
            }

            String selectedTime = "";

            if (annotionDate != null) {
                // The label sits 2% of the Y span above maxY; out of range or undecided it is
                // drawn with empty text.
                mSeries.getSeriesAt(0).addAnnotation((shouldChangeAnnotion && shouldChangeELement != GRAPH_OUT_OF_RANGE) ?
                        String.format("%.1f %s", annotionCurrentSelectedValue, this.displayDeviceValueFormat) : ""
                        , annotionDate.getTime(), maxY + (maxY - minY) * 0.02);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(annotionDate);
                // Views spanning more than a day show day and month; shorter ones show hour and
                // minute.
                if (maxX - minX > DAY) {
                    selectedTime = String.format("%02d.%02d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1);
                } else {
                    selectedTime = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                }
            }
            parentView.setSelectedGraphState(true, selectedTime);

        } else {
            parentView.setSelectedGraphState(false, null);
        }

        //Create chart
        this.chart = new TimeChart(mSeries, renderer);

        //set labels
        setXLabelsCaptions(renderer, xLabels);
        setYLabelsCaptions(renderer);


        this.gView = new GraphicalView(context, chart);
        this.gView.setBackgroundColor(graphBackgroundC);

        return this.gView;
    }

    /**
     * Converts density-independent units to pixels: 12 at density 2 gives 24.
     */
    public float getValueForPixels(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (px * density);
    }

    //get point that is closest to the parameter event
    @Override
    public int getPoint(MotionEvent event) {
        // Needs getView to have run first, since it uses mSeries and chart. Returns -1 when the
        // data series is empty.
        XYSeries series = mSeries.getSeriesAt(0);
        double minDistance = -1;
        int nearestElement = -1;

        double distance;
        for (int i = 0; i < series.getItemCount(); i++) {
            double[] xy = chart.toScreenPoint(new double[]{series.getX(i), series.getY(i)}, 0);
            double dx = xy[0] - event.getX();
            double dy = xy[1] - event.getY();
            distance = Math.sqrt(dx * dx + dy * dy);


            // A point within one pixel ends the search; it is taken only if the chart also finds a
            // series at that spot, otherwise the nearest found so far is kept.
            if (distance <= 1) {
                SeriesSelection selection = this.chart.getSeriesAndPointForScreenCoordinate(new Point((float) xy[0], (float) xy[1]));
                if (selection != null)
                    nearestElement = i;
                break;
            }
            if (distance < minDistance || minDistance == -1) {
                minDistance = distance;
                nearestElement = i;
            }
        }

        return nearestElement;
    }

    //finds which selected element should by currently selected on graph. For example - changed zoom requires selecting other element
    private int changeMoveValue() {
        // Returns STOP_GRAPH_SELECTION when no annotation date or current index is known yet.
        int change = STOP_GRAPH_SELECTION;

        if (annotionDate != null && annotionCurrentSelectedIndex != -1) {

            Date previousDate = null, nextDate = null;
            long distance = 0;
            boolean blockPreviousDate = true, blockNextDate = true;
            Date[] xTab = x.get(0);

            Date minDate = xTab[0];
            Date maxDate = xTab[xTab.length - 1];

            // At either end the missing neighbour is replaced by the current date and marked
            // blocked, so no move is made in that direction.
            if (annotionCurrentSelectedIndex > 0) {
                previousDate = xTab[annotionCurrentSelectedIndex - 1];
                blockPreviousDate = false;
            }
            if (annotionCurrentSelectedIndex == 0)
                previousDate = xTab[annotionCurrentSelectedIndex];

            if (annotionCurrentSelectedIndex < xTab.length - 1) {
                nextDate = xTab[annotionCurrentSelectedIndex + 1];
                blockNextDate = false;
            }
            if (annotionCurrentSelectedIndex == xTab.length - 1)
                nextDate = xTab[annotionCurrentSelectedIndex];

            // A move needs the touch to pass within a quarter of the neighbour gap: with dates 0,
            // 100 and 200 and index 1, distance is 50; a touch at 40 picks index 0, at 160 picks
            // index 2, and at 100 leaves STOP_GRAPH_SELECTION so the caller keeps index 1.
            if (nextDate != null && previousDate != null)
                distance = (nextDate.getTime() - previousDate.getTime()) / 4;

            // A lone sample has both sides blocked and stays selected.
            if (blockNextDate && blockPreviousDate)
                change = annotionCurrentSelectedIndex;

            if (previousDate != null) {
                if (((previousDate.getTime() + distance) >= annotionDate.getTime()) && !blockPreviousDate)
                    change = annotionCurrentSelectedIndex - 1;
                else if (nextDate == null || blockNextDate)
                    change = annotionCurrentSelectedIndex;
            }

            // The next-side test runs only when no move was chosen yet or the result is index 0.
            if (nextDate != null &&
                    (change == STOP_GRAPH_SELECTION || change == 0)) {
                if (((nextDate.getTime() - distance) <= annotionDate.getTime()) && !blockNextDate)
                    change = annotionCurrentSelectedIndex + 1;
                else if (previousDate == null || blockPreviousDate)
                    change = annotionCurrentSelectedIndex;
            }

            // Assumes the first and last dates are the extremes. A touch up to 10% of the span
            // beyond them snaps to the end sample; further out gives GRAPH_OUT_OF_RANGE. With
            // dates 0 to 1000, -50 gives 0 and -150 gives GRAPH_OUT_OF_RANGE.
            float maxMinDate = maxDate.getTime() - minDate.getTime();

            if (annotionDate.getTime() < (minDate.getTime() - maxMinDate * 0.10))
                change = GRAPH_OUT_OF_RANGE;
            else if (annotionDate.getTime() < minDate.getTime())
                change = 0;

            if (annotionDate.getTime() > (maxDate.getTime() + maxMinDate * 0.10))
                change = GRAPH_OUT_OF_RANGE;
            else if (annotionDate.getTime() > maxDate.getTime()) {
                change = xTab.length - 1;
            }

            // A single sample has zero span, so the window is instead 5% of the virtual span
            // either side: a point at 5000 in a 10000 span accepts touches strictly between 4500
            // and 5500.
            if (maxMinDate == 0 && xTab.length == 1) {
                Date date = xTab[0];
                double virtualTime = this.virtualMaxX.getTime() - this.virtualMinX.getTime();

                double minShowTime = date.getTime() - virtualTime * 0.05;
                double maxShowTime = date.getTime() + virtualTime * 0.05;
                double annotionTime = this.annotionDate.getTime();

                if (annotionTime > minShowTime && annotionTime < maxShowTime)
                    change = 0;
                else change = GRAPH_OUT_OF_RANGE;
            }
        }
        return change;
    }

    /**
     * With v.getY() at 100 and height 400 the threshold is 0.9 × 500 = 450, so a touch at y 460
     * returns true and one at 440 returns false.
     */
    @Override
    public boolean isUnderMinValue(View v, MotionEvent event) {
        boolean retVal = false;
        // Returns true when the touch lies in the lowest 10% of the band from v.getY() to v.getY()
        // plus the view height.
        if ((v.getY() + v.getHeight()) * 0.9 < event.getY())
            retVal = true;
        return retVal;
    }

    /**
     * Replaces automatic Y labels with two, for minY and maxY, each placed 2% of the span below
     * its value: with 0 and 10 they sit at -0.2 and 9.8.
     */
    private void setYLabelsCaptions(XYMultipleSeriesRenderer renderer) {
        renderer.setYLabels(0);
        renderer.addYTextLabel(minY - (maxY - minY) * 0.02, String.format("%.1f", minY));
        renderer.addYTextLabel(maxY - (maxY - minY) * 0.02, String.format("%.1f", maxY));
    }

    /**
     * Spreads the given captions evenly from minX to maxX: with 0 to 1000 and five captions they
     * sit at 0, 250, 500, 750 and 1000.
     */
    public void setXLabelsCaptions(XYMultipleSeriesRenderer renderer, String[] xLabels) {
        renderer.setXLabels(0);
        double xValue;
        double div = 0;
        int elementsCount = xLabels.length;

        // The step uses long division, so it is truncated to whole milliseconds (1000 over 3 gives
        // 333). With two or fewer captions the step stays 0 and all of them sit at minX.
        if (elementsCount > 2)
            div = (maxX - minX) / (elementsCount - 1);

        for (int i = 0; i < elementsCount; i++) {
            xValue = minX + i * div;
            renderer.addXTextLabel(xValue, xLabels[i]);
        }
    }

    /**
     * Must be called before getView, which reads these colours when building the renderers.
     */
    @Override
    public void setGraphColors(int graphBackground, int yAxis, int xAxis, int ylabels, int xLabels) {
        graphBackgroundC = graphBackground;
        yAxisC = yAxis;
        xAxisC = xAxis;
        ylabelsC = ylabels;
        xLabelsC = xLabels;
    }
}

/*
 * Builds x-axis labels for day, week, month and year charts and passes them, with fixed margins
 * and two empty strings, to the first IChart in the given array to obtain a GraphicalView. Each
 * period has two modes: with couldShowMeasures the labels follow a window ending now, otherwise
 * they are fixed calendar labels. Day and month names are read once from string resources in the
 * constructor, while hour labels are hard-coded. The chart array must hold at least one element,
 * since only index zero is read.
 */
package com.weldenor.aladdinmobile.charts;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import com.weldenor.aladdinmobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.achartengine.GraphicalView;

public class ChartTypes {

    /**
     * Durations in seconds; getDayGraph multiplies DAY by 1000 to get one day in milliseconds,
     * 86,400,000.
     */
    private static final long HOUR = 3600;
    private static final long DAY = 24 * HOUR;

    private final String[] hoursTabNames;
    private final String[] daysTabNames;
    private final String[] monthsTabNames;

    protected ViewGroup parent;

    private final int[] graphMargins = {40, 10, 10, 30};

    public ChartTypes(final ViewGroup parent) {
        this.parent = parent;
        final Resources resources = parent.getResources();

        // Five fixed labels six hours apart, spanning one midnight-to-midnight day.
        hoursTabNames = new String[]{"12 AM", "6 AM", "12 PM", "6 PM", "12 AM"};

        // Ordered Sunday first, so index DAY_OF_WEEK - 1 from Calendar, where Sunday is 1, gives
        // that day's name.
        daysTabNames = new String[]{resources.getString(R.string.DayShortSunday),
                resources.getString(R.string.DayShortMonday), resources.getString(R.string.DayShortTuesday),
                resources.getString(R.string.DayShortWednesday), resources.getString(R.string.DayShortThursday),
                resources.getString(R.string.DayShortFriday), resources.getString(R.string.DayShortSaturday)};

        // Ordered January first, matching Calendar.MONTH, which counts from 0.
        monthsTabNames = new String[]{resources.getString(R.string.MonthShortJanuary),
                resources.getString(R.string.MonthShortFebruary), resources.getString(R.string.MonthShortMarch),
                resources.getString(R.string.MonthShortApril), resources.getString(R.string.MonthShortMay),
                resources.getString(R.string.MonthShortJune), resources.getString(R.string.MonthShortJuly),
                resources.getString(R.string.MonthShortAugust), resources.getString(R.string.MonthShortSeptember),
                resources.getString(R.string.MonthShortOctober), resources.getString(R.string.MonthShortNovember),
                resources.getString(R.string.MonthShortDecember), };
    }

    /**
     * Builds the 24h chart. With measures, the x labels are six times spread
     * evenly over the last day; otherwise fixed hour labels are used.
     */
    public GraphicalView getDayGraph(final Context context, final IChart[] chart,
                                     final boolean couldShowMeasures) {
        final GraphicalView graph;

        if (couldShowMeasures) {
            final String[] xLabels = new String[6];
            final Date date = new Date(System.currentTimeMillis() - DAY * 1000);

            for (int i = 0; i < xLabels.length; i++) {
                final Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(date);

                // Label i lies i times 4 h 48 min after the start, so the five steps add up to 24
                // hours and the last label is now; at 15:00 the labels are 03:00 PM, 07:48 PM,
                // 12:36 AM, 05:24 AM, 10:12 AM, 03:00 PM.
                calendar.add(Calendar.HOUR, i * 4);
                calendar.add(Calendar.MINUTE, i * 48);

                final SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                final String time = df.format(calendar.getTime());
                xLabels[i] = time;

            }

            graph = chart[0].getView(context, "", "", graphMargins, xLabels);

        } else {
            graph = chart[0].getView(context, "", "", graphMargins, hoursTabNames);
        }

        return graph;
    }

    public GraphicalView getWeekGraph(final Context context, final IChart[] chart,
                                      final boolean couldShowMeasures) {

        GraphicalView graph;

        if (couldShowMeasures) {

            final String[] xLabels = daysTabNames;
            final String[] finalXLabels = new String[8];

            final Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));

            final int day = calendar.get(Calendar.DAY_OF_WEEK);
            int tmpDay;
            for (int i = 0; i < xLabels.length; i++) { // 7 elements tabName
                // size
                tmpDay = (day + i) - 1;
                if (tmpDay < xLabels.length) {
                    finalXLabels[i] = xLabels[tmpDay];
                } else {
                    finalXLabels[i] = xLabels[tmpDay - xLabels.length];
                }
            }

            // The eighth slot repeats today, so the axis starts and ends on the current weekday.
            finalXLabels[finalXLabels.length - 1] = daysTabNames[day - 1];

            graph = chart[0].getView(context, "", "", graphMargins, finalXLabels);

        } else {

            graph = chart[0].getView(context, "", "", graphMargins, daysTabNames);
        }

        return graph;
    }

    public GraphicalView getMonthGraph(final Context context, final IChart[] chart,
                                       final boolean couldShowMeasures) {

        final Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));

        GraphicalView graph;

        if (couldShowMeasures) {

            final String[] xLabel = new String[7];
            final Date now = new Date(System.currentTimeMillis());

            final Calendar calendarCurrentDate = Calendar.getInstance();
            calendarCurrentDate.setTime(now);
            // Moves a copy of now back one month; in January the month becomes -1, which the
            // default lenient Calendar rolls to December of the previous year.
            calendarCurrentDate.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);

            final Date startDate = calendarCurrentDate.getTime();

            // Six equal steps give seven points, with the first and last pinned to the exact start
            // and now; on 15.05 the span is 30 days, a step is 5 days, and the labels read 15.04,
            // 20.04, 25.04, 30.04, 05.05, 10.05, 15.05.
            final long dim = (now.getTime() - startDate.getTime()) / 6;

            for (int i = 0; i < xLabel.length; i++) {
                final Date time;

                if (i == 0) {
                    time = startDate;

                } else if (i == xLabel.length - 1) {
                    time = now;

                } else {
                    time = new Date(startDate.getTime() + i * dim);
                }

                String timeString = "";

                {
                    final Calendar c = GregorianCalendar.getInstance();
                    c.setTime(new Date(time.getTime()));

                    final int day = c.get(Calendar.DAY_OF_MONTH);
                    final int month = c.get(Calendar.MONTH);

                    // MONTH counts from 0, hence month + 1; the label is day.month with two digits
                    // each.
                    timeString = String.format("%02d.%02d", day, month + 1);
                }

                xLabel[i] = timeString;
            }

            graph = chart[0].getView(context, "", "", graphMargins, xLabel);

        } else {

            final String[] xLabel = new String[7];
            final Calendar aCalendar = Calendar.getInstance();

            // Moves to the first day of the current month, keeping the current time of day; the
            // next step moves to that month's last day.
            aCalendar.set(Calendar.DATE, 1);
            final Date firstDateOfPreviousMonth = aCalendar.getTime();

            aCalendar.set(Calendar.DATE, aCalendar.getActualMaximum(Calendar.DATE));
            final Date lastDateOfPreviousMonth = aCalendar.getTime();

            // The span is one day shorter than the month, so a 30-day month gives steps of 29/6
            // days, about 4 days 20 hours, with labels from 01 to 30 of that month.
            final long dim = (lastDateOfPreviousMonth.getTime() - firstDateOfPreviousMonth.getTime()) / 6;

            for (int i = 0; i < xLabel.length; i++) {

                final Date time;

                if (i == 0) {
                    time = firstDateOfPreviousMonth;

                } else if (i == xLabel.length - 1) {
                    time = lastDateOfPreviousMonth;

                } else {
                    time = new Date(firstDateOfPreviousMonth.getTime() + i * dim);
                }

                String timeString = "";

                {
                    final Calendar c = GregorianCalendar.getInstance();
                    c.setTime(new Date(time.getTime()));

                    final int day = c.get(Calendar.DAY_OF_MONTH);
                    final int month = c.get(Calendar.MONTH);

                    timeString = String.format("%02d.%02d", day, month + 1);
                }

                xLabel[i] = timeString;
            }

            graph = chart[0].getView(context, "", "", graphMargins, xLabel);
        }

        return graph;
    }

    public GraphicalView getYearGraph(final Context context, final IChart[] chart,
                                      final boolean couldShowMeasures) {
        GraphicalView graph;

        if (couldShowMeasures) {

            final String[] xLabels = monthsTabNames;
            final String[] finalXLabels = new String[13];
            final Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));

            final int month = calendar.get(Calendar.MONTH);
            int tmpMonth;
            for (int i = 0; i < xLabels.length; i++) { // 12 elements in
                // tabName size
                tmpMonth = month + i;
                if (tmpMonth < xLabels.length) {
                    finalXLabels[i] = xLabels[tmpMonth];
                } else {
                    finalXLabels[i] = xLabels[tmpMonth - xLabels.length];
                }
            }

            // The thirteenth slot repeats the current month, so the axis begins and ends on it.
            finalXLabels[finalXLabels.length - 1] = monthsTabNames[month];

            graph = chart[0].getView(context, "", "", graphMargins, finalXLabels);

        } else {

            graph = chart[0].getView(context, "", "", graphMargins, monthsTabNames);
        }

        return graph;
    }
}

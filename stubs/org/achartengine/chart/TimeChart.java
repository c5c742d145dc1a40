// Stand-in for achartengine's TimeChart (not served by Maven Central): draws time series as lines and points with simple axis labels.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** A chart whose x values are times in milliseconds. Series are drawn in dataset order, each with the renderer of the same index. */
public class TimeChart {

    private static final long DAY = 24L * 3600 * 1000;
    /** How far from a point, in pixels, a screen coordinate still selects it. */
    private static final float SELECTION_RADIUS = 20;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    /** The plot area of the last draw; empty before the first one. */
    private final RectF plot = new RectF();

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** Maps a {x, y} data point to the {x, y} pixel of the last drawn plot area. There is one Y scale, so scale is not used. */
    public double[] toScreenPoint(double[] realPoint, int scale) {
        double[] range = range();
        double sx = plot.left + (realPoint[0] - range[0]) / (range[1] - range[0]) * plot.width();
        double sy = plot.bottom - (realPoint[1] - range[2]) / (range[3] - range[2]) * plot.height();
        return new double[]{sx, sy};
    }

    /** The data point nearest to the screen coordinate, within a few pixels, or null when none is that close. */
    public SeriesSelection getSeriesAndPointForScreenCoordinate(Point screenPoint) {
        SeriesSelection nearest = null;
        double best = SELECTION_RADIUS;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double[] p = toScreenPoint(new double[]{series.getX(i), series.getY(i)}, 0);
                double distance = Math.hypot(p[0] - screenPoint.getX(), p[1] - screenPoint.getY());
                if (distance <= best) {
                    best = distance;
                    // achartengine's SeriesSelection carries the series index, the point index and
                    // the x and y values, but the one made here holds nothing, so a caller learns
                    // only that some point lay within the radius, not which one.
                    nearest = new SeriesSelection();
                }
            }
        }
        return nearest;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int[] margins = renderer.getMargins();
        plot.set(x + margins[1], y + margins[0], x + width - margins[3], y + height - margins[2]);
        double[] range = range();

        if (renderer.isApplyBackgroundColor()) {
            paint.reset();
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }

        drawAxesAndLabels(canvas, range, x, width, y + height, paint);
        drawTitles(canvas, x, y, width, height, paint);

        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            drawSeries(canvas, dataset.getSeriesAt(s), seriesRenderer != null ? seriesRenderer : new XYSeriesRenderer(), paint);
        }
    }

    /** {xMin, xMax, yMin, yMax}: the renderer's bounds where set, the data's otherwise, never an empty span. */
    private double[] range() {
        double[] range = {renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getYAxisMin(), renderer.getYAxisMax()};
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                data[0] = Math.min(data[0], series.getX(i));
                data[1] = Math.max(data[1], series.getX(i));
                data[2] = Math.min(data[2], series.getY(i));
                data[3] = Math.max(data[3], series.getY(i));
            }
        }
        for (int i = 0; i < 4; i++) {
            if (Double.isNaN(range[i])) {
                range[i] = data[0] <= data[1] ? data[i] : 0;
            }
        }
        if (range[1] <= range[0]) {
            range[1] = range[0] + 1;
        }
        if (range[3] <= range[2]) {
            range[3] = range[2] + 1;
        }
        return range;
    }

    private void drawAxesAndLabels(Canvas canvas, double[] range, int x, int width, int bottom, Paint paint) {
        boolean axisRight = renderer.getYAxisAlign() == Paint.Align.RIGHT;
        float axisX = axisRight ? plot.right : plot.left;
        float textSize = renderer.getLabelsTextSize();

        paint.reset();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(renderer.getXLabelsAlign());
        // Below the axis, but kept inside the view when the bottom margin is too small for the text.
        float xLabelBaseline = Math.min(plot.bottom + textSize + 2, bottom - paint.descent());
        int xCount = renderer.getXLabels();
        SimpleDateFormat format = new SimpleDateFormat(range[1] - range[0] > DAY ? "dd.MM" : "HH:mm", Locale.getDefault());
        for (int i = 0; i < xCount; i++) {
            double value = xCount == 1 ? range[0] : range[0] + i * (range[1] - range[0]) / (xCount - 1);
            canvas.drawText(format.format(new Date((long) value)), (float) toScreenPoint(new double[]{value, 0}, 0)[0], xLabelBaseline, paint);
        }
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), (float) toScreenPoint(new double[]{label.getKey(), 0}, 0)[0], xLabelBaseline, paint);
        }

        int yCount = renderer.getYLabels();
        for (int i = 0; i < yCount; i++) {
            double value = yCount == 1 ? range[2] : range[2] + i * (range[3] - range[2]) / (yCount - 1);
            // Every value here gets one decimal, so 5 prints as "5.0" in an English locale, while
            // achartengine prints whole values without decimals unless a label format is set.
            drawYLabel(canvas, String.format(Locale.getDefault(), "%.1f", value), value, axisX, axisRight, x, width, paint);
        }
        for (Map.Entry<Double, String> label : renderer.getYTextLabels().entrySet()) {
            drawYLabel(canvas, label.getValue(), label.getKey(), axisX, axisRight, x, width, paint);
        }

        paint.setColor(renderer.getAxesColor());
        paint.setStrokeWidth(1);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        canvas.drawLine(axisX, plot.top, axisX, plot.bottom, paint);
    }

    /** Draws the label beside the Y axis, on the side away from the plot, kept inside the view. */
    private void drawYLabel(Canvas canvas, String text, double value, float axisX, boolean axisRight, int x, int width, Paint paint) {
        float sy = (float) toScreenPoint(new double[]{0, value}, 0)[1];
        if (renderer.isShowGridY()) {
            // Grid lines here take the axes colour, while achartengine's renderer keeps a separate
            // grid colour for them.
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(plot.left, sy, plot.right, sy, paint);
        }
        paint.setColor(renderer.getYLabelsColor());
        float textWidth = paint.measureText(text);
        float padding = renderer.getYLabelsPadding();
        float left = axisRight ? Math.min(axisX + padding, x + width - textWidth) : Math.max(axisX - padding - textWidth, x);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, left, sy + paint.getTextSize() / 3, paint);
    }

    private void drawTitles(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        float centre = x + width / 2f;
        if (!isEmpty(renderer.getChartTitle())) {
            canvas.drawText(renderer.getChartTitle(), centre, y + paint.getTextSize(), paint);
        }
        if (!isEmpty(renderer.getXTitle())) {
            canvas.drawText(renderer.getXTitle(), centre, y + height - 2, paint);
        }
        if (!isEmpty(renderer.getYTitle())) {
            paint.setTextAlign(Paint.Align.LEFT);
            // Here the Y title is drawn level, above the plot's top-left corner, while
            // achartengine turns it on its side beside the Y axis.
            canvas.drawText(renderer.getYTitle(), x + 2, plot.top - 4, paint);
        }
    }

    private void drawSeries(Canvas canvas, XYSeries series, XYSeriesRenderer seriesRenderer, Paint paint) {
        int count = series.getItemCount();
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            double[] p = toScreenPoint(new double[]{series.getX(i), series.getY(i)}, 0);
            xs[i] = (float) p[0];
            ys[i] = (float) p[1];
        }

        paint.reset();
        paint.setAntiAlias(true);
        if (count >= 2) {
            // Each fill here runs from the line down to the plot's bottom edge and no type is
            // read, while achartengine's FillOutsideLine types can also fill above the line or
            // only within bounds.
            for (XYSeriesRenderer.FillOutsideLine fill : seriesRenderer.getFillOutsideLines()) {
                Path area = new Path();
                area.moveTo(xs[0], plot.bottom);
                for (int i = 0; i < count; i++) {
                    area.lineTo(xs[i], ys[i]);
                }
                area.lineTo(xs[count - 1], plot.bottom);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.getColor());
                canvas.drawPath(area, paint);
            }
        }

        paint.setColor(seriesRenderer.getColor());
        if (count >= 2 && seriesRenderer.getLineWidth() > 0) {
            Path line = new Path();
            line.moveTo(xs[0], ys[0]);
            for (int i = 1; i < count; i++) {
                line.lineTo(xs[i], ys[i]);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            BasicStroke stroke = seriesRenderer.getStroke();
            paint.setPathEffect(stroke != null ? new DashPathEffect(stroke.getIntervals(), 0) : null);
            canvas.drawPath(line, paint);
            paint.setPathEffect(null);
        }

        float size = seriesRenderer.getPointStrokeWidth();
        if (size > 0) {
            for (int i = 0; i < count; i++) {
                if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
                    paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1, seriesRenderer.getLineWidth()));
                    canvas.drawCircle(xs[i], ys[i], size, paint);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(xs[i] - size / 2, ys[i] - size / 2, xs[i] + size / 2, ys[i] + size / 2, paint);
                }
            }
        }

        drawAnnotations(canvas, series, seriesRenderer, paint);
    }

    /** Each annotation is drawn centred above its point, on a box of the annotations background colour. */
    private void drawAnnotations(Canvas canvas, XYSeries series, XYSeriesRenderer seriesRenderer, Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTextSize(seriesRenderer.getAnnotationsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < series.getAnnotationCount(); i++) {
            String text = series.getAnnotationAt(i);
            if (isEmpty(text)) {
                continue;
            }
            double[] p = toScreenPoint(new double[]{series.getAnnotationX(i), series.getAnnotationY(i)}, 0);
            float cx = (float) p[0];
            float baseline = (float) p[1];
            float halfWidth = paint.measureText(text) / 2;
            float pad = 4;
            paint.setColor(seriesRenderer.getAnnotationsBackgroundColor());
            canvas.drawRect(cx - halfWidth - pad, baseline + paint.ascent() - pad, cx + halfWidth + pad, baseline + paint.descent() + pad, paint);
            paint.setColor(seriesRenderer.getAnnotationsColor());
            canvas.drawText(text, cx, baseline, paint);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

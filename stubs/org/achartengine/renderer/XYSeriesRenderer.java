// Stand-in for achartengine's XYSeriesRenderer (not served by Maven Central): how one series is drawn, only the members this app uses.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {

    /** A colour filled between the series line and an edge of the chart. */
    public static class FillOutsideLine {

        /**
         * Only BELOW of achartengine's several types; TimeChart here never reads the type.
         */
        public enum Type {
            /** From the line down to the bottom of the chart. */
            BELOW
        }

        private final Type type;
        private int color = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    private int color = Color.BLUE;
    private PointStyle pointStyle = PointStyle.POINT;
    private float pointStrokeWidth;
    private boolean fillPoints;
    private float lineWidth = 1;
    private BasicStroke stroke;
    private float annotationsTextSize = 10;
    private int annotationsColor = Color.LTGRAY;
    private int annotationsBackgroundColor = Color.TRANSPARENT;
    private final List<FillOutsideLine> fillOutsideLines = new ArrayList<>();

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    /** For CIRCLE the radius, for POINT the side; 0 draws no points. */
    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    /** 0 draws no line, only the points. */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    /** Null for a solid line. */
    public BasicStroke getStroke() {
        return stroke;
    }

    public void setAnnotationsTextSize(float annotationsTextSize) {
        this.annotationsTextSize = annotationsTextSize;
    }

    public float getAnnotationsTextSize() {
        return annotationsTextSize;
    }

    public void setAnnotationsColor(int annotationsColor) {
        this.annotationsColor = annotationsColor;
    }

    public int getAnnotationsColor() {
        return annotationsColor;
    }

    /** The app's customised achartengine had this: a box drawn behind each annotation text. */
    public void setAnnotationsBackgroundColor(int annotationsBackgroundColor) {
        this.annotationsBackgroundColor = annotationsBackgroundColor;
    }

    public int getAnnotationsBackgroundColor() {
        return annotationsBackgroundColor;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fillOutsideLines.add(fill);
    }

    public List<FillOutsideLine> getFillOutsideLines() {
        return fillOutsideLines;
    }
}

// Stand-in for achartengine's BasicStroke (not served by Maven Central): the dash pattern of a line.
package org.achartengine.renderer;

public class BasicStroke {

    public static final BasicStroke DOTTED = new BasicStroke(new float[]{2, 10});

    private final float[] intervals;

    private BasicStroke(float[] intervals) {
        this.intervals = intervals;
    }

    /** On/off lengths in pixels, as android.graphics.DashPathEffect takes them. */
    public float[] getIntervals() {
        return intervals.clone();
    }
}

// Stand-in for achartengine's GraphicalView (not served by Maven Central): a View that draws a TimeChart over its whole area.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.TimeChart;

/**
 * Unlike achartengine's: no pan or zoom.
 */
public class GraphicalView extends View {

    private final TimeChart chart;
    private final Paint paint = new Paint();

    public GraphicalView(Context context, TimeChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }
}

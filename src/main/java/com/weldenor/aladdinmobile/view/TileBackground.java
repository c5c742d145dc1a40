/*
 * Paints a tile as a filled rectangle with its top-right corner cut off diagonally, and fills that
 * cut triangle with a status color. The constructors and setDevice and setDeviceStatus resolve the
 * corner color from a color resource picked by one of two static mappers. One mapper reads a
 * DeviceStatus with an online flag, and the other reads a Device. The size comes only from the
 * setBounds overrides, and draw uses the stored width and height.
 */
package com.weldenor.aladdinmobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceStatus;
import com.weldenor.aladdincore.model.TileTheme;
import com.weldenor.aladdinmobile.R;

import java.util.Arrays;

/**
 * Drawable that makes a colored tile with a corner in a color representing underlying device's
 * state
 */
public class TileBackground extends Drawable {
    int baseColor;
    int cornerColor;
    int menuColor;
    /**
     * Side of the cut corner triangle in pixels, taken from the tile_corner_width dimension.
     */
    int cornerWidth;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set only by the setBounds overrides and zero until one of them is called.
     */
    int width;
    int height;
    boolean focused;

    public TileBackground(Context context, TileTheme theme, DeviceStatus status, boolean isOnline) {
        this(context, theme.getBackgroundColor(), getCornerColorIdForDeviceStatus(status, isOnline));
    }

    private static int getCornerColorIdForDeviceStatus(DeviceStatus status, boolean isOnline) {
        // Offline always wins. When online, ACTIVE, ERROR and INACTIVE each map to a color, and
        // any other status stays transparent.
        int result = android.R.color.transparent;
        if (!isOnline) {
            result = R.color.offline_tile_corner;
        } else {
            switch(status) {
                case ACTIVE:
                    result = R.color.active_tile_corner;
                    break;
                case ERROR:
                    result = android.R.color.transparent;
                    break;
                case INACTIVE:
                    result = R.color.offline_tile_corner;
                    break;
            }
        }
        return result;
    }

    public TileBackground(Context context) {
        this(context, 0xffededed, android.R.color.transparent);
    }

    public TileBackground(Context context, TileTheme theme) {
        this(context, theme.getBackgroundColor(), android.R.color.transparent);
    }

    public TileBackground(Context context, TileTheme theme, Device device){
        this(context, theme.getBackgroundColor(), getCornerColorIdForDevice(device));
    }

    private static int getCornerColorIdForDevice(Device device) {
        // Offline wins over a running app; an online device with no active app id gets no corner
        // color.
        return !device.isOnline() ? R.color.offline_tile_corner :
                device.getActiveAppID() != null ? R.color.running_app_tile_corner :
                        android.R.color.transparent;
    }

    public TileBackground(Context context, int baseColor, int cornerColorId) {
        paint.setStyle(Paint.Style.FILL);
        this.baseColor = baseColor;
        // The resource is resolved to a color value here; android.R.color.transparent resolves to
        // 0, which draw treats as no corner.
        cornerColor = context.getResources().getColor(cornerColorId);
        cornerWidth = (int) context.getResources().getDimension(R.dimen.tile_corner_width);
    }

    @Override
    public void draw(Canvas canvas) {
        // The base shape leaves out the top-right triangle; for example, width 200 and corner 20
        // run from (0,0) to (180,0), then diagonally to (200,20).
        Path mask = new Path();
        paint.setColor(baseColor);
        mask.moveTo(0, 0);
        mask.lineTo(width - cornerWidth, 0);
        mask.lineTo(width, cornerWidth);
        mask.lineTo(width, height);
        mask.lineTo(0, height);
        mask.close();
        canvas.drawPath(mask, paint);

        // The corner triangle fills exactly the piece cut from the base shape.
        if (cornerColor != 0) {
            mask = new Path();
            paint.setColor(cornerColor);
            mask.moveTo(width - cornerWidth, 0);
            mask.lineTo(width, 0);
            mask.lineTo(width, cornerWidth);
            mask.close();
            canvas.drawPath(mask, paint);
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Only the size is kept; the offset of the bounds is dropped, and drawing always starts at
        // (0,0).
        width = right - left;
        height = bottom - top;
    }

    @Override
    public void setBounds(Rect bounds) {
        width = bounds.right - bounds.left;
        height = bounds.bottom - bounds.top;
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public boolean setState(int[] stateSet) {
        // Sorted in place because binarySearch needs sorted input.
        Arrays.sort(stateSet);
        // Reports a change when the presence of state_focused differs from the stored flag; the
        // flag is then flipped and a redraw requested.
        boolean changed = ((Arrays.binarySearch(stateSet, android.R.attr.state_focused) >= 0) ^ focused);
        if (changed) {
            focused = focused ? false : true;
            invalidateSelf();
        }
        return changed;
    }

    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
    }

    public void setDevice(Device device, Context context){
        // Only the corner color changes; the base color stays as it was.
        cornerColor = context.getResources().getColor(getCornerColorIdForDevice(device));
        invalidateSelf();
    }

    public void setDeviceStatus(DeviceStatus status, boolean isOnline, Context context){
        cornerColor = context.getResources().getColor(getCornerColorIdForDeviceStatus(status, isOnline));
        invalidateSelf();
    }

}

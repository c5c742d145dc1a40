/*
 * Builds a dialog whose content is a grid of colour swatches supplied by ColorPickerAdapter.
 * Tapping a swatch turns the adapter item at that position into a colour, hands it to the listener
 * and dismisses the dialog.
 */
package com.weldenor.aladdinmobile.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.weldenor.aladdinmobile.adapter.ColorPickerAdapter;

/**
 * Dialog with a grid of colours; a tap reports the colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor, String title) {
        super(context);
        setTitle(title);
        final ColorPickerAdapter adapter = new ColorPickerAdapter(context);
        GridView grid = new GridView(context);
        // 8dp converted to pixels; used as padding on all sides and, halved, as the vertical gap
        // between rows.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        grid.setPadding(padding, padding, padding, padding);
        // AUTO_FIT with 32dp columns fits as many columns as the width allows, and STRETCH_SPACING
        // gives the leftover width to the gaps instead of the cells.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (32 * context.getResources().getDisplayMetrics().density));
        grid.setStretchMode(GridView.STRETCH_SPACING);
        grid.setVerticalSpacing(padding / 2);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are hex digits without '#'; the prefix is added so Color.parseColor
                // accepts them, e.g. "FF0000" becomes "#FF0000".
                listener.colorChanged(Color.parseColor("#" + adapter.getItem(position)));
                dismiss();
            }
        });
        setContentView(grid);
    }
}

/*
 * Feeds a grid or list of color swatches from a fixed palette of six-digit hex color strings, each
 * shown as a square ImageView filled with that color. getItem returns the hex string at a
 * position.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorPickerAdapter extends BaseAdapter {
    Context context;
    List<String> colorList;

    public ColorPickerAdapter(Context context){
        this.context = context;
        setColorsList();
    }

    private void setColorsList(){
        String[] colors = {"001A5A", "420077", "AC005E", "800000", "80781A", "BD8A00", "BF4D00", "5C3820", "564926",
                "0E8F0E", "004200", "003042", "005072", "909090", "FF0D00", "002378", "FCE8B3", "58009F", "EA3397",
                "BE0000", "BFB426", "FCB800", "FF6600", "7A4A2B", "737833", "13BF13", "005800", "004058", "0077AA",
                "BFBFBF", "FFFFFF", "324D8D", "351152", "83427D", "E93398", "FF0000", "FFF033", "FDC633", "FF8533",
                "956E55", "8F935C", "337933", "336679", "009FE3", "CBCBCB", "ECECEC", "000000", "667BAE"};
        // Copied into an ArrayList, so the list is a separate, resizable copy rather than a
        // fixed-size view of the array.
        colorList = new ArrayList<String>(Arrays.asList(colors));
    }

    @Override
    public int getCount() {
        return colorList.size();
    }

    @Override
    public Object getItem(int position) {
        return colorList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView colorField;

        // Recycled views are cast to ImageView, since every view this adapter returns is one.
        if (convertView == null) {
            colorField = new ImageView(context);
        } else {
            colorField = (ImageView) convertView;
        }
        setColorField(colorField, position);

        return colorField;
    }

    private void setColorField(ImageView colorField, int position) {
        // Converts 23 dp to pixels for the screen's density, e.g. a density of 2.0 gives 46 px;
        // the swatch uses that size for both width and height.
        int colorSideSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, context.getResources().getDisplayMetrics());
        int colorSize = colorSideSize;
        AbsListView.LayoutParams vp = new AbsListView.LayoutParams(
                colorSize,
                colorSize);
        colorField.setLayoutParams(vp);
        colorField.setScaleType(ImageView.ScaleType.CENTER_CROP);
        colorField.setMaxHeight(colorSize);
        colorField.setMaxWidth(colorSize);
        // The palette entries have no leading '#', which Color.parseColor needs, so it is added
        // here.
        colorField.setBackgroundColor(Color.parseColor("#"+colorList.get(position)));

    }
}

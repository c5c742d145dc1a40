/*
 * Form element that shows a label with a colour swatch and a grid of colours that can be shown or
 * hidden; picking a grid entry stores it as an [r,g,b] array string. The constructor reads the
 * label, name and default from the field definition, replaces the default with the saved arg under
 * the same name, then draws the swatch. Clicking the label shows or hides the grid, and each pick
 * updates the value and redraws the swatch. getArgs emits the value as "name":value for the form's
 * args object.
 */
package com.weldenor.aladdinmobile.form;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.ColorPickerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View element to be add to the dynamic form
 */
public class ColorPicker implements DynamicFormElement{
    /**
     * defaultValue holds the current value as raw JSON text, for example [255,0,0], and is null
     * until a default, a saved arg or a pick provides one.
     */
    private String label, name, defaultValue, params;
    private Context context;
    private ColorPickerAdapter colorPickerAdapter;
    private View view;

    /**
     * Color picker element contructor
     * @param context
     * @param json
     * @param args
     */
    public ColorPicker(Context context, JSONObject json, JSONObject args){
        this.context = context;
        colorPickerAdapter = new ColorPickerAdapter(context);
        // Inflated without a parent, so the form adds it later through getView.
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.color_picker, null);
        final GridView gridViewColors = (GridView)view.findViewById(R.id.color_picker);
        final TextView color_textview = (TextView)view.findViewById(R.id.scene_icon);
        // Params are parsed before args because parseArgsJson looks up the saved value by the name
        // read here.
        parseParamsJson(json);
        parseArgsJson(args);
        color_textview.setText(label);
        showColor(color_textview);

        color_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between VISIBLE and GONE; any other state, such as INVISIBLE, becomes
                // VISIBLE.
                if(gridViewColors.getVisibility() == View.VISIBLE){
                    gridViewColors.setVisibility(View.GONE);
                }
                else{
                    gridViewColors.setVisibility(View.VISIBLE);
                }


            }
        });
        gridViewColors.setAdapter(colorPickerAdapter);
        gridViewColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The value is stored before redrawing, so the swatch shows the new pick.
                saveColorChoice(position);
                showColor(color_textview);
            }
        });


    }
    @Override
    public String save() {
        // Name, label and value are inserted as raw text, without added quoting.
        return "{\"name\":"+name+",\"type\":\"color\",\"default\":"+defaultValue+",\"label\":"+label+"}";
    }

    @Override
    public View getView() {
        return view;
    }

    public void saveColorChoice(int position) {
        Toast.makeText(context, "Color: " + colorPickerAdapter.getItem(position), Toast.LENGTH_SHORT).show();
        // Stores the chosen colour as the new value, an [r,g,b] array as the action summary reads it.
        int color = Color.parseColor("#" + colorPickerAdapter.getItem(position));
        // Example: an item that parses as #FF8000 gives [255,128,0]. Color.parseColor throws
        // IllegalArgumentException for an item that is not a valid colour string.
        defaultValue = "[" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + "]";

    }

    /**
     * Shows the current value as a swatch beside the label.
     */
    private void showColor(TextView textView) {
        try {
            // The value must be a JSON array of at least three integers; a missing value or
            // non-array text lands in the catch and clears the swatch.
            JSONArray rgb = new JSONArray(defaultValue);
            // mutate gives this swatch its own drawable state, so the colour filter does not tint
            // other users of the same resource.
            Drawable swatch = context.getResources().getDrawable(R.drawable.selected_color_icon).mutate();
            swatch.setColorFilter(Color.rgb(rgb.getInt(0), rgb.getInt(1), rgb.getInt(2)), PorterDuff.Mode.SRC_IN);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, swatch, null);
        } catch (JSONException | NullPointerException e) {
            // Passing all nulls removes any swatch drawn earlier.
            textView.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public void parseParamsJson(JSONObject json) {
        // The whole definition is kept as text for getParams.
        params = json.toString();
        try {
            // Label and name are required. If label is missing, the exception is only printed, and
            // default and name are left unread.
            label = json.getString("label");
            // A definition without a default leaves the value null, so isValid fails until a
            // colour is picked.
            defaultValue = json.optString("default", null);
            name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getArgs() {
        // Example: name light with value [255,0,0] gives "light":[255,0,0].
        return "\"" + name + "\":" + defaultValue;
    }

    @Override
    public void parseArgsJson(JSONObject json) {
        if (json != null && json.has(name)) {
            // A saved arg overrides the definition's default. The value is converted with
            // toString, so a JSON array arg keeps its array text.
            defaultValue = json.opt(name).toString();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isValid() {
        // Valid once it has a colour, from the definition's default or chosen.
        return defaultValue != null;
    }
}

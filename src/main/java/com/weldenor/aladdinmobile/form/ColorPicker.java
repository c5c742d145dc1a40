package com.weldenor.aladdinmobile.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.ColorPickerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View element to be add to the dynamic form
 */
public class ColorPicker implements DynamicFormElement{
    private String label, name, defaultValue;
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
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.color_picker, null);
        final GridView gridViewColors = (GridView)view.findViewById(R.id.color_picker);
        TextView color_textview = (TextView)view.findViewById(R.id.scene_icon);
        // label is still null here because parseParamsJson is never called in this constructor, so
        // the label text is empty.
        color_textview.setText(label);

        color_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                saveColorChoice(position);
            }
        });


    }
    @Override
    public String save() {
        // The values are inserted without quotes, so the output is valid JSON only when they
        // already carry their own quoting.
        return "{\"name\":"+name+",\"type\":\"color\",\"default\":"+defaultValue+",\"label\":"+label+"}";
    }

    @Override
    public View getView() {
        return view;
    }

    public void saveColorChoice(int position) {
        Toast.makeText(context, "Color: " + colorPickerAdapter.getItem(position), Toast.LENGTH_SHORT).show();
        // Stores the chosen adapter item as the new default value.
        defaultValue = String.valueOf(colorPickerAdapter.getItem(position));

    }

    @Override
    public String getParams() {
        return null;
    }

    @Override
    public void parseParamsJson(JSONObject json) {
        try {
            label = json.getString("label");
            defaultValue = json.getString("default");
            name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getArgs() {
        // Returns null, so BaseDynamicForm.createArgsResult appends the text "null" for this
        // element.
        return null;
    }

    @Override
    public void parseArgsJson(JSONObject json) {

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isValid() {
        // Always valid, so this element never blocks a save.
        return true;
    }
}

/*
 * Provides a text field element whose label, suffix, default text and optional numeric range come
 * from its params JSON, with its input type chosen by the form mode. The constructor parses params
 * before args, since the args lookup reads the stored params. The field's starting text is then
 * the stored arg, or else the default. The typed text becomes the arg, and the element counts as
 * valid only while the field holds text.
 */
package com.weldenor.aladdinmobile.form;

import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.manager.TextManager;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFormInputExpanded implements DynamicFormElement {

    private View view;
    private EditText value_tv;

    private String params;

    private String value, name, defaultValue, suffix, label;
    private int min, max;
    private boolean isGLobalAction;

    public DynamicFormInputExpanded(Context context, JSONObject object, JSONObject values_object, boolean isGLobalAction, String type) {

        parseParamsJson(object);
        parseArgsJson(values_object);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate your custom layout
        view = inflater.inflate(R.layout.custom_form_input, null);

        TextView suffix_tv = (TextView) view.findViewById(R.id.suffix);
        TextView label_tv = (TextView) view.findViewById(R.id.label);
        label_tv.setText(label);

        suffix_tv.setText(suffix);

        value_tv = (EditText) view.findViewById(R.id.value_edittext);
        value_tv.setGravity(Gravity.CENTER_VERTICAL);

        this.isGLobalAction = isGLobalAction;

        // Global-action fields take any text; device fields use a phone keypad, and
        // DigitsKeyListener limits entry to the digits 0 to 9.
        if(isGLobalAction) {
            value_tv.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else {
            value_tv.setInputType(InputType.TYPE_CLASS_PHONE);
            DigitsKeyListener digitsKeyListener = new DigitsKeyListener();
            value_tv.setKeyListener(digitsKeyListener);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            //Override the copy&paste context menu
            value_tv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
                    menu.clear();
                }
            });
        }else{
            //Override the copy&paste Action Mode
            value_tv.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
            // setSize runs only in this Honeycomb-and-later branch, so older devices keep the
            // layout's line count.
            setSize(type);
        }

        // Absent bounds parse to 0, so max 0 means no range: min 1, max 100 installs
        // InputFilterRange(1, 100), while min 5, max 3 installs nothing. setFilters replaces the
        // whole filter array, so this also removes the three-character limit set for "wideinput".
        if (min <= max && max != 0)
            value_tv.setFilters(new InputFilter[]{new InputFilterRange(min, max)});

        // A stored arg, even an empty one, wins; the default is used only when no arg was found
        // and TextManager does not report it empty.
        if (value == null) {
            if (!TextManager.isEmpty(defaultValue)) {
                value_tv.setText(defaultValue);
            }
        } else {
            value_tv.setText(value);
        }

    }

    /**
     * Maps the type to the field's shape: "textarea" shows 10 lines, "wideinput" shows one line
     * capped at three characters, and anything else shows one line.
     */
    private void setSize(String type) {
        int size = 1;
        if (type.equals("textarea")) {
            size = 10;
        }else if (type.equals("wideinput")){
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(3);
            value_tv.setFilters(FilterArray);
        }
        value_tv.setLines(size);
    }

    @Override
    public String save() {
        String args = "\"params\": [" + params + "]" + ", \"args\":{ \"" + name
                + "\" : \"" + value_tv.getText().toString() + "\"}";
        return args;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public String getArgs() {
        // The text is quoted unchanged, so a device field's digits still go out as a JSON string,
        // e.g. "port" : "8080".
        return "\"" + name + "\" : \"" + value_tv.getText().toString() + "\"";
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void parseParamsJson(JSONObject object) {

        params = object.toString();

        try {
            // If "name" is missing, parsing stops here with min and max at 0 and the string fields
            // null.
            name = object.getString("name");
            // optString gives "" for an absent key, which maps to 0; a non-numeric value throws
            // NumberFormatException, which the JSONException handler does not catch.
            String stringMin = object.optString("min");
            if(TextUtils.isEmpty(stringMin))
                min = 0;
            else min = Integer.parseInt(stringMin);

            String stringMax = object.optString("max");
            if(TextUtils.isEmpty(stringMax))
                max = 0;
            else max = Integer.parseInt(stringMax);

            defaultValue = object.has("default") ? object.getString("default") : "";
            label = object.has("label") ? object.getString("label") : "";
            suffix = object.has("suffix") ? object.getString("suffix") : "";

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseArgsJson(JSONObject object) {
        if (object != null) {
            try {
                // Needs params already set; a key absent from the args object is logged and leaves
                // value null, so the default text applies.
                JSONObject json = new JSONObject(params);
                String key = json.getString("name");
                value = object.getString(key);
            } catch (JSONException e) {
                CrashlyticsLog.e("DynamicFormInput", e.getMessage());
            }
        }
    }

    @Override
    public boolean isValid() {
        return !value_tv.getText().toString().isEmpty();
    }

}

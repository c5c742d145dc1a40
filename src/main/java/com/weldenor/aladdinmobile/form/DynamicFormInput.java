/*
 * Provides a text field element whose label and unit come from its params JSON and whose typed
 * text becomes its arg. The constructor must parse params before args, because parseArgsJson reads
 * the stored params string to find its key. Copy and paste menus are suppressed on the field, and
 * the element counts as valid only while the field holds text.
 */
package com.weldenor.aladdinmobile.form;

import android.content.Context;
import android.os.Build;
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
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFormInput implements DynamicFormElement {

    private View view;
    private EditText value_tv;

    private String params;

    private String value, name, unit, level;
    private String label;

    public DynamicFormInput(Context context, JSONObject object, JSONObject values_object) {

        parseParamsJson(object);
        parseArgsJson(values_object);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate your custom layout
        view = inflater.inflate(R.layout.custom_form_input, null);

        TextView suffix_tv = (TextView) view.findViewById(R.id.suffix);
        TextView label_tv = (TextView) view.findViewById(R.id.label);
        label_tv.setText(label);

        suffix_tv.setText(unit);

        value_tv = (EditText) view.findViewById(R.id.value_edittext);
        value_tv.setGravity(Gravity.CENTER_VERTICAL);

        // Below Honeycomb the long-press context menu is emptied; from Honeycomb on, returning
        // false from onCreateActionMode keeps the selection action mode from starting, so no copy
        // or paste is offered.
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
        }
    }

    @Override
    public String save() {
        // Example: name "host" and text "srv1" give "params": [{...}], "args":{ "host" : "srv1"}.
        String args = "\"params\": [" + params + "]" + ", \"args\":{ \"" + name
                + "\" : \"" + value_tv.getText().toString() + "\"}";
        return args;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public String getArgs() {
        // Only the "name" : "text" pair, which DynamicForm joins into its args object.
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
            // A missing "name" throws here and ends parsing, leaving label, unit and level null;
            // otherwise present optional keys are read and absent ones become empty strings.
            name = object.getString("name");
            label = object.has("label") ? object.getString("label") : "";
            unit = object.has("unit") ? object.getString("unit") : "";
            level = object.has("level") ? object.getString("level") : "";

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseArgsJson(JSONObject object) {
        if (object != null) {
            try {
                // The key is re-read from params, so this needs parseParamsJson first; a key
                // absent from the args object is logged and leaves value null.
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
        // Empty text fails, which makes DynamicForm show its fields-not-filled dialog.
        return ! value_tv.getText().toString().isEmpty();
    }

}

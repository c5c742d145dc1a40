/*
 * Builds a text input form field from JSON params, with an optional integer range filter, a label
 * and a suffix. Params and args are parsed before inflation, so the stored value or the default is
 * known when the field is filled. The stored value may come wrapped in a JSON "data" object, which
 * parseArgsJson unwraps. The field blocks the text-selection action menu, and it counts as valid
 * only while it holds text.
 */
package com.weldenor.aladdinmobile.form;

import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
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

public class DynamicFormTextArea implements DynamicFormElement {

    private String params;
    private View view;
    private EditText value_tv;
    private String value;
    private String defaultValue;
    private String label;
    private String name;
    private String suffix;
    private int min;
    private int max;

    public DynamicFormTextArea(Context context, JSONObject jsonParams, JSONObject jsonArgs) {
        parseParamsJson(jsonParams);
        // A stored arg sets value, which later takes priority over defaultValue when the field is
        // filled.
        parseArgsJson(jsonArgs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.custom_form_textarea, null);
        TextView suffix_tv = (TextView) view.findViewById(R.id.suffix);
        TextView label_tv = (TextView) view.findViewById(R.id.label);
        label_tv.setText(label);
        suffix_tv.setText(suffix);
        value_tv = (EditText) view.findViewById(R.id.value_edittext);
        // Both branches suppress the copy/paste menu. Older platforms clear the context menu;
        // newer ones return false from onCreateActionMode, so no selection action mode is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            value_tv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.clear();
                }
            });
        } else {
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
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            });
        }

        // The filter is added only for a real range. For example, min 5 and max 30 install it,
        // while absent bounds (both 0) or min above max leave input unrestricted.
        if (min <= max && max!=0) {
            value_tv.setFilters(new InputFilter[]{new InputFilterRange(min, max)});
        }
        // A stored value wins over the default. With neither present, the field keeps whatever the
        // layout provides.
        if (value == null) {
            if (!TextManager.isEmpty(defaultValue)) {
                value_tv.setText(defaultValue);
            }
        } else {
            value_tv.setText(value);
        }

    }


    @Override
    public String save() {
        // Sends the raw text as a string. For name "temp" with "21" typed, the args part is {
        // "temp" : "21"}.
        String toReturn = "\"params\": [" + params + "], \"args\":{ \"" + name + "\" : \"" + value_tv.getText().toString() + "\"}";
        return toReturn;
    }


    @Override
    public String getParams() {
        return params;
    }


    @Override
    public String getArgs() {

        String toReturn = "\"" + name + "\" : \"" + value_tv.getText().toString() + "\"";
        return toReturn;
    }

    @Override
    public boolean isValid() {
        // Any non-empty text passes; the range filter is what limits the content.
        return !value_tv.getText().toString().isEmpty();
    }


    @Override
    public View getView() {
        return view;
    }


    @Override
    public void parseParamsJson(JSONObject json) {

        params = json.toString();

        try {
            this.name = json.getString("name");
            // optString gives an empty string for an absent key, which maps to a bound of 0, the
            // value that disables the filter.
            String minString = json.optString("min");
            if(TextUtils.isEmpty(minString)){
                this.min = 0;
            }
            else{
                this.min = Integer.parseInt(minString);
            }
            String maxString = json.optString("max");
            if(TextUtils.isEmpty(maxString)){
                this.max = 0;
            }
            else{
                this.max = Integer.parseInt(maxString);
            }

            // The has() checks turn absent keys into empty strings instead of exceptions.
            this.defaultValue = json.has("default") ? json.getString("default") : "";
            this.label = json.has("label") ? json.getString("label") : "";
            this.suffix = json.has("suffix") ? json.getString("suffix") : "";

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void parseArgsJson(JSONObject json) {
        if (json != null) {
        	
        	String name;
        	try{
        		// The name is read again from the stored params text; this local shadows the
        		// field. A missing name or arg is logged, and value stays null, so the default is
        		// used.
        		JSONObject jsonArgs = new JSONObject(params);
    			name = jsonArgs.getString("name");
    			value = json.getString(name);
			} catch (JSONException e) {
				CrashlyticsLog.e("DynamicFormTextArea", e.getMessage());
				return;
			}
        	try{
	
    			// A value such as {"data":{"temp":"21"}} becomes "21" for name "temp". If the text
    			// is not JSON, or "data" or the name is missing, this throws before any
    			// assignment, so value is kept as read.
    			JSONObject jsonObj = new JSONObject(value);//value may wrap the real one in a "data" object
    			value = jsonObj.getJSONObject("data").getString(name);
    			
        	} catch (JSONException e) {
    			//Format not data --> Nothing to do
        	}
        }
    }


    @Override
    public String getName() {
        return name;
    }
}

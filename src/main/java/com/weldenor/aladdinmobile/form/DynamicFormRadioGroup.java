/*
 * Provides a single-choice element built from the "values" object in its params, where each entry
 * key carries a display label and a value sent as the arg. Though the class extends RadioGroup,
 * its buttons go into the radioGroup inside an inflated layout, and getView returns that layout.
 * The constructor parses params, then args, sets context and finds radioGroup before setChoice,
 * which needs all of them. The checked button's key is mapped through valueMap to form the arg.
 */
package com.weldenor.aladdinmobile.form;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldenor.aladdinmobile.R;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFormRadioGroup extends RadioGroup implements DynamicFormElement {

    // Keeps only the toggle button with the checked id in the checked state
    static final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            for (int i = 0; i < group.getChildCount(); i++) {
                // The cast assumes every child is a ToggleButton; any other child throws
                // ClassCastException.
                ToggleButton view = (ToggleButton) group.getChildAt(i);
                view.setChecked(view.getId() == checkedId);
            }
        }
    };

    private View view;

    private String name;
    private String label;
    private String unit;
    private String values;
    private String defaultVal;

    private String args;
    private String params;
    private Context context;
    private String value;

    /**
     * Both maps are keyed by the entry keys under "values": labelMap holds the button text and
     * valueMap the value sent as the arg.
     */
    private Map<String, String> labelMap;
    private Map<String, String> valueMap;
    private RadioGroup radioGroup;
    private EditText value_tv;

    public DynamicFormRadioGroup(Context context, JSONObject object, JSONObject values_json) {
        super(context);
        parseParamsJson(object);
        parseArgsJson(values_json);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate your custom layout
        view = inflater.inflate(R.layout.custom_form_radio, null);

        TextView title_tv = (TextView) view.findViewById(R.id.title);

        title_tv.setText(label);

        radioGroup = ((RadioGroup) view.findViewById(R.id.radioGroup));

        setChoice();
    }

    @Override
    public String save() {
        return "";
    }

    @Override
    public View getView() {
        return view;
    }

    private void setChoice() {
        // HashMap iteration order is unspecified, so buttons may appear in a different order from
        // the JSON.
        for (Map.Entry<String, String> e : labelMap.entrySet()) {
            String radioValue = e.getValue();
            String key = e.getKey();
            RadioButton radioBtn = new RadioButton(context);
            radioBtn.setText(radioValue);
            radioBtn.setTextColor(Color.BLACK);
            radioBtn.setTag(key);
            // "default" names a key, not a value: for
            // {"a":{"label":"Low","value":"1"},"b":{"label":"High","value":"2"}} with default "b"
            // and no stored arg, s is "2" and High is checked.
            String s = value == null ? valueMap.get(defaultVal) : value;
            radioGroup.addView(radioBtn);
            String comp = valueMap.get(key);
            // check follows addView because RadioGroup gives an added RadioButton without an id a
            // generated one.
            if (comp != null && comp.equals(s))
                radioGroup.check(radioBtn.getId());
        }
    }

    @Override
    public void parseParamsJson(JSONObject object) {
        params = object.toString();
        try {
            valueMap = new HashMap<>();
            labelMap = new HashMap<>();
            name = object.optString("name");
            label = object.optString("label");
            unit = object.optString("unit");
            defaultVal = object.optString("default");
            values = object.optString("values");

            // A missing or non-object "values" throws here and leaves both maps empty, so no
            // buttons appear. An entry that is not an object or lacks "label" is skipped, and one
            // lacking only "value" keeps its label without a value.
            JSONObject jsonVal = object.getJSONObject("values");
            Iterator<String> iter = jsonVal.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    JSONObject value = jsonVal.getJSONObject(key);
                    labelMap.put(key, value.getString("label"));
                    valueMap.put(key, value.getString("value"));

                } catch (JSONException e) {
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public String getArgs() {
        // With nothing checked the id is -1: findViewById returns null, indexOfChild gives -1 and
        // getChildAt(-1) returns null, which takes the fallback below.
        int checkedID = radioGroup.getCheckedRadioButtonId();
        View radioButton = radioGroup.findViewById(checkedID);
        int radioId = radioGroup.indexOfChild(radioButton);
        // With nothing checked the arg is the value of the "default" key, or empty if there is none.
        String selection = valueMap.containsKey(defaultVal) ? valueMap.get(defaultVal) : "";
        RadioButton btn = (RadioButton) radioGroup.getChildAt(radioId);
        if(btn == null)
            return "\"" + name + "\" : \"" + selection + "\"";
        else
            selection =  valueMap.get(btn.getTag());
        return "\"" + name + "\" : \"" + selection + "\"";
    }

    @Override
    public void parseArgsJson(JSONObject object) {
        if (object != null) {
            try {
                JSONObject json = new JSONObject(params);
                String key = json.getString("name");
                value = object.getString(key);
            } catch (JSONException e) {
                CrashlyticsLog.e("DynamicFormInput", e.getMessage());
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isValid() {
        // Always valid, since getArgs falls back to the default when nothing is checked.
        return true;
    }
}

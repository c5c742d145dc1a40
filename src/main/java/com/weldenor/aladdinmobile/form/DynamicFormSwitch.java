/*
 * Builds an on/off form field from JSON params and writes its state back as JSON text. Params and
 * args are parsed before the layout is inflated, so isOn already holds the default or stored state
 * when it is applied to the switch. save and getArgs read the switch again each time they are
 * called. Four specific field names use bare booleans; all other names use "on"/"off" strings.
 */
package com.weldenor.aladdinmobile.form;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFormSwitch implements DynamicFormElement {

    private String params;
    private View view;
    private boolean isOn;
    private String label;
    private String name;

    private SwitchCompat switch_s;

    public DynamicFormSwitch(Context context, JSONObject jsonParams, JSONObject jsonArgs) {

        // Parsing comes first because the label and initial state are applied to the views just
        // below.
        parseParamsJson(jsonParams);
        parseArgsJson(jsonArgs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = inflater.inflate(R.layout.custom_form_switch, null);

        TextView switch_label_tv = (TextView) view.findViewById(R.id.switch_label);
        switch_label_tv.setText(label);

        switch_s = (SwitchCompat) view.findViewById(R.id.switcher);
        switch_s.setChecked(isOn);

    }

    @Override
    public String save() {
        isOn = switch_s.isChecked();
        // The args part always uses the key "state", not the field's name. A checked switch gives
        // { "state" : "on"}.
        String toReturn = "\"params\": [" + params + "], \"args\":{ \"state\" : \"" + (isOn ? "on" : "off") + "\"}";
        return toReturn;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void parseParamsJson(JSONObject json) {

        params = json.toString();

        try {
            this.label = json.optString("label");
            this.name = json.getString("name");
            // A missing "default", or the text "on", starts the switch on. Any other text starts
            // it off.
            this.isOn = json.optString("default", "on").equals("on");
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
        isOn = switch_s.isChecked();
        String toReturn;
        // These four names carry a JSON boolean: a checked "relay" gives "relay" : true, while a
        // checked "power" gives "power" : "on".
        if (name.equals("relay_button") || name.equals("privacy_button") || name.equals("enable") || name.equals("relay")) {
            toReturn = "\"" + name + "\" : " + isOn;
        } else {
            toReturn = "\"" + name + "\" : \"" + (isOn ? "on" : "off") + "\"";
        }
        return toReturn;

    }

    @Override
    public void parseArgsJson(JSONObject json) {
        if (json != null) {
            try {
                String isOnString = json.getString(name);
                // Reads the same two formats getArgs writes: "true" for the four boolean names,
                // "on" for the others, both ignoring case.
                if (name.equals("relay_button") || name.equals("privacy_button") || name.equals("enable") || name.equals("relay")) {
                    this.isOn = isOnString.equalsIgnoreCase("true");
                } else {
                    this.isOn = isOnString.equalsIgnoreCase("on");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

}

/*
 * Builds a drop-down form field from a JSON description and reports the chosen option back as JSON
 * text. The constructor inflates the layout first, because parseParamsJson needs the spinner and
 * context to build its adapter. parseParamsJson then fills two maps between option labels and
 * option values and shows the labels in the spinner. parseArgsJson can then move the selection to
 * a stored value. save and getArgs turn the selected label back into its value through
 * labelValueMap.
 */
package com.weldenor.aladdinmobile.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.commoninterface.utils.BaseTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFormSpinner implements DynamicFormElement {

    private String label;
    private String name;
    private String params;
    private String defaultValue;

    private View view;
    private Spinner spinner;
    private ArrayAdapter<String> adapter;

    private Context context;

    /**
     * Keyed by label and insertion-ordered, so the drop-down keeps the order the options were read
     * in. A repeated label keeps only its last value.
     */
    private Map<String, String> labelValueMap;
    /**
     * Reverse lookup from value to label, used to turn a default or stored value into a spinner
     * position. A repeated value keeps its last label.
     */
    private Map<String, String> valueLabelMap;

    private JSONObject paramsJson;

    public DynamicFormSpinner(Context context, JSONObject jsonParams, JSONObject jsonArgs) {
        this.context = context;
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_form_spinner, null);
        spinner = (Spinner) view.findViewById(R.id.spinner);

        paramsJson = jsonParams;
        // Params must be parsed before args, since parseArgsJson relies on name, valueLabelMap and
        // the adapter set up here.
        parseParamsJson(jsonParams);
        parseArgsJson(jsonArgs);

        TextView label_tv = (TextView) view.findViewById(R.id.label);
        label_tv.setText(label);
    }

    @Override
    public String save() {
        // Produces a fragment rather than a whole object. For name "mode" with label "Eco" mapped
        // to "2", the args part is { "mode" : "2"}.
        String toReturn = "\"params\": [" + params + "], \"args\":{ \"" + name + "\" : \"" + labelValueMap.get(spinner.getSelectedItem().toString()) + "\"}";
        return toReturn;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void parseParamsJson(JSONObject json) {
        try {
            // The whole params object is kept as text so save and getParams can echo it unchanged.
            params = json.toString();
            label = json.getString("label");
            this.valueLabelMap = new HashMap<String, String>();
            this.labelValueMap = new LinkedHashMap<String, String>();
            name = json.getString("name");

            // A missing "default" throws here and jumps to the outer catch before the adapter is
            // built.
            defaultValue = json.getString("default");

            JSONObject jsonVal = json.getJSONObject("values");

            Iterator<String> iter = jsonVal.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                try {
                    JSONObject value = jsonVal.getJSONObject(key);
                    // Each entry of "values" must be an object with both "label" and "value". If
                    // either lookup throws, the entry is skipped before anything is put, so the
                    // two maps stay in step.
                    labelValueMap.put(value.getString("label"), value.getString("value"));
                    valueLabelMap.put(value.getString("value"), value.getString("label"));
                } catch (JSONException e) {
                    // Malformed entries are skipped
                }
            }

            // The drop-down lists the labels in the order they are read from the params.
            List<String> keyList = new ArrayList<String>(this.labelValueMap.keySet());
            adapter = new ArrayAdapter<>(context, R.layout.custom_spinner_dropdown_item, R.id.text1, keyList);
                    
            adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // With labels [Off, Eco, Max], a default of "1" selects Eco by position. A default of
            // "eco" is mapped to its label and then to that label's position.
            spinner.setSelection(BaseTextUtils.isNumeric(defaultValue) ? Integer.parseInt(defaultValue) : adapter.getPosition(valueLabelMap.get(defaultValue))); //numeric default is a position, otherwise a value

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
    	String toReturn = "\"" + name + "\" : \"" + labelValueMap.get(spinner.getSelectedItem().toString()) + "\"";
        return toReturn;
    }

    @Override
    public void parseArgsJson(JSONObject json) {
        if (json != null) {
            try {
                String current = json.getString(name);
                // Goes from stored value to label to position. An unknown value yields a negative
                // position, so the default selection set during params parsing stays.
                int position = adapter.getPosition(valueLabelMap.get(current));
                if (position >= 0) {
                    spinner.setSelection(position);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean isValid() {
        // Any selection counts as valid.
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

}

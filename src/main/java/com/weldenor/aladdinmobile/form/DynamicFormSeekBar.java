/*
 * Provides a slider element whose range, step, labels and starting value come from its params
 * JSON. The bar runs from 0 to max minus min, and sampleSizeSeekBarCorrection holds min, so each
 * shown or emitted value is progress plus min. The starting value is a stored arg if one exists,
 * else the values argument, else the default capped at max. While the bar moves, progress snaps to
 * multiples of step.
 */
package com.weldenor.aladdinmobile.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFormSeekBar implements DynamicFormElement {

    private View view;
    private String params;
    private SeekBar seekbar;
    private TextView value_tv;

    private String min, max, sublabel1, sublabel2, sublabel3,
            label, step, defaultValue, suffix, name;

    private int sampleSizeSeekBarCorrection = 0;

    public DynamicFormSeekBar(Context context, JSONObject object, Integer values, JSONObject args_values) {
        parseParamsJson(object);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate your custom layout
        view = inflater.inflate(R.layout.custom_form_seekbar, null);

        seekbar = (SeekBar) view.findViewById(R.id.seekbar);

        TextView label_tv = (TextView) view.findViewById(R.id.label);
        label_tv.setText(label);

        TextView sublabel1_tv = (TextView) view.findViewById(R.id.subLabel1);
        sublabel1_tv.setText(sublabel1);

        TextView sublabel2_tv = (TextView) view.findViewById(R.id.subLabel2);
        sublabel2_tv.setText(sublabel2);

        TextView sublabel3_tv = (TextView) view.findViewById(R.id.subLabel3);
        sublabel3_tv.setText(sublabel3);

        value_tv = (TextView) view.findViewById(R.id.value);

        // Only the upper bound is applied here; a default below min becomes negative progress,
        // which setProgress clamps to 0.
        if (values == null) {
            defaultValue = Integer.parseInt(defaultValue) <= Integer
                    .parseInt(max) ? defaultValue : max;
        } else {
            defaultValue = String.valueOf(values);
        }

        sampleSizeSeekBarCorrection = Integer.parseInt(min);

        // Runs after min is read and before setProgress, so a stored arg overrides both the values
        // argument and the default.
        parseArgsJson(args_values);

        // The range must be set first, otherwise the progress is clamped to the default maximum
        seekbar.setMax(Integer.parseInt(max) - sampleSizeSeekBarCorrection);
        // Example: min 10, max 50 and default 30 give setMax(40), setProgress(20) and shown text
        // 30.
        seekbar.setProgress(Integer.parseInt(defaultValue)
                - sampleSizeSeekBarCorrection);
        value_tv.setText(String.valueOf(seekbar.getProgress()
                + sampleSizeSeekBarCorrection));

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Snapping works on the offset from min: with step 5, progress 13 rounds to 15 and
                // the shown value is min plus 15. The nested call then gets a value that is
                // already a multiple, so its setProgress makes no change and the chain stops.
                if (!step.equals("") && step != null && !min.equals("") && min != null)
                    progress = Math.round((float) progress / Integer.parseInt(step))
                            * Integer.parseInt(step);
                seekBar.setProgress(progress);
                value_tv.setText(String.valueOf(sampleSizeSeekBarCorrection
                        + progress));
            }
        });

    }

    @Override
    public String save() {
        String args = "\"params\": [" + params + "]" + ", \"args\":{ \"" + name
                + "\" : \"" + (seekbar.getProgress() + sampleSizeSeekBarCorrection) + "\"}";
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
        // The arg value is an unquoted number, e.g. "level" : 30, unlike the quoted number written
        // by save.
        return "\"" + name + "\" : " + (seekbar.getProgress() + sampleSizeSeekBarCorrection);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void parseParamsJson(JSONObject object) {
        params = object.toString();

        try {
            // label, name, min, max, sublabel1, sublabel3 and default are required; a missing one
            // throws and leaves it and every later field unset, while step defaults to "1".
            label = object.getString("label");
            name = object.getString("name");
            min = object.getString("min");
            max = object.getString("max");
            step = object.has("step") ? object.getString("step") : "1";
            sublabel1 = object.getString("sublabel1");
            sublabel2 = object.has("sublabel2") ? object.getString("sublabel2") : "";
            sublabel3 = object.getString("sublabel3");
            defaultValue = object.getString("default");
            suffix = object.has("suffix") ? object.getString("suffix") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void parseArgsJson(JSONObject object) {
        if (object != null) {
            try {
                // Requires name from parseParamsJson; a missing key prints a stack trace and keeps
                // the earlier starting value.
                defaultValue = object.getString(this.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

}

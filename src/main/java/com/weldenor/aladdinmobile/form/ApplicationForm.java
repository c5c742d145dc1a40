/*
 * Builds a dynamic settings form for an application on a device and saves its values through
 * SetupFormInterface. The constructor parses the field definitions and the current values, then
 * lays out the fields. On save, the collected JSON args are passed on with the device and
 * application ids; if a field is not filled, a dialog is shown instead.
 */
package com.weldenor.aladdinmobile.form;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.SetupFormInterface;
import com.weldenor.aladdinmobile.manager.DialogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dynamic form for application connect
 */
public class ApplicationForm extends BaseDynamicForm {

    private SetupFormInterface setupFormInterface;
    private String deviceId, appId, values;

    public ApplicationForm(SetupFormInterface setupFormInterface, AladdinActivity context, String params, String args, String deviceId,String appId) {
        super(context);
        this.setupFormInterface = setupFormInterface;
        this.values = args;
        this.deviceId = deviceId;
        this.appId=appId;
        // values is assigned before this call because slider elements read it during parsing.
        // parseJSON must run before createView, since createView lays out only the elements that
        // parseJSON added.
        parseJSON(params, args);
        createView();
    }

    /**
     * Set action to be carried out when the save button is clicked
     * @see SetupFormInterface#save(String, String,String)
     */
    @Override
    public void onSaveBtnClick() {
        String result = createArgsResult();

        if(result != null) {
            setupFormInterface.save(deviceId, appId, result);
        } else {
            DialogManager.showDialog(context, R.string.FormFieldsNotFilled);
        }

    }

    @Override
    protected Integer createSeekBarValues(JSONObject json) {
        Integer value = null;
        if(json != null) {
            try {
                String valueKeyName = json.optString("name");
                if(!valueKeyName.isEmpty() && values != null) {
                    // The slider value comes from the saved args under the field's name, and
                    // optInt gives 0 when the key is missing. Example: args {"level":7} with name
                    // level gives 7.
                    value = new JSONObject(values).optInt(valueKeyName);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}

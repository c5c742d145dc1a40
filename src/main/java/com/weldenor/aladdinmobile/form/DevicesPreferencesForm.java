/*
 * Dynamic form for setting up a command on a device in response to an event, with values saved
 * back to the hosting activity. The constructor reads the device's rule list and stored attribute
 * values, takes field definitions from the event or from the command being edited, then builds and
 * lays out the elements. Its args serialization merges the form's entries with any args string the
 * activity already holds, keyed by field name. onSaveBtnClick builds a Command and moves to the
 * rules summary fragment; save sets the command's params, args and target and hands it to the
 * activity.
 */
package com.weldenor.aladdinmobile.form;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.DevicePreferencesEventsActivity;
import com.weldenor.aladdinmobile.fragment.DeviceEventsRulesSummary;
import com.weldenor.aladdinmobile.http.RedisConnection;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.RedisEvent;
import com.weldenor.aladdinmobile.model.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dynamic form for device preferences
 */
public class DevicesPreferencesForm extends BaseDynamicForm {

    private DevicePreferencesEventsActivity context;
    private Device ruleDevice;
    /**
     * Rules parsed from the device's rule JSON in the constructor.
     */
    private  List<Rule> rules;
    /**
     * Set by onSaveBtnClick; save expects onSaveBtnClick to have set it first.
     */
    private Command command;
    private RedisConnection redis;

    public DevicesPreferencesForm(DevicePreferencesEventsActivity context, RedisConnection redis){
        super(context);
        this.context = context;
        this.redis = redis;
        isPreferences = true;
        RedisEvent event = this.context.getEvent();
        ruleDevice = context.getRuleDevice();
        rules = new ArrayList<Rule>();
        String args = null;

        // Rules and attribute values are read only when the device carries rule JSON; a parse
        // error before the values are read leaves args null.
        if(ruleDevice != null && ruleDevice.getIfttt() != null) {
            try {
                JSONArray array = new JSONArray(ruleDevice.getIfttt());
                for(int i=0;i<array.length();i++){
                    JSONObject jsonObj = array.getJSONObject(i);
                    Rule rule = new Rule(jsonObj, context.getApp());
                    if (event.getName().equals(rule.getCondition())) {
                        
                    }
                    rules.add(rule);
                }

                // The device's stored attribute values become the form's initial args.
                args = ruleDevice.getAttrvalues();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String params = event.getParams().toString();
        // When editing, the command being edited supplies both the definitions and the values,
        // replacing those of the event and the device.
        if(this.context.isEditionOn()) {
            params = context.getCommand().getParams();
            args = context.getCommand().getArgs();
        }
        parseJSON(params, args);
        createView();
    }

    @Override
    protected String createArgsResult(){
        // A null map means an element was invalid, and that is returned as a null result.
        Map<String, String> map = createJSONMap();
        if (map == null) return null;
        result = "{";
        Iterator<Map.Entry<String,String>> it = map.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            // Each map value is already a complete "key":value fragment, so only commas are added.
            // HashMap iteration gives the entries in no fixed order.
            result += pairs.getValue() + ",";
        }
        // Drops the trailing comma, or the opening brace when the map is empty
        result = result.substring(0,result.length()-1);
        result += "}";
        return result;
    }

    @Override
    public void onSaveBtnClick(){
        try {
            // A null result (a field not filled) stops the save after the dialog is shown; the
            // args are built a second time below.
            String result = createArgsResult();

            if (result == null) {
                DialogManager.showDialog(context, R.string.FormFieldsNotFilled);
                return;
            }
            if (context.isEditionMode()) {
                // When editing, the original action is removed from the list by its index before
                // the new command is built, so it is replaced rather than duplicated.
                if (context.getActionList().size() > 0 && context.getCommandId() >= 0){
                    context.getActionList().remove(context.getCommandId());
                }
                context.setEditionMode(false);
            }

            // An args string that isn't valid JSON throws here, after any edition-mode removal has
            // already happened.
            command = new Command(new JSONObject(createArgsResult()),context.getApp());
            command.setParams(createParamsResult());
            command.setTarget("device");
            context.setCommand(command);
            context.setDevice(ruleDevice);
            // The same args string is kept on the activity, so the next createJSONMap call merges
            // it back in.
            context.setArgsString(result);
            context.setFragment(new DeviceEventsRulesSummary(),"DeviceEventsRulesSummary");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private Map<String, String> createJSONMap(){
        Map<String, String> map = new HashMap<String, String>();
        for(DynamicFormElement viewElement: positionsList){
            // Any invalid element makes the whole map null.
            if(!viewElement.isValid()) return null;
            map.put(viewElement.getName(),viewElement.getArgs());
        }
        String argsResult = context.getArgsString();
        if(argsResult != null){
            // Raw newlines are escaped so that stored text values parse as JSON strings.
            argsResult = argsResult.replace("\n", "\\n");
            try {
                JSONObject json = new JSONObject(argsResult);
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        String value = json.getString(key);
                        // Form fields take priority: a stored key is added only when no element
                        // produced it, so values for fields not on the form carry over. Example:
                        // stored {"mode":"auto","level":3} with a level field on the form keeps
                        // the field's level and adds "mode":"auto".
                        if(!map.containsKey(key)){
                            // String values are quoted; other values are inserted as they are.
                            map.put(key,"\"" + key +"\"" + ":" + (json.get(key) instanceof String ? JSONObject.quote(value) : value));
                        }
                    } catch (JSONException e){

                    }
                }
            } catch (JSONException e){
            }

        }
        return map;
    }


    private String createParamsResult(){
        // Joins each element's definition text into a JSON array, so two fields give
        // [{...},{...}]. It reuses the result field, overwriting any args string stored there.
        result = "[";
        for(int i=0;i<positionsList.size();i++) {
            DynamicFormElement viewElement = positionsList.get(i);
            result += viewElement.getParams();
            if(i<positionsList.size() - 1) {
                result += ",";
            }
        }
        result += "]";
        return result;
    }


    @Override
    public void save(){
        if (context.isEditionMode()) {
            if (context.getActionList().size() > 0 && context.getCommandId() >= 0){
                context.getActionList().remove(context.getCommandId());
            }
            context.setEditionMode(false);
        }

        command.setParams(createParamsResult());
        command.setArgs(createArgsResult());
        // isGLobalAction is not set in this class, so the target stays "device" unless other code
        // assigns it.
        command.setTarget(isGLobalAction ? "globalaction" : "device");
        // Target id and device come from the activity's current device, which onSaveBtnClick sets
        // to ruleDevice.
        if(context.getDevice() != null) {
            command.setTargetId(context.getDevice().getID());
            command.setDevice(context.getDevice());
        }
        context.saveCommand(command);

    }

    @Override
    protected Integer createSeekBarValues(JSONObject json) {
        Integer value = null;
        try {
            // A numeric default in the definition takes priority; a non-numeric default throws, is
            // printed, and leaves the value null.
            if (json.has("default")) {
                value = json.getInt("default");
            } else if(json != null) {
                String valueKeyName = json.optString("name");
                if(!valueKeyName.isEmpty()) {
                    // Otherwise the value is looked up in the definition itself under the field's
                    // own name, and optInt gives 0 when it is absent.
                    value = json.optInt(valueKeyName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

}

/*
 * Vertical layout that turns a JSON array of field definitions into form elements, lays them out
 * with a thin black divider after each one, and later serializes their values into a JSON object
 * string. Subclasses call parseJSON with the definitions and the current values, which fills
 * positionsList through createDynamicFormElement, then call createView to add each element's view.
 * createArgsResult walks the same list to build the args string. Subclasses override
 * onSaveBtnClick, save and createSeekBarValues to supply save behavior and slider values.
 */
package com.weldenor.aladdinmobile.form;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.manager.DialogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to create the dynamic form
 */
public class BaseDynamicForm extends LinearLayout {

    /**
     * Form elements in definition order; this order drives both the layout and the order of
     * entries in the args string.
     */
    protected List<DynamicFormElement> positionsList;
    protected JSONObject jsonArgs;
    protected JSONArray jsonArrayParams;
    protected AladdinActivity context;
    protected String result;
    /**
     * Read when input fields are created; nothing in this class sets it, so it stays false unless
     * a subclass assigns it.
     */
    protected boolean isGLobalAction;
    protected LayoutParams separatorDim;
    protected boolean isPreferences;

    /**
     * BaseDynamicForm constructor
     * @param context
     */
    public BaseDynamicForm(AladdinActivity context) {
        super(context);

        this.context = context;
        positionsList = new ArrayList<DynamicFormElement>();

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(context.getResources().getColor(R.color.white));
        setOrientation(LinearLayout.VERTICAL);
        // Computed once and reused, so every divider shares this same layout params object.
        separatorDim = setSeparatorDimension();
    }

    /**
     * specifies the height and margins of the separator
     * @return {@link LayoutParams}
     */
    protected LayoutParams setSeparatorDimension(){
        Resources r = context.getResources();
        // 1 dp converted to pixels gives the divider height, and the cast truncates. Example:
        // density 2.625 gives 2.625, which becomes 2 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1.0F,r.getDisplayMetrics());
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px);
        // 10 dp of margin above and below each divider, truncated the same way.
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10.0F,r.getDisplayMetrics());
        lp.setMargins(0,px,0,px);
        return lp;
    }

    /**
     * Creates the form view
     */
    protected void createView(){
        for(DynamicFormElement viewElement: positionsList){
            addView(viewElement.getView());
            // A divider also follows the last element.
            addSeparator();
        }
    }

    /**
     * Creates the separator to divide form elements in the view
     */
    protected void addSeparator(){
        ImageView divider = new ImageView(context);
        divider.setLayoutParams(separatorDim);
        divider.setBackgroundColor(Color.BLACK);
        addView(divider);
    }

    public void onSaveBtnClick() {
    }

    /**
     * Creates Args string to save
     * @return Args string to save, or null if an element is not valid
     */
    protected String createArgsResult(){
        // Builds the object by concatenating each element's getArgs fragment, joined by commas.
        // Two elements give {"a":1,"b":2}, and no elements give {}.
        result = "{";
        for(int i=0;i<positionsList.size();i++) {
            DynamicFormElement viewElement = positionsList.get(i);
            if(viewElement.isValid()) {
                result += viewElement.getArgs();
            } else {
                // The first invalid element aborts the whole build, and the result field keeps the
                // partial text.
                return null;
            }
            if(i<positionsList.size() - 1) {
                result += ",";
            }
        }

        result += "}";
        return result;
    }

    /**
     * Parses params and args and creates the form elements
     * @param params string to create params
     * @param args string to create args
     */
    protected void parseJSON(String params, String args){
        try {
            // A null, empty or literal "null" string means there are no definitions, so no
            // elements are created. Malformed JSON falls to the catch and shows an error dialog.
            jsonArrayParams = ((params == null || params.equals("") || params.equals("null"))) ? null:new JSONArray(params);
            // Absent args leave jsonArgs null, and each element is then built from its definition
            // alone.
            jsonArgs = ((args == null || args.equals("") || args.equals("null"))) ? null:new JSONObject(args);
            if(jsonArrayParams != null) {
                for (int i = 0; i < jsonArrayParams.length(); i++) {
                    JSONObject json = jsonArrayParams.getJSONObject(i);
                    // An exception partway through leaves the elements already created in
                    // positionsList.
                    createDynamicFormElement(json);
                }
            }
        } catch (JSONException e) {
            DialogManager.showDialog(context, R.string.Error, R.string.ErrorOccurred);
        }
    }

    public void save() {
    }

    /**
     * The default slider value is null; subclasses supply one from stored args or from the
     * definition.
     */
    protected Integer createSeekBarValues(JSONObject json){
        return null;
    }

    /**
     * decides what form elements are to be created
     * defines the type of views
     * @param json 
     */
    protected void createDynamicFormElement(JSONObject json) throws JSONException {

        // A definition without a type throws JSONException, which ends parsing through parseJSON's
        // catch; an unknown type is skipped.
        String type = json.getString("type");
        switch (type){
            case "combobox":
                positionsList.add(new DynamicFormSpinner(context, json, jsonArgs));
                break;
            case "onoff":

                positionsList.add(new DynamicFormSwitch(context, json, jsonArgs));
                break;
            case "radio":

                positionsList.add(new DynamicFormRadioGroup(context, json,jsonArgs));
                break;
            case "input":
            // Both input variants share one element class, which receives the type to tell them
            // apart.
            case "wideInput":

                positionsList.add(new DynamicFormInputExpanded(context, json, jsonArgs,isGLobalAction, type));
                break;
            case "slider":
                Integer value = createSeekBarValues(json);
                positionsList.add(new DynamicFormSeekBar(context, json, value, jsonArgs));
                break;
            case "color":
                positionsList.add(new ColorPicker(context, json, jsonArgs));
                break;
            case "textarea" :
                positionsList.add(new DynamicFormTextArea(context, json, jsonArgs));
                break;
        }

    }


}

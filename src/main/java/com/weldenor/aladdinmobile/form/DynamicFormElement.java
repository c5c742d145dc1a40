/*
 * Sets the contract each form widget meets: a view, parsing of params and args JSON, JSON
 * fragments for both, and a validity check.
 */
package com.weldenor.aladdinmobile.form;

import android.view.View;

import org.json.JSONObject;

public interface DynamicFormElement {

    public View getView();
    public String save();
    String getName();
    public void parseParamsJson(JSONObject object);
    public void parseArgsJson(JSONObject object);
    public String getParams();
    public String getArgs();
    boolean isValid();
}

/*
 * Builds a command form from the inherited element list and turns its input into a saved command
 * or a token request. createArgsResult joins each element's args pair into one JSON object, and
 * createParamsResult joins their params into a JSON array. Both write the inherited result field,
 * so each call overwrites the other's last output. A device command is filled from these strings
 * and handed to CommandSetupActivity. A global action instead first sends an email or push token
 * request through the app's HTTP client. The constructor parses the command's params and args
 * before createView.
 */
package com.weldenor.aladdinmobile.form;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.CommandSetupActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.http.RedisConnection;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.Command;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicForm extends BaseDynamicForm {

    private CommandSetupActivity context;
    private Command command;

    private String token;
    private RedisConnection redis;

    public DynamicForm(final CommandSetupActivity context, Command command, final RedisConnection redis, boolean isGlobalAction) {
        super(context);
        this.context = context;
        this.redis = redis;
        this.command = command;
        this.isGLobalAction = isGlobalAction;

        if(command != null) {
            parseJSON(command.getParams(), command.getArgs());
        }

        createView();
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void onSaveBtnClick() {
        try {
            String result = createArgsResult();
            // A null result means some element failed isValid, so nothing is sent or saved.
            if(result != null) {

                JSONObject json = new JSONObject(result);

                String type = context.getGlobalActionType();

                if(isGLobalAction) {
                    final AladdinApplication app = context.getApp();

                    // EMAIL sends the text of the "email" field to request a token, and GCM sends
                    // the stored push device token; any other type does nothing, and the form
                    // itself is passed to both requests.
                    if(type.equals("EMAIL")) {
                        String email = json.getString("email");

                        app.getHttpClient().sendGenerateEmailTokenRequest(context, email, this);
                    }
                    else if (type.equals("GCM")){
                        String message = app.getAppDataManager().getPushNotificationsDeviceToken();
                        app.getHttpClient().sendGenerateGCMTokenRequest(context, message, this);
                    }

                }
                else {
                    this.save();
                }
            }
            else {
                DialogManager.showDialog(context, R.string.FormFieldsNotFilled);
            }

        } catch (JSONException e) {
            DialogManager.showDialog(context, R.string.Error, R.string.ErrorOccurred);
        }
    }

    @Override
    public void save() {
        if (context.isEditionMode()) {
            // In edit mode the old entry at the command's index is removed before saveCommand
            // runs; a negative index or an empty list skips the removal.
            if(context.getActionList().size() > 0 && context.getCommandId() >= 0) {
                context.getActionList().remove(context.getCommandId());
            }
            context.setEditionMode(false);
        }

        command.setParams(createParamsResult());
        command.setArgs(createArgsResult());
        command.setTarget(isGLobalAction? "globalaction" : "device");

        if (context.getDevice() != null) {
            command.setTargetId(context.getDevice().getID());
            command.setDevice(context.getDevice());
        }

        context.saveCommand(command);
    }

    @Override
    protected String createArgsResult() {

        String type = context.getGlobalActionType();

        int i = 0;
        result = "{";
        // Example: "a" with text "x" followed by a seek bar "b" at 5 gives {"a" : "x","b" : 5},
        // with commas only between elements.
        for (final DynamicFormElement viewElement : positionsList) {
            //returning null if any mandatory field is not filled
            if (!viewElement.isValid())
                return null;
            result = result + viewElement.getArgs();

            if (i < positionsList.size() - 1) {
                result = result + ",";
            }
            i++;
        }

        if(isGLobalAction) {
            result = result + ",\"token\":\"" + token + "\"";
        }

        result = result + "}";

        // For GCM the typed "message" is replaced by a payload string, so {"message":"Hi"} becomes
        // a message value holding {"data":{"message":"Hi"},...} as escaped text rather than a
        // nested object; on a parse error the unwrapped string is returned.
        if(isGLobalAction && type.equals("GCM")) {
            try {
                JSONObject args = new JSONObject(result);

                String alert = args.optString("message");

                String message = "{\"data\":{\"message\":\"" + alert + "\"},\"time_to_live\":5,\"collapse_key\":\"QBee\",\"delay_while_idle\":true}";

                args.put("message", message);

                result = args.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private String createParamsResult() {
        int i = 0;
        result = "[";
        for (final DynamicFormElement viewElement : positionsList) {
            result = result + viewElement.getParams();
            if (i < positionsList.size() - 1) {
                result = result + ",";
            }
            i++;
        }
        result = result + "]";
        return result;
    }

    @Override
    protected Integer createSeekBarValues(JSONObject object) {
        Integer value_int = null;

        if(object != null) {
            String valueKeyName = object.optString("name");
            if (!valueKeyName.isEmpty())
                value_int = object.optInt(valueKeyName);
        }

        return value_int;
    }
}

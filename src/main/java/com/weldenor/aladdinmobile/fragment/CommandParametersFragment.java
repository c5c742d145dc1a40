/*
 * Shows the parameter form for the command held by the hosting CommandSetupActivity, and passes
 * the Save item on to that form. During view creation it first records on the activity whether the
 * chosen device is a global action of type EMAIL or GCM, because the form is built with that flag.
 * It then places the form inside a scrolling layout. Every method casts its activity to
 * CommandSetupActivity, so this fragment only works inside that activity.
 */
package com.weldenor.aladdinmobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.CommandSetupActivity;
import com.weldenor.aladdinmobile.form.DynamicForm;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.GlobalAction;

/**
 * Form with the parameters of the activity's command; save hands the filled command back to the
 * activity through the form. E-mail and push notification actions first get a token.
 */
public class CommandParametersFragment extends SaveMenuFragment {

    public static final String TAG = "CommandParametersFragment";

    private DynamicForm form;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        CommandSetupActivity activity = (CommandSetupActivity) getActivity();

        // Only global actions sent through the cloud need a token.
        if (activity.getDevice() instanceof GlobalAction) {
            String type = ((GlobalAction) activity.getDevice()).getGlobalActionType();
            activity.setGlobalActionType(type);
            // Any other global action type, for example a delay, gives false here; its type is
            // still stored on the activity.
            activity.setGlobalAction("EMAIL".equals(type) || "GCM".equals(type));
        } else {
            // A regular device clears the flag, because the activity may still hold true from an
            // earlier pick.
            activity.setGlobalAction(false);
        }

        View view = inflater.inflate(R.layout.scrollview, container, false);
        // The form reads isGlobalAction() here, so the flag must be set above; moving that block
        // below this line would build the form with an old value.
        form = new DynamicForm(activity, activity.getCommand(), activity.getApp().getRedis(), activity.isGlobalAction());
        ((ScrollView) view.findViewById(R.id.scrollview)).addView(form);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        CommandSetupActivity activity = (CommandSetupActivity) getActivity();
        Command command = activity.getCommand();
        // When the command has no label, the generic Action string is used as the title. Because
        // this runs in onStart, the title is set again each time this step becomes visible.
        if (command != null && command.getLabel() != null) {
            activity.updateTitle(command.getLabel());
        } else {
            activity.updateTitle(R.string.Action);
        }
    }

    @Override
    protected void showSave(Menu menu) {
        // Replaces the base version so that a menu without item_save is skipped instead of
        // dereferenced.
        MenuItem save = menu.findItem(R.id.item_save);
        if (save != null) {
            save.setVisible(true);
        }
    }

    @Override
    protected void onSave() {
        // The form built in onCreateView does the saving, so Save only works once the view exists.
        form.onSaveBtnClick();
    }

    @Override
    public String getName() {
        return TAG;
    }
}

/*
 * Abstract base for a multi-step command setup flow. Step fragments for devices, commands,
 * parameters and icons replace each other in one container and are pushed onto the back stack.
 * Meanwhile the activity holds the state they share: the chosen device, the command being edited,
 * its list index and the list of collected commands. saveCommand puts a finished command into that
 * list and pops back to the subclass's setup step, named by getSetupStepName. This state is
 * written to the Bundle in onSaveInstanceState and read back in onCreate. onBackPressed either
 * hands control to a registered listener while an edit is in progress, or pops a step or finishes.
 */
package com.weldenor.aladdinmobile.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.scheduler.OnBackActionListener;
import com.weldenor.aladdinmobile.fragment.BaseFragment;
import com.weldenor.aladdinmobile.fragment.CommadsFragment;
import com.weldenor.aladdinmobile.fragment.CommandParametersFragment;
import com.weldenor.aladdinmobile.fragment.IconsFragment;
import com.weldenor.aladdinmobile.fragment.SceneDevicesFragment;
import com.weldenor.aladdinmobile.manager.TextManager;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.GlobalAction;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class CommandSetupActivity extends AladdinActivity {

    private static final String TAG = "CommandSetupActivity";

    /**
     * Step ids for selectFragment. SETUP goes back to the subclass's own step (getSetupStepName).
     */
    public static final int   DEVICES = 0
                            , COMMANDS = 1
                            , PARAMETERS = 2
                            , SETUP = 3
                            , ICONS = 4;

    protected Toolbar toolbar;

    /**
     * Non-null after onCreate; saveState calls size() on it.
     */
    protected List<Command> actionList;
    protected Device device;
    protected Command command;
    protected boolean editMode = false;
    /**
     * -1 means no slot. Any other value is the index saveCommand inserts at when it lies within
     * the list.
     */
    protected int commandId = -1;
    // Flag that means that the edition has started.
    private boolean editionOn;
    private boolean isGlobalAction;
    private String email;
    private String globalActionType;
    /**
     * Set by the visible step; while editionOn is true it takes over back presses.
     */
    private OnBackActionListener onBackActionListener;
    // Flag to check if a dialog was shown at least once
    private boolean backDialogWasShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields are restored before the layout is set, so later setup in this activity sees the
        // restored values.
        if (savedInstanceState != null){
            restoreState(savedInstanceState);
        }

        setContentView(getLayoutId());
        setToolbarWithoutSettingsIcon(getString(getTitleId()));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created only when restoreState found no saved list; an empty list is never saved.
        if(actionList == null){
            actionList = new ArrayList<Command>();
        }

        // Routes the toolbar back icon through onBackPressed, so the edit-in-progress check
        // applies to it too.
        back_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, so returning to this screen starts with the soft keyboard
        // hidden.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected int getFragmentContainerId() {
        return R.id.fragment_container;
    }

    protected int getLayoutId() {
        return R.layout.command_setup_activity;
    }

    protected abstract int getTitleId();

    protected Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(getFragmentContainerId());
    }

    /**
     * Back stack name of the step a saved command returns to (selectFragment(SETUP)).
     */
    protected abstract String getSetupStepName();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /**
     * A device with an id that is neither empty nor a null string is saved by id and looked up
     * again in restoreState. Otherwise the whole object is serialized. getDevice here returns the
     * same device field.
     */
    private void saveState(Bundle outState) {
        if ( device != null){
            String deviceId = device.getID();

            if ( ! TextManager.isEmpty( deviceId) && ! TextManager.isNullString(deviceId) ) {
                outState.putSerializable("deviceId", deviceId );
            } else {
                Device device = getDevice();
                outState.putSerializable("device", device);
            }
        }
        if ( command != null){
            outState.putSerializable("command", command );
        }

        // These keys are always written because restoreState unboxes them directly with no null
        // check.
        outState.putSerializable("editMode", editMode );
        outState.putSerializable("commandId", commandId);
        outState.putSerializable("editionOn", editionOn);
        outState.putSerializable("isGlobalAction", isGlobalAction );
        outState.putSerializable("backDialogWasShown", backDialogWasShown);
        if ( globalActionType != null) {
            outState.putSerializable("globalActionType", globalActionType);
        }
        if ( email != null) {
            outState.putSerializable("email", email);
        }
        // The list is copied into an ArrayList so the value put in the Bundle is Serializable. An
        // empty list is skipped, and onCreate then creates a fresh one.
        if ( actionList.size() > 0) {
            ArrayList<Command> list = new ArrayList<Command>(actionList);
            outState.putSerializable("actionList", list);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        String tmpDeviceId = (String) savedInstanceState.getSerializable("deviceId");

        if( !TextManager.isEmpty( tmpDeviceId) && ! TextManager.isNullString( tmpDeviceId) ) {
            // The device comes from the app's lookup by id rather than from the Bundle.
            device = app.findDeviceByID(tmpDeviceId);
        } else {
            Device tmpDevice = (Device) savedInstanceState.getSerializable("device");
            if (tmpDevice != null) {
                setDevice( tmpDevice);
            }
        }

        Command tmpCommand = (Command) savedInstanceState.getSerializable("command");
        if( tmpCommand != null) {
            setCommand( tmpCommand );
        }

        boolean tmpEditMode = (Boolean) savedInstanceState.getSerializable("editMode");
        setEditionMode(tmpEditMode);

        int tmpCommandId = (Integer) savedInstanceState.getSerializable("commandId");
        // -1 is already the field default, so it is skipped.
        if ( tmpCommandId != -1) {
            setCommandId(tmpCommandId);
        }

        boolean tmpEditionOn = (Boolean) savedInstanceState.getSerializable("editionOn");
        setEditionOn(tmpEditionOn);

        boolean tmpIsGlobalAction = (Boolean) savedInstanceState.getSerializable("isGlobalAction");
        setGlobalAction(tmpIsGlobalAction);

        String tmpGlobalActionType = (String) savedInstanceState.getSerializable("globalActionType");
        if ( ! TextManager.isEmpty(tmpGlobalActionType)) {
            setGlobalActionType( tmpGlobalActionType);
        }

        String tmpEmail = (String) savedInstanceState.getSerializable("email");
        if ( ! TextManager.isEmpty( tmpEmail)) {
            setEmail( tmpEmail);
        }

        Serializable serList = savedInstanceState.getSerializable("actionList");
        // The instanceof test guards the unchecked cast below; a missing key returns null and
        // fails it.
        if (serList instanceof ArrayList<?>) {
            ArrayList<Command> tmpList = (ArrayList<Command>) serList;
            if ( tmpList != null) {
                setActionList(tmpList);
            }
        }

        boolean tmpBackDialogWasShown = (Boolean) savedInstanceState.getSerializable("backDialogWasShown");
        backDialogWasShown = tmpBackDialogWasShown;
    }

    /**
     * Each step replaces the container content and is pushed under name. SETUP later pops back to
     * the entry with the subclass's name.
     */
    public void setFragment(Fragment fragment, String name) {
        CrashlyticsLog.d(TAG, "setFragment");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(getFragmentContainerId(), fragment);
        transaction.addToBackStack(name);
        transaction.commit();
    }

    public List<Command> getActionList() {
        return actionList;
    }

    public String getGlobalActionType() {
        return globalActionType;
    }

    public void setGlobalActionType(String globalActionType) {
        this.globalActionType = globalActionType;
    }

    public void setActionList(List<Command> actionList) {
        this.actionList = actionList;
    }

    public void addAction(Command action){
        actionList.add(action);
    }

    public boolean isEditionMode() {
        return editMode;
    }

    public void setEditionMode(boolean edit) {
        editMode = edit;
    }

    public void setDevice(Device device){
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public int getCommandId() {
        return commandId;
    }

    /**
     * Non-SETUP ids build a new fragment with empty arguments and push it via setFragment. SETUP
     * pushes nothing and pops back to the named setup entry. With flags 0 that entry itself stays
     * on the stack. Any other id does nothing.
     */
    public void selectFragment(int id) {
        BaseFragment fragment = null;
        Bundle args = new Bundle();

        switch (id) {
            case DEVICES:
                fragment = new SceneDevicesFragment();
                fragment.setArguments(args);
                break;
            case COMMANDS:
                fragment = new CommadsFragment();
                fragment.setArguments(args);
                break;
            case PARAMETERS:
                fragment = new CommandParametersFragment();
                fragment.setArguments(args);
                break;
            case ICONS:
                fragment = new IconsFragment();
                fragment.setArguments(args);
                break;
            case SETUP:
                getFragmentManager().popBackStack(getSetupStepName(), 0);
                break;
        }
        if (fragment != null) {
            this.setFragment(fragment, fragment.getName());
        }
    }

    public OnBackActionListener getOnBackActionListener() {
        return onBackActionListener;
    }

    /**
     * If back was pressed while editing and the flag is still set, registering a listener replays
     * the back press, for example after the flag came back from a saved Bundle.
     */
    public void setOnBackActionListener(OnBackActionListener onBackActionListener) {
        this.onBackActionListener = onBackActionListener;
        // If the back button was pressed before and the dialog was not shown yet force to show the dialog
        if (backDialogWasShown && onBackActionListener != null) {
            onBackPressed();
        }
    }

    // Cancel the flag to mark the dialog as not shown but not launched.
    public void cancelDialogWasShown() {
        backDialogWasShown = false;
    }

    @Override
    public void onBackPressed() {
        clearSelectedElement();

        // While editing, the listener handles back and the flag records that its dialog was
        // requested; nothing is popped here.
        if (isEditionOn() && onBackActionListener != null) {
            backDialogWasShown = true;
            onBackActionListener.onBackAction();
        } else {
            int count = getFragmentManager().getBackStackEntryCount();
            // With one entry or none left, popping would empty the container, so the activity
            // finishes instead.
            if (count <= 1) {
                finish();
            }
            else {
                getFragmentManager().popBackStack();
            }
            backDialogWasShown = false;
        }
    }

    /**
     * An edited action goes back to its place in the list (DynamicForm.save took it out), a new one
     * to the end; then the setup step shows again.
     */
    public void saveCommand(Command command) {
        // Commands collected while the device is a GlobalAction get the global-action target.
        if (device instanceof GlobalAction) {
            command.setTarget(Command.TARGET_GLOBAL_ACTION);
        }
        // For a list of size 3, commandId 1 inserts at index 1 and shifts the rest. commandId 3
        // equals the size and appends. commandId -1 or 5 falls through to addAction, which also
        // appends.
        if (commandId >= 0 && commandId <= actionList.size()) {
            actionList.add(commandId, command);
        } else {
            addAction(command);
        }
        // Clears the edit state so the next command starts as new, then returns to the setup step.
        setCommandId(-1);
        setEditionMode(false);
        setCommand(null);
        selectFragment(SETUP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_scene_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The visible step shows the items it needs.
        for (int i = 0; i < menu.size(); i++) {
            // Every inflated item starts hidden here.
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean isEditionOn() {
        return editionOn;
    }

    public void setEditionOn(boolean editionOn) {
        this.editionOn = editionOn;
    }

    public boolean isGlobalAction() {
        return isGlobalAction;
    }

    public void setGlobalAction(boolean isGlobalAction) {
        this.isGlobalAction = isGlobalAction;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

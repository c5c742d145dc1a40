/*
 * Lists, under two headers, the app's devices that carry a command followed by three fixed global
 * actions. On a tap it sets up the hosting CommandSetupActivity for a new action and moves on to
 * the next step. Header rows are ignored. A device row leads to the command list, while a global
 * action row has its single command parsed from JSON and goes straight to the parameters step.
 */
package com.weldenor.aladdinmobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.CommandSetupActivity;
import com.weldenor.aladdinmobile.adapter.AddActionAdaper;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.AddActionHeaderItem;
import com.weldenor.aladdinmobile.model.AddActionItem;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.GlobalAction;
import com.weldenor.aladdinmobile.model.SceneActionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of adding an action: the devices that have commands, then the global actions
 * (e-mail, push notification, delay). A device goes on to its commands, a global action straight
 * to its parameters.
 */
public class SceneDevicesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "SceneDevicesFragment";

    private AddActionAdaper adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_scene_switch_fragment, container, false);
        adapter = new AddActionAdaper(getActivity(), prepareItems());
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    private List<AddActionItem> prepareItems() {
        List<AddActionItem> items = new ArrayList<AddActionItem>();
        items.add(new AddActionHeaderItem(getString(R.string.Devices)));
        List<Device> devices = ((CommandSetupActivity) getActivity()).getApp().getDevices();
        if (devices != null) {
            // The loop iterates over a copy, so a change to the app's device list during the loop
            // does not disturb it. A null list leaves only the headers and the global actions.
            for (Device device : new ArrayList<Device>(devices)) {
                // Devices without a command, and devices of type DEVICETOTALPOWER, are skipped.
                if (device.getCommand() != null && !DeviceType.DEVICETOTALPOWER.equals(device.getDeviceType())) {
                    items.add(new SceneActionItem(device));
                }
            }
        }
        items.add(new AddActionHeaderItem(getString(R.string.GlobalActions)));
        // The three global action rows are always added in this order after the second header,
        // whatever the device list holds.
        items.add(new SceneActionItem(Command.createGlobalAction("email")));
        items.add(new SceneActionItem(Command.createGlobalAction("push-android")));
        items.add(new SceneActionItem(Command.createGlobalAction("delay")));
        return items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AddActionItem item = adapter.getItem(position);
        if (item.isSectionTitle()) {
            return;
        }
        CommandSetupActivity activity = (CommandSetupActivity) getActivity();
        // Every non-header item built in prepareItems is a SceneActionItem, so this cast holds.
        Device device = ((SceneActionItem) item).getDevice();
        // Edit mode off and an id of -1 mark a new action, clearing any edit state a rule summary
        // may have left on the activity.
        activity.setEditionMode(false);
        activity.setCommandId(-1);
        activity.setDevice(device);

        if (device instanceof GlobalAction) {
            // A global action has one command: its parameters are edited at once.
            try {
                // device.getCommand() holds a JSON object string; missing label, name or params
                // keys become empty strings through optString.
                JSONObject json = new JSONObject(device.getCommand());
                Command command = new Command(json.optString("label"), json.optString("name"), json.optString("params"));
                // The command is marked as targeting a global action, and the device ID is taken
                // as its target id.
                command.setTarget(Command.TARGET_GLOBAL_ACTION);
                command.setTargetId(device.getID());
                activity.setCommand(command);
                activity.selectFragment(CommandSetupActivity.PARAMETERS);
            } catch (JSONException e) {
                // Malformed JSON leaves the user on this list with an error dialog, while the
                // device has already been set on the activity.
                DialogManager.showDialog(activity, R.string.Error, R.string.ErrorOccurred);
            }
        } else {
            // Clears any global-action flag left by an earlier pick before the command list opens.
            activity.setGlobalAction(false);
            activity.selectFragment(CommandSetupActivity.COMMANDS);
        }
    }

    @Override
    public void onStart() {
        // The title is set again each time this step becomes visible, for example when coming back
        // from the command list.
        super.onStart();
        ((CommandSetupActivity) getActivity()).updateTitle(R.string.AddAction);
    }

    @Override
    public String getName() {
        return TAG;
    }
}

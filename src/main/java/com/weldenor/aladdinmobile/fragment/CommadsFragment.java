/*
 * Lists the commands that the activity's current device supports and lets the user pick one. The
 * device's command text is parsed as a JSON array of objects with label, name and args, one
 * Command each. A tap stores the chosen Command in the activity and switches to screen index 2.
 * Parse errors show an error dialog, and the list keeps the entries read before the error.
 */
package com.weldenor.aladdinmobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AddSceneActivity;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.CommandSetupActivity;
import com.weldenor.aladdinmobile.adapter.SceneActionsAdapter;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommadsFragment extends BaseFragment {

    CommandSetupActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (CommandSetupActivity) getActivity();

        View view = inflater.inflate(R.layout.command_list, container, false);

        TextView title = (TextView) view.findViewById(R.id.device_description);

        Device device = activity.getDevice();

        // A device named "Lamp" of class "light" gives a title starting "LAMP (LIGHT) ", followed
        // by the upper-cased string resource.
        title.setText((device.getName() + " (" + device.getDeviceClass() + ") " + getString(R.string.SelectedDeviceCan)).toUpperCase());

        final ListView listView = (ListView) view.findViewById(R.id.listview);

        final SceneActionsAdapter adapter = new SceneActionsAdapter(activity);

        adapter.setList(getCommand(activity.getDevice()));

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                activity.setCommand(adapter.getItem(position));

                activity.selectFragment(2);

            }
        });

        return view;
    }

    @Override
    public String getName() {
        // Returns no name, unlike the other fragments that return a tag.
        return null;
    }

    private List<Command> getCommand(Device device) {

        String commands = device.getCommand();

        List<Command> commandsList = new ArrayList<Command>();

        try {
            // A non-array text, or an element missing label, name or args, stops parsing at that
            // point. Earlier elements are kept and the error dialog is shown.
            JSONArray json = new JSONArray(commands);

            for (int i = 0; i < json.length(); i++) {

                JSONObject json_data = json.getJSONObject(i);

                Command command = new Command(json_data.getString("label"), json_data.getString("name"), json_data.getString("args"));

                commandsList.add(command);
            }
        } catch (JSONException e) {
            if (activity != null) {
                DialogManager.showDialog(activity, R.string.Error, R.string.ErrorOccurred, AddSceneActivity.class);
            }
        }

        return commandsList;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AladdinActivity) getActivity()).updateTitle(R.string.Action);
    }
}

/*
 * Summarises one device rule whose state lives in the hosting DevicePreferencesEventsActivity: the
 * triggering event, its attribute values, the enabled switch and the action list. All of these are
 * read from that activity and written back to it. Tapping the list footer opens the device-picking
 * step. Tapping or long-pressing an action row opens a context menu to edit or delete it. Edit
 * stores the action and its list index on the activity before switching to the parameters step,
 * and onStart clears that edit state again when this summary is shown.
 */
package com.weldenor.aladdinmobile.fragment;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.CommandSetupActivity;
import com.weldenor.aladdinmobile.activity.DevicePreferencesEventsActivity;
import com.weldenor.aladdinmobile.adapter.SceneActionsMainAdapter;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.RedisEvent;
import com.weldenor.aladdinmobile.util.Utils;

/**
 * A device rule: "if" the chosen event happens with the given attribute values, "then" run the
 * list of actions. Actions are added, edited and deleted here; save writes the rule.
 */
public class DeviceEventsRulesSummary extends SaveMenuFragment {

    public static final String TAG = "DeviceEventsRulesSummary";

    private DevicePreferencesEventsActivity activity;
    private SceneActionsMainAdapter adapter;
    private ListView listView;
    private View footer;
    /**
     * Index in the action list of the row the context menu acts on, where -1 means no row. It is
     * set on a tap or from the long-press menu info, and reset to -1 after a delete.
     */
    private int selectedAction = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        activity = (DevicePreferencesEventsActivity) getActivity();
        RedisEvent event = activity.getEvent();
        View view = inflater.inflate(R.layout.device_events_rules_summary, container, false);

        ((TextView) view.findViewById(R.id.event_label)).setText(event.getLabel());
        ((TextView) view.findViewById(R.id.event_desc)).setText(event.getDesc());

        TextView attributesName = (TextView) view.findViewById(R.id.action_name);
        ViewGroup attributesValues = (ViewGroup) view.findViewById(R.id.action_values);
        // Attribute values are drawn only when the event declares params other than the empty JSON
        // array "[]" and the activity holds argument values. Otherwise the heading is hidden,
        // since there is nothing to show.
        if (event.getParams() != null && !event.getParams().equals("[]") && activity.getArgsString() != null) {
            // The event is wrapped in a Command so that the same helper that draws action rows can
            // draw the stored argument values.
            Command attributes = new Command(event.getLabel(), event.getName(), event.getParams());
            attributes.setArgs(activity.getArgsString());
            Utils.drawActionView(activity.getRuleDevice(), attributes, activity, attributesName, attributesValues);
        } else {
            attributesName.setVisibility(View.GONE);
        }

        SwitchCompat enabled = (SwitchCompat) view.findViewById(R.id.switch_button);
        enabled.setChecked(activity.isRuleEnabled());
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch writes straight to the activity; nothing is stored until Save calls
                // saveRule.
                activity.setRuleEnabled(isChecked);
            }
        });

        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new SceneActionsMainAdapter(activity, activity.getActionList());
        // The footer is added before setAdapter, which ListView on older Android versions
        // requires. The footer then sits at position adapter.getCount(), which the click handler
        // relies on.
        footer = inflater.inflate(R.layout.add_scene_actions_footer, listView, false);
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // A position at or past the action count can only be the footer. For example, with
                // 3 actions the footer is position 3.
                if (position >= adapter.getCount()) {
                    activity.selectFragment(CommandSetupActivity.DEVICES);
                } else {
                    // The index is recorded before the menu opens, so onCreateContextMenu has a
                    // valid row even if the menu arrives without list position info.
                    selectedAction = position;
                    activity.openContextMenu(row);
                }
            }
        });
        refreshFooter();
        return view;
    }

    /**
     * Runs after every change in the number of actions. The separator and the "add another"
     * wording appear only when at least one action exists.
     */
    private void refreshFooter() {
        boolean hasActions = adapter.getCount() > 0;
        footer.findViewById(R.id.footer_separator).setVisibility(hasActions ? View.VISIBLE : View.GONE);
        ((TextView) footer.findViewById(R.id.addAction)).setText(hasActions ? R.string.AddAnotherAction : R.string.AddAction);
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.updateTitle(activity.getEvent().getLabel());
        // Back here, an action edit left unsaved is over.
        activity.setEditionMode(false);
        // -1 means no action is being edited, the same value SceneDevicesFragment sets when
        // starting a new action.
        activity.setCommandId(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A long press supplies the row position; a tap relies on the index stored by the click
        // handler.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            selectedAction = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        }
        // A long press on the footer gives a position equal to getCount(), so no menu is built for
        // it.
        if (selectedAction >= 0 && selectedAction < adapter.getCount()) {
            super.onCreateContextMenu(menu, v, menuInfo);
            activity.getMenuInflater().inflate(R.menu.add_scene_edit_action_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ignores an index outside the current list, for example after the list has shrunk, before
        // it is used to index getActionList().
        if (selectedAction < 0 || selectedAction >= adapter.getCount()) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.item_edit:
                // The command, its device, edition mode and the list index are all placed on the
                // activity before selectFragment leaves this step; onStart here resets them when
                // the summary returns.
                Command command = activity.getActionList().get(selectedAction);
                activity.setCommand(command);
                activity.setDevice(command.getDevice());
                activity.setEditionMode(true);
                activity.setCommandId(selectedAction);
                activity.selectFragment(CommandSetupActivity.PARAMETERS);
                return true;
            case R.id.item_delete:
                // The list is changed on the activity, then the adapter redraws and the footer
                // wording is rechecked. For example, deleting the only action brings back the "Add
                // action" text.
                activity.getActionList().remove(selectedAction);
                selectedAction = -1;
                adapter.notifyDataSetChanged();
                refreshFooter();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onSave() {
        // Writes the whole rule through the activity, using the state this fragment and the action
        // steps left there.
        activity.saveRule();
    }

    @Override
    public String getName() {
        return TAG;
    }
}

/*
 * Shows the scene being built in AddSceneActivity: a name field, an icon row and the list of its
 * actions, with a footer add button. The activity owns all the state (name, icon, action list,
 * command being edited), and this fragment writes the name back on each change. It switches
 * screens by passing indexes to activity.selectFragment. Tapping an action records its list
 * position in commandId and opens the context menu, whose edit and delete items act on that
 * position. onStart and onStop register and unregister the back listener, the edition flag and the
 * adapter observer as a pair.
 */
package com.weldenor.aladdinmobile.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AddSceneActivity;
import com.weldenor.aladdinmobile.activity.CommandSetupActivity;
import com.weldenor.aladdinmobile.activity.scheduler.OnBackActionListener;
import com.weldenor.aladdinmobile.adapter.IconAdapter;
import com.weldenor.aladdinmobile.adapter.SceneActionsMainAdapter;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.Icon;

public class AddSceneFragment extends BaseFragment implements OnBackActionListener {

    private static final String TAG = "AddSceneFragment";

    private EditText nameEditText;
    private SceneActionsMainAdapter adapter;
    private TextView addButton;
    private View footerSeparator;

    private AddSceneActivity activity;
    /**
     * Position of the action the context menu acts on, or -1 when the menu was requested for the
     * footer row.
     */
    private int commandId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (AddSceneActivity) getActivity();

        View view = inflater.inflate(R.layout.new_scene, container, false);

        final ListView listView = (ListView) view.findViewById(R.id.listview);
        adapter = new SceneActionsMainAdapter(activity);
        adapter.setList(activity.getActionList());
        registerForContextMenu(listView);
        setHasOptionsMenu(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits after the adapter's items, so its position equals the count.
                // With 3 actions, rows 0-2 are actions and row 3 is the add footer.
                if (position == adapter.getCount()) {
                    onAddButtonClick();
                } else {
                    commandId = position;
                    // Works because the list was registered for context menus above; the chosen
                    // position is already stored in commandId.
                    getActivity().openContextMenu(view);

                }
            }
        });

        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater2.inflate(R.layout.add_scene_actions_footer, listView, false);
        // The footer is added before setAdapter, an order ListView required on older Android
        // versions.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);

        footerSeparator = footer.findViewById(R.id.footer_separator);

        nameEditText = (EditText) view.findViewById(R.id.name);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the activity's name in step with every edit, so it survives when another
                // fragment replaces this one.
                activity.setName(nameEditText.getText().toString());
            }
        });


        String name = activity.getName();
        String icon = activity.getIcon();

        if (name != null) {
            nameEditText.setText(name);
        }

        TextView icon_et = (TextView) view.findViewById(R.id.icon);
        if (icon != null) {
            // An icon key with no entry in SCENE_ICONS leaves the row's text as inflated.
            Icon iconObject = IconAdapter.SCENE_ICONS.get(icon);
            if (iconObject != null) {
                icon_et.setText(iconObject.getNameResId());
            }
        }

        view.findViewById(R.id.icon_setting).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.selectFragment(4);
            }
        });

        addButton = (TextView) footer.findViewById(R.id.addAction);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddButtonClick();
            }
        });

        // Sets the footer once now; after that, actionListObserver keeps it updated while the
        // fragment is started.
        refreshAddActionButton();

        return view;
    }

    protected void onAddButtonClick() {
        // Stores the typed name before leaving, then switches to screen index 0 to pick a new
        // action.
        activity.setName(nameEditText.getText().toString());
        activity.selectFragment(0);
    }

    private DataSetObserver actionListObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshAddActionButton();
        }
    };

    protected void refreshAddActionButton() {
        // With no actions, the separator is hidden and the label reads AddAction. With two
        // actions, the separator shows and it reads AddAnotherAction.
        boolean hasActions = adapter.getCount() > 0;
        footerSeparator.setVisibility(hasActions ? View.VISIBLE : View.GONE);
        addButton.setText(hasActions ? R.string.AddAnotherAction : R.string.AddAction);
    }

    @Override
    public String getName() {
        return TAG;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public int getCommandId() {
        return this.commandId;
    }

    /**
     * Builds the edit/delete menu for the selected action
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            // The footer's position equals the count and maps to -1, so no menu is inflated for
            // it.
            commandId = position < adapter.getCount() ? position : -1;
        }
        if (commandId >= 0) {
            super.onCreateContextMenu(menu, v, menuInfo);
            getActivity().getMenuInflater().inflate(R.menu.add_scene_edit_action_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem saveButton = menu.findItem(R.id.item_save);
        saveButton.setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean toReturn;
        switch (item.getItemId()) {
            case R.id.item_edit:
                // Copies the command, its device and its index into the activity in edition mode,
                // so screen index 2 can edit the entry at commandId.
                activity.setCommand(activity.getActionList().get(commandId));
                Device device = activity.getActionList().get(commandId).getDevice();
                activity.setEditionMode(true);
                activity.setCommandId(commandId);
                activity.setDevice(device);
                activity.selectFragment(2);
                toReturn = true;
                break;
            case R.id.item_delete:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(R.string.RemoveActionWarning);
                alertDialog.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commandId is read when the user confirms. Resetting the list and
                        // notifying fires actionListObserver, which updates the footer label.
                        activity.getActionList().remove(commandId);
                        adapter.setList(activity.getActionList());
                        adapter.notifyDataSetChanged();
                    }
                });

                alertDialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
                toReturn = true;
                break;
            default:
                toReturn = super.onContextItemSelected(item);
                break;
        }

        return toReturn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean toReturn;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_save:
                onSaveClicked();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }

        return toReturn;
    }

    private void onSaveClicked() {
        activity.saveScene();
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
    }

    private void showConfirmationMessage() {
        // Asks before leaving only when the activity reports entered data. The dialog cannot be
        // cancelled, so the user must choose Yes (finish) or No (stay).
        if (activity.isDataSet()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.EditionCancelTitle);
            builder.setMessage(R.string.EditionCancelMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    })
                    .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            activity.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((CommandSetupActivity) getActivity()).setEditionOn(true);
        ((CommandSetupActivity) getActivity()).setOnBackActionListener(this);
        adapter.registerDataSetObserver(actionListObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((CommandSetupActivity) getActivity()).setEditionOn(false);
        ((CommandSetupActivity) getActivity()).setOnBackActionListener(null);
        adapter.unregisterDataSetObserver(actionListObserver);
    }

    @Override
    public void onBackAction() {
        // Back presses are routed here through the activity while the fragment is started.
        showConfirmationMessage();
    }

}

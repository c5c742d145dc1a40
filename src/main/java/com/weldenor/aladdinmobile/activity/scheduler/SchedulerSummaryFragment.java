/*
 * Edit screen for one schedule entry held by SchedulerActivity, covering its name, target device
 * or scene with its action, time of day, repeat days, active switch and delete button. setupView
 * attaches the input listeners once per view creation. loadView refreshes the screen from the
 * activity's Scheduler on each resume and on a reloadSummary broadcast. Edits are written straight
 * back to the activity or its Scheduler. Between onStart and onStop the fragment is registered on
 * the event bus, turns edition on, handles back presses and listens for two broadcast actions. A
 * marker stored on the activity lets restoreState reopen the back dialog or the action view after
 * the fragment is recreated.
 */
package com.weldenor.aladdinmobile.activity.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.CommandSetupActivity;
import com.weldenor.aladdinmobile.fragment.BaseFragment;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.Scheduler;
import com.weldenor.aladdinmobile.util.Utils;
import com.weldenor.commoninterface.utils.BaseMobileUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SchedulerSummaryFragment extends BaseFragment implements EventListener, TimePickerDialog.OnTimeSetListener, OnBackActionListener {

    public static final String TAG = "SchedulerSummaryFragment";

    /**
     * Marker values stored on the activity through setSelectedElementPosition; restoreState
     * compares the stored value with them, and -1 means nothing to restore.
     */
    private static final int showDialog = 1;
    private static final int showContext = 2;
    private static final String TIMEPICKER_TAG = "timepicker";
    private int registerID;
    /**
     * Built once in onCreate with the current time; loadWhenView later moves its start time to the
     * schedule's time.
     */
    private TimePickerDialog timePickerDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.scheduler_summary_fragment, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the dialog exists before onViewCreated wires the time row and
        // loadWhenView sets its start time.
        final Calendar calendar = Calendar.getInstance();
        timePickerDialog = TimePickerDialog.newInstance(SchedulerSummaryFragment.this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, true);
    }

    private void setupView() {

        ((EditText) getActivity().findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((SchedulerActivity) getActivity()).setScheduleName(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping the time opens the picker through the host's support fragment manager; the
        // chosen time comes back in onTimeSet.
        getActivity().findViewById(R.id.when_value).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog.show(((CommandSetupActivity) getActivity()).getSupportFragmentManager(), TIMEPICKER_TAG);
            }
        });

        getActivity().findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletion is confirmed first; on Delete, the current entry is removed and the
                // activity returns to the list, while Cancel only closes the dialog.
                DialogManager.showDialog(getActivity(), null, getString(R.string.DeleteSchedulerMessage),
                        R.string.Delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((SchedulerActivity) getActivity()).removeCurrentScheduler();
                                ((SchedulerActivity) getActivity()).backToSchedulerListFragment();
                            }
                        }, R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Nothing to do
                            }
                        });
            }
        });

        ((SwitchCompat) getActivity().findViewById(R.id.switch_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // loadView's setChecked also fires this listener and writes the same value back;
                // the null checks skip the write when the fragment is detached or no schedule
                // exists.
                if (getActivity() != null) {
                    Scheduler scheduler = ((SchedulerActivity) getActivity()).getScheduler();
                    if (scheduler != null) {
                        scheduler.setActive(isChecked);
                    }
                }
            }
        });

        registerForContextMenu(getActivity().findViewById(R.id.summary_wrapper));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.item_save).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        super.onResume();
        loadView();
    }

    /**
     * Fills every row from the activity's current state, and may run repeatedly: on each resume,
     * on a reloadSummary broadcast and after its own navigation returns.
     */
    public void loadView() {

        View.OnClickListener rowClickListener;

        SchedulerActivity schedulerActivity = ((SchedulerActivity) getActivity());

        // The name field is filled only when the activity holds a name, so a new entry keeps an
        // empty field.
        if (schedulerActivity.getScheduleName() != null) {
            EditText name = (EditText) schedulerActivity.findViewById(R.id.name);
            name.setText(schedulerActivity.getScheduleName());
        }

        // The activity must already hold a Scheduler here, because it is used below with no null
        // check.
        final Scheduler scheduler = schedulerActivity.getScheduler();
        boolean isScene = scheduler.isScene();
        String deviceSceneName = "";

        // A row tap acts on whatever is still missing: a scene with no label opens the add-action
        // picker, and a device command with no params sets the device and selects fragment 1.
        // Otherwise the context menu opens for the tapped row.
        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scheduler.isScene() && scheduler.getCommand().getLabel() == null) {
                    ((SchedulerActivity) getActivity()).showSchedulerAddActionFragment();
                } else if (!scheduler.isScene() && scheduler.getCommand().getParams() == null) {
                    ((SchedulerActivity) getActivity()).setDevice(scheduler.getDevice());
                    ((SchedulerActivity) getActivity()).selectFragment(1);
                } else {
                    getActivity().openContextMenu(v);
                }
            }
        };
        // Scenes take no action parameters, so the action rows are hidden and the scene row itself
        // takes the tap.
        if (isScene) {

            schedulerActivity.findViewById(R.id.action_title_separator).setVisibility(View.GONE);
            schedulerActivity.findViewById(R.id.action_title).setVisibility(View.GONE);
            schedulerActivity.findViewById(R.id.action_separator).setVisibility(View.GONE);
            schedulerActivity.findViewById(R.id.action_details).setVisibility(View.GONE);

            deviceSceneName = scheduler.getCommand().getLabel();
            // A scene not chosen yet shows the AddScene prompt in place of a name.
            if (deviceSceneName == null) {
                deviceSceneName = getActivity().getString(R.string.AddScene);
            }
            schedulerActivity.findViewById(R.id.scene_device).setOnClickListener(rowClickListener);

        } else {

            // For devices the action row takes the tap, and the device name comes from the
            // activity, staying empty when no device is set.
            schedulerActivity.findViewById(R.id.action_details).setOnClickListener(rowClickListener);
            loadActionView();
            if (schedulerActivity.getDevice() != null) {
                deviceSceneName = schedulerActivity.getDevice().getName();
            }
        }
        ((TextView) schedulerActivity.findViewById(R.id.scene_device)).setText(deviceSceneName);
        ((SwitchCompat) schedulerActivity.findViewById(R.id.switch_button)).setChecked(scheduler.isActive());
        loadWhenView();

        // The delete button is shown only in edit mode, for an entry that already exists.
        schedulerActivity.findViewById(R.id.delete_btn).setVisibility(schedulerActivity.isEditMode() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows either the stored time with its repeat-day toggles or a SetTime prompt, and always
     * syncs the picker's start time at the end.
     */
    private void loadWhenView() {
        SchedulerActivity activity = (SchedulerActivity) getActivity();
        Scheduler scheduler = activity.getScheduler();
        boolean[] repeatDays = scheduler.getRepeatDays();
        TextView timeTextView = (TextView) activity.findViewById(R.id.when_value);
        LinearLayout repeatDaysView = (LinearLayout) activity.findViewById(R.id.repeat_days);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        Calendar calendar = Calendar.getInstance();

        // A null repeatDays array means no time has been set yet; onTimeSet creates the array,
        // which switches this method to the time-and-days layout.
        if (repeatDays != null) {
            timeTextView.setText(scheduler.getWhen());

            // Expects seven day children in repeat_days, in the same order as repeatDays; each day
            // view's tag must parse as an int, which is sent with the new state to
            // updateRepeatDay.
            for (int i = 0; i < 7; i++) {
                ViewGroup dayLayout = (ViewGroup) repeatDaysView.getChildAt(i);
                final TextView dayTextView = (TextView) dayLayout.getChildAt(0);
                dayTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selected state is toggled before it is read, so isSelected() then
                        // reports the new value.
                        v.setSelected(!v.isSelected());
                        ((SchedulerActivity) getActivity()).updateRepeatDay(Integer.parseInt(String.valueOf(v.getTag())), v.isSelected());
                    }
                });
                dayTextView.setSelected(repeatDays[i]);
            }

            // Parses the stored "HH:mm" text so the picker opens on it; "07:30" puts hour 7 and
            // minute 30 into the calendar, and on a parse failure the calendar keeps the current
            // time.
            try {
                calendar.setTime(sdf.parse(scheduler.getWhen()));

            } catch (ParseException e) {
                e.printStackTrace();
            }
            repeatDaysView.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.repeat_days_separator).setVisibility(View.VISIBLE);
        } else {
            timeTextView.setText(getString(R.string.SetTime));
            repeatDaysView.setVisibility(View.GONE);
            activity.findViewById(R.id.repeat_days_separator).setVisibility(View.GONE);
        }

        // Both branches end here, so the picker opens on the schedule's time, or on the current
        // time when none is set.
        timePickerDialog.setStartTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Draws the device action, or the AddAction prompt, and records showContext so restoreState
     * redraws this view after recreation.
     */
    private void loadActionView() {

        Device device = ((SchedulerActivity) getActivity()).getDevice();
        Command command = ((SchedulerActivity) getActivity()).getScheduler().getCommand();
        // A command with no params means no action has been chosen yet, so the prompt is shown and
        // any old value views are cleared.
        if (command.getParams() == null) {
            ((TextView) getActivity().findViewById(R.id.action_name)).setText(R.string.AddAction);
            ((ViewGroup) getActivity().findViewById(R.id.action_values)).removeAllViews();
        } else {
            Utils.drawActionView(device, command, getActivity(), (TextView) getActivity().findViewById(R.id.action_name),
                    (ViewGroup) getActivity().findViewById(R.id.action_values));
        }

        ((SchedulerActivity) getActivity()).setSelectedElementPosition(showContext);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerID = AladdinEventBus.register(this);
        ((SchedulerActivity) getActivity()).setEditionOn(true);
        ((SchedulerActivity) getActivity()).setOnBackActionListener(this);
        // Two custom action strings: reloadSummary refreshes this screen, and reloadSchedulerList
        // reloads the activity's list with a null sort type.
        IntentFilter filter = new IntentFilter("reloadSummary");
        filter.addAction("reloadSchedulerList");
        ((AladdinActivity) getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes each registration made in onStart, so the bus listener, the back handler and the
        // receiver never outlive the started state.
        AladdinEventBus.unregister(registerID);
        ((SchedulerActivity) getActivity()).setEditionOn(false);
        ((SchedulerActivity) getActivity()).setOnBackActionListener(null);
        ((AladdinActivity) getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onEvent(int eventID, Bundle bundle, boolean isBroadcasted) {
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        SchedulerActivity activity = (SchedulerActivity) getActivity();
        // Only hour and minute are set, and only "HH:mm" is stored; for example, 9 and 5 are saved
        // as "09:05".
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        activity.getScheduler().setWhen(new SimpleDateFormat("HH:mm", Locale.US).format(cal.getTime()));
        // The first time set on a new entry creates seven unselected repeat days, which makes
        // loadWhenView show the day row.
        if (activity.getScheduler().getRepeatDays() == null) {
            boolean[] days = new boolean[7];
            for (int i = 0; i < days.length; i++) {
                days[i] = false;
            }
            activity.getScheduler().setRepeatDays(days);
        }
        loadWhenView();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("reloadSummary".equals(intent.getAction())) {
                loadView();
            } else if ("reloadSchedulerList".equals(intent.getAction())) {
                ((SchedulerActivity) getActivity()).loadSchedulersListView(null);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupView();
        // setupView runs first, so the listeners exist before a saved marker is replayed, and a
        // marker is replayed only when there is saved state.
        if (savedInstanceState != null) {
            restoreState();
        }
    }

    @Override
    public void onBackAction() {
        ListView list = ((SchedulerActivity) getActivity()).getSchedulerListView();
        if (list != null) {
            // Confirmation is asked when creating a new entry or when an edited entry has changed;
            // an unchanged edit goes straight back.
            if (!((SchedulerActivity) getActivity()).isEditMode() || ((SchedulerActivity) getActivity()).schedulerIsModified()) {
                showBackDialog();
            } else {
                backToList();
                ((SchedulerActivity) getActivity()).cancelDialogWasShown();
            }
        } else {
            // With no list view registered on the activity, the fragment returns without asking.
            backToList();
            ((SchedulerActivity) getActivity()).cancelDialogWasShown();
        }
    }

    protected void backToList() {
        ((SchedulerActivity) getActivity()).backToSchedulerListFragment();
    }

    protected void showBackDialog() {
        ((SchedulerActivity) getActivity()).setSelectedElementPosition(showDialog);
        DialogManager.showDialog(getActivity(), getString(R.string.EditionCancelTitle),
                getString(R.string.EditionCancelMessage), R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backToList();
                        ((SchedulerActivity) getActivity()).clearSelectedElement();
                        ((SchedulerActivity) getActivity()).cancelDialogWasShown();
                    }
                }, R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SchedulerActivity) getActivity()).cancelDialogWasShown();
                        ((SchedulerActivity) getActivity()).clearSelectedElement();
                    }
                });
    }

    private void restoreState() {
        int selectedPosition = ((SchedulerActivity) getActivity()).getSelectedElementPosition();
        // -1 means nothing pending; a stored value other than the two markers reopens a context
        // view through the activity.
        if (selectedPosition != -1) {
            if (selectedPosition == showDialog) {
                showBackDialog();
            } else if (selectedPosition == showContext) {
                loadActionView();
            } else {
                ((SchedulerActivity) getActivity()).reopenContextView();
            }
        }
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard, which the name field may have opened, before the fragment
        // pauses.
        BaseMobileUtils.setKeyboardVisible(false, getActivity());
        super.onPause();
    }
}

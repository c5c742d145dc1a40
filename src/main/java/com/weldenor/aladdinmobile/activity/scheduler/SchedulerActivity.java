/*
 * Edits the gateway's list of schedules: it shows them flat or grouped by target, opens a group,
 * and edits one schedule on a summary screen whose action is picked through the command steps of
 * CommandSetupActivity. The list is usually the same object as the application's, and editing
 * works on a copy of the chosen schedule; saving puts the copy back into the list by reference and
 * sends the whole list. pendingSaves counts saves not yet answered. While it is above zero,
 * SCHEDULER_LOADED messages are ignored, and the last SCHEDULER_SAVED triggers a fresh load.
 * Lookups by indexOfSame match object identity, so after a restore relinkRestored must first point
 * the deserialized objects back at the ones in the list.
 */
package com.weldenor.aladdinmobile.activity.scheduler;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.CommandSetupActivity;
import com.weldenor.aladdinmobile.adapter.AbstractSchedulerAdaper;
import com.weldenor.aladdinmobile.adapter.SchedulerAdaper;
import com.weldenor.aladdinmobile.adapter.SchedulerGroupsAdaper;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.model.Scheduler;
import com.weldenor.aladdinmobile.model.SchedulerFactory;
import com.weldenor.aladdinmobile.model.SchedulerGroup;
import com.weldenor.aladdinmobile.model.ToScheduleItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the schedules (flat or grouped by device/scene), opens a group, and edits one schedule
 * with its action. The whole list is written back to the gateway on every change.
 */
public class SchedulerActivity extends CommandSetupActivity implements AdapterView.OnItemClickListener, EventListener {

    /**
     * Keys for the objects kept across activity recreation.
     */
    private static final String SCHEDULER = "scheduler";
    private static final String ORIGINAL_SCHEDULER = "originalScheduler";
    private static final String SCHEDULER_GROUP = "schedulerGroup";
    /** Selected element code while the action's context menu is open (see SchedulerSummaryFragment). */
    private static final int CONTEXT_MENU_OPEN = 3;

    private List<Scheduler> schedulers;
    /** The schedule on the summary screen; a copy of originalScheduler when editing one. */
    private Scheduler scheduler;
    private Scheduler originalScheduler;
    private SchedulerGroup schedulerGroup;
    private ListView schedulerListView;
    private boolean groupedView;
    private boolean schedulerGroupListOn;
    /**
     * Stays -1 until a list row's context menu opens; confirmDelete ignores negative positions.
     */
    private int contextMenuPosition = -1;
    /**
     * True when the open context menu belongs to the action on the summary screen rather than to a
     * list row.
     */
    private boolean contextMenuOnAction;
    /** Saves sent and not answered yet: a reload meanwhile could return the old list. */
    private int pendingSaves;
    /**
     * Handle returned by AladdinEventBus.register, needed to unregister in onDestroy.
     */
    private int registerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the application already holds a list this is that very object, so adding or
        // removing here changes the application's list too.
        schedulers = app.getSchedules() != null ? app.getSchedules() : new ArrayList<Scheduler>();
        if (savedInstanceState != null) {
            // Deserialized objects are copies, not the members of schedulers, so they are relinked
            // before any identity lookup.
            scheduler = (Scheduler) savedInstanceState.getSerializable(SCHEDULER);
            originalScheduler = (Scheduler) savedInstanceState.getSerializable(ORIGINAL_SCHEDULER);
            schedulerGroup = (SchedulerGroup) savedInstanceState.getSerializable(SCHEDULER_GROUP);
            relinkRestored();
        } else {
            // Only on first creation; on restore the shown fragment comes back with the activity.
            setFragment(new SchedulerListFragment(), SchedulerListFragment.TAG);
        }
        // Registered for the whole life of the activity, not only while visible.
        registerID = AladdinEventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        AladdinEventBus.unregister(registerID);
        super.onDestroy();
    }

    /**
     * Points the restored group and schedule at the matching objects of the shared list.
     */
    private void relinkRestored() {
        // Each member is replaced by the first equal object in the list that is not yet a member.
        // For example, two equal members with equal list entries A and B become A and B, not A
        // twice, because A is skipped once it is already in the group.
        if (schedulerGroup != null) {
            List<Scheduler> members = schedulerGroup.getSchedulers();
            for (int i = 0; i < members.size(); i++) {
                for (Scheduler s : schedulers) {
                    if (s.equals(members.get(i)) && indexOfSame(members, s) < 0) {
                        members.set(i, s);
                        break;
                    }
                }
            }
        }
        if (originalScheduler != null) {
            // The group's object is preferred, so the original is one reference shared by both
            // lists; if neither list has it, the deserialized copy stays.
            int index = schedulerGroup != null ? schedulerGroup.getSchedulers().indexOf(originalScheduler) : -1;
            if (index >= 0) {
                originalScheduler = schedulerGroup.getSchedulers().get(index);
            } else if ((index = schedulers.indexOf(originalScheduler)) >= 0) {
                originalScheduler = schedulers.get(index);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SCHEDULER, scheduler);
        outState.putSerializable(ORIGINAL_SCHEDULER, originalScheduler);
        outState.putSerializable(SCHEDULER_GROUP, schedulerGroup);
    }

    @Override
    protected int getTitleId() {
        return R.string.Scheduler;
    }

    @Override
    protected String getSetupStepName() {
        return SchedulerSummaryFragment.TAG;
    }

    // ---- events ----

    @Override
    public void onEvent(int eventId, Bundle bundle, boolean isBroadcasted) {
        if (eventId == EventConstants.SCHEDULER_LOADED) {
            List<Scheduler> loaded;
            // A bundle-less event takes whatever the application list holds.
            if (bundle == null) {
                loaded = app.getSchedules();
            } else if (bundle.containsKey("EXTRA_BUNDLED_MESSAGE") && pendingSaves == 0) {
                loaded = SchedulerFactory.getSchedulersFromLUA(bundle.getString("EXTRA_BUNDLED_MESSAGE"), app);
                if (loaded == null) {
                    loaded = new ArrayList<Scheduler>();
                }
                // On the list screen the new content is copied into the application's own list,
                // keeping that object shared; on other screens the parsed list is dropped by the
                // check below.
                if (app.getSchedules() != null && getCurrentFragment() instanceof SchedulerListFragment) {
                    app.getSchedules().clear();
                    app.getSchedules().addAll(loaded);
                    loaded = app.getSchedules();
                }
            } else {
                // The request failed or a save is under way: the list on screen stays.
                return;
            }
            // Only the main list is refreshed; a group or a schedule being edited keeps its objects.
            if (loaded != null && getCurrentFragment() instanceof SchedulerListFragment) {
                schedulers = loaded;
                sendLocalBroadcast("reloadSchedulerList");
            }
        } else if (eventId == EventConstants.SCHEDULER_SAVED && pendingSaves > 0) {
            pendingSaves--;
            if (pendingSaves == 0) {
                app.redisGetSchedule();
            }
        }
    }

    private void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        // setPackage keeps the broadcast within this application.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // ---- list ----

    public void setSchedulerListView(ListView listView) {
        schedulerListView = listView;
    }

    public ListView getSchedulerListView() {
        return schedulerListView;
    }

    public void setGroupedView(boolean grouped) {
        groupedView = grouped;
    }

    public void setSchedulerGroupListOn(boolean on) {
        schedulerGroupListOn = on;
    }

    public SchedulerGroup getSchedulerGroup() {
        return schedulerGroup;
    }

    /**
     * Shows the schedules in the current list view: grouped by target, or flat in the given order
     * (null keeps the list order). Inside a group only that group's schedules are shown.
     */
    public void loadSchedulersListView(AbstractSchedulerAdaper.SortType sortType) {
        if (schedulerListView == null) {
            return;
        }
        AbstractSchedulerAdaper<?> adapter;
        // The open group takes precedence over the grouped or flat choice.
        if (schedulerGroupListOn && schedulerGroup != null) {
            adapter = new SchedulerAdaper(this, schedulerGroup.getSchedulers());
        } else if (groupedView) {
            // Groups are rebuilt from the current list on every call, so they never hold stale
            // members.
            SchedulerGroupsAdaper groupsAdapter = new SchedulerGroupsAdaper(this, SchedulerFactory.groupSchedulers(schedulers));
            groupsAdapter.sort();
            adapter = groupsAdapter;
        } else {
            SchedulerAdaper schedulerAdapter = new SchedulerAdaper(this, schedulers);
            if (sortType != null) {
                schedulerAdapter.sort(sortType);
            }
            adapter = schedulerAdapter;
        }
        schedulerListView.setAdapter(adapter);

        // Inside a group, which of the two list views is visible is left as it was.
        if (!schedulerGroupListOn) {
            setVisible(R.id.listview, !groupedView);
            setVisible(R.id.devicescene_listview, groupedView);
        }
        // The info view appears when the chosen adapter has no rows.
        setVisible(R.id.info, adapter.getCount() == 0);
    }

    private void setVisible(int viewId, boolean visible) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears the command-step state as well as both schedules, so isEditMode turns false.
     */
    public void resetActionList() {
        actionList.clear();
        setCommand(null);
        setDevice(null);
        setEditionMode(false);
        scheduler = null;
        originalScheduler = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        // A group with one schedule opens that schedule directly instead of a one-row list.
        if (item instanceof SchedulerGroup) {
            SchedulerGroup group = (SchedulerGroup) item;
            if (group.isSingle()) {
                schedulerGroup = null;
                showSummary(group.getSchedulers().get(0));
            } else {
                schedulerGroup = group;
                schedulerGroupListOn = true;
                setFragment(new SimpleSchedulerListFragment(), SimpleSchedulerListFragment.TAG);
            }
        } else if (item instanceof Scheduler) {
            // Outside a group list the group is cleared, so the group pruning in saveSchedule
            // applies only to schedules opened from a group.
            if (!schedulerGroupListOn) {
                schedulerGroup = null;
            }
            showSummary((Scheduler) item);
        }
    }

    /**
     * Opens the summary of an existing schedule, or of a new one when null.
     */
    private void showSummary(Scheduler existing) {
        // The original is kept as the reference to replace on save. The summary edits a copy, so
        // leaving without saving leaves the list unchanged.
        originalScheduler = existing;
        if (existing != null) {
            scheduler = existing.copy();
            Command command = scheduler.getCommand();
            // Only device schedules whose command has no device get one looked up by target id.
            if (!scheduler.isScene() && command.getDevice() == null) {
                // Schedules read before the devices were loaded are linked now.
                command.setDevice(app.findDeviceByID(command.getTargetId()));
            }
        } else {
            // A new schedule starts active with an empty scene action.
            scheduler = new Scheduler();
            scheduler.setActive(true);
            scheduler.setCommand(new Command(Command.TARGET_SCENE));
        }
        // Scene schedules clear the device so the command steps do not keep an old one.
        setDevice(scheduler.isScene() ? null : scheduler.getDevice());
        setFragment(new SchedulerSummaryFragment(), SchedulerSummaryFragment.TAG);
    }

    public void backToSchedulerListFragment() {
        getFragmentManager().popBackStack();
    }

    /**
     * Removes the row at the position of the current list: a whole group in the grouped list.
     */
    public void removeScheduler(int position, boolean save) {
        // The position refers to the adapter currently shown, grouped or flat.
        Object item = schedulerListView.getAdapter().getItem(position);
        if (item instanceof SchedulerGroup) {
            // A group row removes each of its schedules from the flat list by reference.
            for (Scheduler s : ((SchedulerGroup) item).getSchedulers()) {
                removeSame(schedulers, s);
            }
        } else if (item instanceof Scheduler) {
            removeSame(schedulers, (Scheduler) item);
        }
        if (save) {
            saveSchedule();
        }
        sendLocalBroadcast("reloadSchedulerList");
    }

    /**
     * Writes the whole list. Schedules deleted inside the open group are dropped from it first.
     */
    public void saveSchedule() {
        // Drops schedules of the open group's target that are no longer members. With group target
        // X holding A, and the list holding A, B (target X) and C (another target), B is removed
        // and C is kept.
        if (schedulerGroup != null) {
            Iterator<Scheduler> it = schedulers.iterator();
            while (it.hasNext()) {
                Scheduler s = it.next();
                if (s.isSameTarget(schedulerGroup.getTargetId()) && indexOfSame(schedulerGroup.getSchedulers(), s) < 0) {
                    it.remove();
                }
            }
        }
        // Counted before sending, so a load arriving in the meantime is already ignored.
        pendingSaves++;
        app.redisSetSchedule(SchedulerFactory.schedulersToString(schedulers));
    }

    private static int indexOfSame(List<Scheduler> list, Scheduler scheduler) {
        for (int i = 0; i < list.size(); i++) {
            // Reference comparison, unlike List.indexOf, which uses equals.
            if (list.get(i) == scheduler) {
                return i;
            }
        }
        return -1;
    }

    private static void removeSame(List<Scheduler> list, Scheduler scheduler) {
        int index = indexOfSame(list, scheduler);
        if (index >= 0) {
            list.remove(index);
        }
    }

    // ---- summary ----

    public Scheduler getScheduler() {
        return scheduler;
    }

    public boolean isEditMode() {
        return originalScheduler != null;
    }

    public boolean schedulerIsModified() {
        return originalScheduler != null && !scheduler.equals(originalScheduler);
    }

    public void setScheduleName(String name) {
        if (scheduler != null) {
            scheduler.setName(name);
        }
    }

    public String getScheduleName() {
        return scheduler != null ? scheduler.getName() : null;
    }

    public void updateRepeatDay(int dayIndex, boolean repeat) {
        // Changes the copy's day array in place; dayIndex must lie inside that array.
        scheduler.getRepeatDays()[dayIndex] = repeat;
    }

    public void removeCurrentScheduler() {
        // A new schedule not yet in the list has no original, so nothing is removed or saved.
        if (originalScheduler != null) {
            removeSame(schedulers, originalScheduler);
            if (schedulerGroup != null) {
                removeSame(schedulerGroup.getSchedulers(), originalScheduler);
            }
            saveSchedule();
        }
    }

    public void showSchedulerAddActionFragment() {
        setFragment(new SchedulerAddActionFragment(), "SchedulerAddActionFragment");
    }

    /**
     * A scene becomes the action at once; a device goes on to the choice of its command.
     */
    public void setToScheduleItem(ToScheduleItem item) {
        // A scene completes the action and returns to the summary; a device first needs its
        // command chosen.
        if (item.isScene()) {
            Command command = new Command(Command.TARGET_SCENE);
            command.setTargetId(item.getScene().getID());
            command.setLabel(item.getScene().getName());
            command.setScene(item.getScene());
            scheduler.setCommand(command);
            setDevice(null);
            selectFragment(SETUP);
        } else {
            setDevice(item.getDevice());
            setGlobalAction(false);
            setCommand(null);
            selectFragment(COMMANDS);
        }
    }

    @Override
    public void saveCommand(Command command) {
        scheduler.setCommand(command);
        selectFragment(SETUP);
    }

    /**
     * Checks run in order (name, action, time, days) and only the first failure is shown. A name
     * of spaces trims to empty, so the no-name dialog appears even if the action is missing too.
     */
    private boolean validateScheduler() {
        int titleId = 0, messageId = 0;
        Command command = scheduler.getCommand();
        boolean[] days = scheduler.getRepeatDays();
        boolean anyDay = false;
        if (days != null) {
            for (boolean day : days) {
                anyDay |= day;
            }
        }
        if (scheduler.getName() == null || scheduler.getName().trim().isEmpty()) {
            titleId = R.string.SchedulerNoName;
            messageId = R.string.SchedulerNameNeededMessage;
        } else if (scheduler.isScene() ? command.getLabel() == null || command.getTargetId() == null : command.getParams() == null) {
            titleId = R.string.SchedulerActionNotSetTitle;
            messageId = R.string.SchedulerActionNotSetMessage;
        } else if (scheduler.getWhen() == null || days == null) {
            titleId = R.string.SchedulerTimeNotSetTitle;
            messageId = R.string.SchedulerTimeNotSetMessage;
        } else if (!anyDay) {
            titleId = R.string.SchedulerWeeklyScheduleNotSetTitle;
            messageId = R.string.SchedulerWeeklyScheduleNotSetMessage;
        }
        if (titleId != 0) {
            DialogManager.showDialog(this, titleId, messageId);
            return false;
        }
        return true;
    }

    private void saveCurrentScheduler() {
        if (!validateScheduler()) {
            return;
        }
        // The trimmed name is stored, so surrounding spaces never reach the gateway.
        scheduler.setName(scheduler.getName().trim());
        if (originalScheduler != null) {
            // The copy replaces the original in the flat list and in the open group, so the
            // pruning in saveSchedule keeps it.
            replaceSame(schedulers, originalScheduler, scheduler);
            if (schedulerGroup != null) {
                replaceSame(schedulerGroup.getSchedulers(), originalScheduler, scheduler);
            }
        } else {
            schedulers.add(scheduler);
        }
        saveSchedule();
        backToSchedulerListFragment();
    }

    private static void replaceSame(List<Scheduler> list, Scheduler old, Scheduler replacement) {
        int index = indexOfSame(list, old);
        if (index < 0) {
            // Falls back to equals, which matches an original still left as a deserialized copy;
            // with no match at all the copy is appended.
            index = list.indexOf(old);
        }
        if (index >= 0) {
            list.set(index, replacement);
        } else {
            list.add(replacement);
        }
    }

    // ---- menus ----

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_add:
                // Adding starts from no group, so the later save prunes nothing.
                schedulerGroup = null;
                showSummary(null);
                return true;
            case R.id.item_save:
                // Save acts only on the summary screen; elsewhere the menu item goes to the base
                // class.
                if (getCurrentFragment() instanceof SchedulerSummaryFragment) {
                    saveCurrentScheduler();
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The action's wrapper view marks the action menu; any other view is a list row.
        contextMenuOnAction = v.getId() == R.id.summary_wrapper;
        if (contextMenuOnAction) {
            setSelectedElementPosition(CONTEXT_MENU_OPEN);
        } else if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            contextMenuPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        }
        getMenuInflater().inflate(R.menu.scheduler_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position stored when the menu opened is replaced by the one on the item when it has
        // one.
        if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            contextMenuPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        }
        switch (item.getItemId()) {
            case R.id.item_edit:
                if (contextMenuOnAction) {
                    clearSelectedElement();
                    editAction();
                } else if (schedulerListView != null) {
                    // Editing a row reuses the click path, with the list view as parent and no row
                    // view.
                    onItemClick(schedulerListView, null, contextMenuPosition, contextMenuPosition);
                }
                return true;
            case R.id.item_delete:
                if (contextMenuOnAction) {
                    clearSelectedElement();
                    // Removes only the copy's action; the summary is redrawn through a local
                    // broadcast.
                    scheduler.clearAction();
                    sendLocalBroadcast("reloadSummary");
                } else {
                    confirmDelete(contextMenuPosition);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    private void editAction() {
        if (scheduler.isScene()) {
            showSchedulerAddActionFragment();
        } else {
            setCommand(scheduler.getCommand());
            setDevice(scheduler.getDevice());
            setGlobalAction(false);
            selectFragment(PARAMETERS);
        }
    }

    private void confirmDelete(final int position) {
        final Fragment fragment = getCurrentFragment();
        // Deletion is confirmed only on a list screen and for a valid row.
        if (!(fragment instanceof AbstractSchedulerListFragment) || position < 0) {
            return;
        }
        DialogManager.showDialog(this, getString(R.string.DeleteScheduler), getString(R.string.DeleteSchedulerMessage),
                R.string.Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AbstractSchedulerListFragment) fragment).onDeleteClick(position);
                    }
                }, R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Reopens the action's context menu after the activity was recreated.
     */
    public void reopenContextView() {
        final View wrapper = findViewById(R.id.summary_wrapper);
        if (wrapper != null) {
            // Posted so the menu opens after the work now on the main thread, once the restored
            // wrapper view is in place.
            wrapper.post(new Runnable() {
                @Override
                public void run() {
                    openContextMenu(wrapper);
                }
            });
        }
    }
}

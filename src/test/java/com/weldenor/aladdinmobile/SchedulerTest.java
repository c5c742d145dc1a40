/*
 * Tests the schedule list and editor in SchedulerActivity. openScheduler keeps the dashboard, the
 * controller and the activity. The controller drives lifecycle changes such as resume and
 * recreation, and s must be taken again after recreation. The gateway's "schedule" key holds every
 * schedule as text; onGateway parses it with SchedulerFactory, so assertions read what was
 * actually stored. names reads the item names from whichever list adapter a test asks for.
 */
package com.weldenor.aladdinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.scheduler.SchedulerActivity;
import com.weldenor.aladdinmobile.adapter.AbstractSchedulerAdaper;
import com.weldenor.aladdinmobile.model.Scheduler;
import com.weldenor.aladdinmobile.model.SchedulerFactory;
import com.weldenor.aladdinmobile.tile.SwitchTile;
import com.weldenor.aladdinmobile.tile.TilesFactory;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Schedules on the gateway: the list in its tabs and groups, adding, editing and deleting one. */
public class SchedulerTest extends AppTestBase {

    private DeviceDashboardActivity devices;
    private ActivityController<SchedulerActivity> controller;
    private SchedulerActivity s;

    /** Home, Connected Home, its Scheduler tile: the list opens on the Time tab. */
    private void openScheduler() {
        MainMenuActivity home = loginAtHome().get();
        // Schedules must be loaded before the Scheduler tile is opened.
        waitFor(() -> app().getSchedules() != null);
        tap(home, home.getString(R.string.ConnectedHome));
        devices = opened(DeviceDashboardActivity.class).get();
        tap(devices, devices.getString(R.string.Scheduler));
        controller = opened(SchedulerActivity.class);
        s = controller.get();
        idleFor(500);
    }

    private List<String> names(int listId) {
        // Both the schedule list and the group list use this adapter type, so names works on
        // either.
        AbstractSchedulerAdaper<?> adapter = (AbstractSchedulerAdaper<?>) ((ListView) s.findViewById(listId)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItemName(i).toString());
        }
        return names;
    }

    private List<Scheduler> onGateway() {
        return SchedulerFactory.getSchedulersFromLUA(gateway.get("schedule"), app());
    }

    private Scheduler onGateway(String name) {
        // The first schedule with this exact name, or null.
        return onGateway().stream().filter(x -> x.getName().equals(name)).findFirst().orElse(null);
    }

    /** Taps the row of the schedule list that shows this name. */
    private void row(String name) {
        int i = names(R.id.listview).indexOf(name);
        ((ListView) s.findViewById(R.id.listview)).performItemClick(null, i, i);
        idleFor(300);
    }

    private void save() {
        shadowOf(s).clickMenuItem(R.id.item_save);
        idleFor(300);
    }

    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listShowsTheSchedulesInThreeTabsAndOpensAGroup() {
        openScheduler();
        // renamed on the gateway meanwhile: the list reads the gateway's list again when it shows
        gateway.set("schedule", gateway.get("schedule").replace("Lights off", "Lights out"));
        // Pause and resume make the list read the gateway's schedules again.
        controller.pause().resume();
        waitFor(() -> names(R.id.listview).contains("Lights out"));
        // Time: by next run; the schedule with no repeat day comes last (a week on) instead of hanging the list
        assertEquals("Once", names(R.id.listview).get(3));
        tap(s, s.getString(R.string.Name));
        // The Name tab sorts alphabetically.
        assertEquals(List.of("Lights out", "Once", "Wake up", "Weekend evening"), names(R.id.listview));
        tap(s, s.getString(R.string.DeviceScene));
        ListView groups = (ListView) s.findViewById(R.id.devicescene_listview);
        // The group list shows scene Evening and device Bulb; position 1 below is Bulb.
        assertEquals(List.of("Evening", "Bulb"), names(R.id.devicescene_listview));
        groups.performItemClick(null, 1, 1);
        idleFor(300);
        // The group's order is not asserted, so the names are compared as a set.
        assertEquals(Set.of("Wake up", "Lights out"), new HashSet<>(names(R.id.listview)));
        assertTrue(texts(s).contains("Bulb"));
    }

    @Test
    public void newScheduleForTheLampIsSavedAndItsTileShowsTheMarker() {
        openScheduler();
        shadowOf(s).clickMenuItem(R.id.item_add);
        idleFor(300);
        ((EditText) s.findViewById(R.id.name)).setText("Night lamp");
        tap(s, s.getString(R.string.AddScene));
        idleFor(300);
        tap(s, "Lamp");
        idleFor(300);
        tap(s, "Switch");
        idleFor(300);
        save();
        assertEquals("Lamp", ((TextView) s.findViewById(R.id.scene_device)).getText().toString());
        s.findViewById(R.id.when_value).performClick();
        idleFor(300);
        // The picker is found by its fragment tag; pressing done accepts its preset time, which is
        // then read back from when_value to compare with what is saved.
        TimePickerDialog picker = (TimePickerDialog) s.getSupportFragmentManager().findFragmentByTag("timepicker");
        picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
        idleFor(300);
        String time = ((TextView) s.findViewById(R.id.when_value)).getText().toString();
        ((ViewGroup) ((ViewGroup) s.findViewById(R.id.repeat_days)).getChildAt(5)).getChildAt(0).performClick();
        save();
        waitFor(() -> onGateway("Night lamp") != null);
        Scheduler saved = onGateway("Night lamp");
        assertEquals(time, saved.getWhen());
        assertTrue(saved.isActive() && saved.getRepeatDays()[5]);
        assertEquals("1", saved.getCommand().getTargetId());
        // Spaces are removed so only the JSON content is compared, not its formatting.
        assertEquals("{\"state\":\"on\"}", saved.getCommand().getArgs().replace(" ", ""));
        View lamp = TilesFactory.getManager().getTiles().stream().filter(t -> t instanceof SwitchTile).findFirst().get().getRootView();
        // A switch tile with a schedule shows its scheduler marker.
        waitFor(() -> lamp.findViewById(R.id.scheduler).getVisibility() == View.VISIBLE);
    }

    @Test
    public void editedScheduleAsksBeforeLeavingIsSavedAndAnotherIsDeleted() {
        openScheduler();
        row("Wake up");
        s.onBackPressed(); // nothing changed: back to the list at once
        idleFor(300);
        row("Wake up");
        ((EditText) s.findViewById(R.id.name)).setText("Get up");
        s.onBackPressed();
        idleFor(300);
        assertEquals(s.getString(R.string.EditionCancelMessage), dialogMessage());
        // The negative answer keeps the editor open with the rename, so it can then be saved.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        save();
        waitFor(() -> onGateway("Get up") != null);
        // The schedule was renamed, not copied.
        assertEquals(null, onGateway("Wake up"));

        row("Lights off");
        s.findViewById(R.id.delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> onGateway("Lights off") == null);
        // Four schedules less the deleted one.
        assertEquals(3, onGateway().size());
    }

    @Test
    public void deletingFromAGroupAfterTheScreenTurnsKeepsTheGroupsOtherSchedule() {
        openScheduler();
        tap(s, s.getString(R.string.DeviceScene));
        ((ListView) s.findViewById(R.id.devicescene_listview)).performItemClick(null, 1, 1); // Bulb
        idleFor(300);
        row("Lights off");
        // Recreation replaces the activity, as a screen turn would; s must point at the new
        // instance, and it must still target Lights off in the Bulb group.
        s = controller.recreate().get();
        idleFor(300);
        s.findViewById(R.id.delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> onGateway("Lights off") == null);
        // Wake up, the group's other schedule, survives, and the rest stay in their stored order.
        assertEquals(List.of("Wake up", "Weekend evening", "Once"), onGateway().stream().map(Scheduler::getName).collect(Collectors.toList()));
    }

    @Test
    public void scheduleIsSavedOnlyWithANameAnActionATimeAndADay() {
        openScheduler();
        shadowOf(s).clickMenuItem(R.id.item_add);
        idleFor(300);
        save();
        // Checks run in order: name, then action, then time, then at least one repeat day; each
        // save below fixes the previous gap and meets the next message.
        assertEquals(s.getString(R.string.SchedulerNameNeededMessage), dialogMessage());
        ((EditText) s.findViewById(R.id.name)).setText("Film");
        save();
        assertEquals(s.getString(R.string.SchedulerActionNotSetMessage), dialogMessage());
        tap(s, s.getString(R.string.AddScene));
        idleFor(300);
        tap(s, "Evening");
        idleFor(300);
        save();
        assertEquals(s.getString(R.string.SchedulerTimeNotSetMessage), dialogMessage());
        s.findViewById(R.id.when_value).performClick();
        idleFor(300);
        ((TimePickerDialog) s.getSupportFragmentManager().findFragmentByTag("timepicker")).getDialog()
                .findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
        save();
        assertEquals(s.getString(R.string.SchedulerWeeklyScheduleNotSetMessage), dialogMessage());
        // No rejected save reached the gateway, which still holds its four schedules.
        assertEquals(4, onGateway().size());
    }

    @Test
    public void deletedDevicesActionsLeaveTheSchedulesAndTheScene() {
        loginAtHome();
        waitFor(() -> app().getSchedules() != null);
        // Deleting device 2 must remove its two schedules, leaving two, and its command in scene
        // 1, while the command for device 1 stays.
        gateway.deleteDevice("2");
        waitFor(() -> onGateway().size() == 2 && !gateway.get("scene:1:commands").contains("\"target_id\":\"2\""));
        assertEquals(List.of("Weekend evening", "Once"), onGateway().stream().map(Scheduler::getName).collect(Collectors.toList()));
        assertTrue(gateway.get("scene:1:commands").contains("\"target_id\":\"1\""));
    }
}

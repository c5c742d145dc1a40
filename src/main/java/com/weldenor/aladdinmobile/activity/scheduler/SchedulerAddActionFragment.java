/*
 * Shows a pick list of things a schedule entry can act on, and hands the chosen one to the hosting
 * SchedulerActivity. Once the application's device and scene lists are both loaded, it builds one
 * list with a Devices header, the schedulable devices, a Scenes header and every scene. It wraps
 * that list in an adapter and binds it to the activity's list view. The binding is repeated on
 * each resume and whenever the event bus reports devices or scenes added. Registration on the bus
 * lasts from onStart to onStop.
 */
package com.weldenor.aladdinmobile.activity.scheduler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.adapter.AddActionAdaper;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.fragment.BaseFragment;
import com.weldenor.aladdinmobile.model.AddActionHeaderItem;
import com.weldenor.aladdinmobile.model.AddActionItem;
import com.weldenor.aladdinmobile.model.ToScheduleItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SchedulerAddActionFragment extends BaseFragment implements EventListener, AdapterView.OnItemClickListener {

    private AladdinApplication app;
    private AddActionAdaper adapter;
    /**
     * Handle returned by AladdinEventBus.register in onStart; onStop passes it back to unregister
     * this listener.
     */
    private int registerID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_scene_switch_fragment, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        app = (AladdinApplication) getActivity().getApplication();
        loadView();
    }

    public void loadView() {
        // Either list still null means the data is not loaded yet; the DEVICES_ADDED or
        // SCENES_ADDED event calls this method again later.
        if (app.getDevices() == null || app.getScenes() == null) {
            return;
        }
        // The adapter is created only on the first call that has loaded data; later calls bind
        // that same adapter with the items it was built from.
        if (adapter == null) {
            adapter = new AddActionAdaper(getActivity(), prepareAdapterItems());
        }
        // The list is looked up in the activity's view hierarchy by android.R.id.list, not in the
        // fragment's own inflated view.
        ListView listView = (ListView) this.getActivity().findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private List<AddActionItem> prepareAdapterItems() {

        List<AddActionItem> items = new ArrayList<AddActionItem>();
        items.add(new AddActionHeaderItem(getString(R.string.Devices)));

        Iterator<Device> itDevices = app.getDevices().iterator();
        while (itDevices.hasNext()) {
            Device device = itDevices.next();

            // Only devices that carry a command can be scheduled, and the total-power device type
            // is left out even when it has one.
            if (device.getCommand() != null && !DeviceType.DEVICETOTALPOWER.equals(device.getDeviceType())) {
                items.add(new ToScheduleItem(device));
            }
        }

        items.add(new AddActionHeaderItem(getString(R.string.Scenes)));

        Iterator<Scene> itScenes = app.getScenes().iterator();
        while (itScenes.hasNext()) {
            Scene scene = itScenes.next();
            items.add(new ToScheduleItem(scene));
        }

        return items;
    }

    @Override
    public void onEvent(int eventID, Bundle bundle, boolean isBroadcasted) {
        switch (eventID) {

            case EventConstants.DEVICES_ADDED:
            case EventConstants.SCENES_ADDED:
                loadView();
                break;

            default:
                // Do nothing.
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AladdinActivity) getActivity()).updateTitle(R.string.AddAction);
        // Title and bus registration are set on every start, and they are paired with the
        // unregister call in onStop.
        registerID = AladdinEventBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AladdinEventBus.unregister(registerID);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AddActionItem item = adapter.getItem(position);
        // Header rows do nothing on tap; every other row was built as a ToScheduleItem in
        // prepareAdapterItems, so the cast holds.
        if (!item.isSectionTitle()) {
            ToScheduleItem sItem = (ToScheduleItem) item;
            ((SchedulerActivity) getActivity()).setToScheduleItem(sItem);
        }
    }

    @Override
    public String getName() {
        return null;
    }
}

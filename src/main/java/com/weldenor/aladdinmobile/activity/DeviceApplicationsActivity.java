/*
 * Lists a device's applications and lets the user switch which one is active. onResume registers
 * for events, reads the device's active app id, and asks the gateway for the applications of the
 * device's class; the APPLICATIONS_LOADED event then sorts and shows them. A tap on another
 * application sends the change to the gateway at once and updates the row marks locally without
 * waiting for a reply. onPause unregisters from the event bus.
 */
package com.weldenor.aladdinmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.ApplicationAdapter;
import com.weldenor.aladdinmobile.model.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The applications a device can run (extra deviceId): tapping one makes it the device's active
 * application; the active one can have its rules modified.
 */
public class DeviceApplicationsActivity extends AladdinActivity implements EventListener, AdapterView.OnItemClickListener {

    private String deviceId;
    /**
     * The empty string stands for no active application, matching the empty id of the "None"
     * entry.
     */
    private String activeAppId;
    private ApplicationAdapter adapter;
    private ListView listView;
    private int registerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_applications);
        setToolbarWithoutSettingsIcon(getString(R.string.Apps));

        deviceId = getIntent().getStringExtra("deviceId");
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        adapter = new ApplicationAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the request below so its APPLICATIONS_LOADED event is received;
        // onPause unregisters it.
        registerID = AladdinEventBus.register(this);
        Device device = app.findDeviceByID(deviceId);
        // An unknown deviceId leaves the list empty and sends no request.
        if (device != null) {
            activeAppId = device.getActiveAppID() != null ? device.getActiveAppID() : "";
            app.redisGetDeviceApplications(device.getDeviceClass());
        }
    }

    @Override
    protected void onPause() {
        AladdinEventBus.unregister(registerID);
        super.onPause();
    }

    @Override
    public void onEvent(int eventId, Bundle bundle, boolean isBroadcasted) {
        // Ignored while the application map is still null.
        if (eventId == EventConstants.APPLICATIONS_LOADED && app.getApplications() != null) {
            showApplications();
        }
    }

    /**
     * "None" first, then the applications by label; the device's active one is marked.
     */
    private void showApplications() {
        List<Application> applications = new ArrayList<Application>(app.getApplications().values());
        Collections.sort(applications, new Comparator<Application>() {
            @Override
            public int compare(Application a1, Application a2) {
                // Example: ids "" and "7" give -1, so the empty-id entry sorts first; two empty
                // ids compare equal; otherwise labels are compared ignoring case.
                if (a1.getId().isEmpty() || a2.getId().isEmpty()) {
                    return a1.getId().isEmpty() ? (a2.getId().isEmpty() ? 0 : -1) : 1;
                }
                return String.valueOf(a1.getLabel()).compareToIgnoreCase(String.valueOf(a2.getLabel()));
            }
        });
        // The LinkedHashMap keeps the sorted order; a duplicate id would keep its first position
        // but hold the later entry.
        Map<String, Application> sorted = new LinkedHashMap<String, Application>();
        for (Application application : applications) {
            if (application.getId().isEmpty()) {
                // The no-application entry's label is replaced with the localized "None" text.
                application.setLabel(getString(R.string.ApplicationNone));
            }
            application.setActive(application.getId().equals(activeAppId));
            sorted.put(application.getId(), application);
        }
        adapter.setList(sorted, deviceId);
        // A new adapter binding rebuilds the rows, which the adapter only fills when created.
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Application selected = adapter.getItem(position);
        // Tapping the entry that is already active sends nothing.
        if (selected.getId().equals(activeAppId)) {
            return;
        }
        activeAppId = selected.getId();
        // Sent before the list is updated; the marks change whatever the gateway answers.
        app.redisChangeApplicationState(deviceId, activeAppId);
        adapter.setSelectedPosition(position);
        for (Application application : adapter.getApplicationList()) {
            application.setActive(application.getId().equals(activeAppId));
        }
        listView.setAdapter(adapter);
    }
}

/*
 * Menu of two entries for one device, each opening another screen with the same deviceId extra.
 * SCREENS and TEXTS are parallel arrays: the row at position i shows TEXTS[i] as title and message
 * and opens SCREENS[i].
 */
package com.weldenor.aladdinmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.weldenor.aladdinmobile.R;

/**
 * The preferences of one device (extra deviceId): its event rules and its technical information.
 */
public class DevicePreferences extends AladdinActivity implements AdapterView.OnItemClickListener {

    /**
     * Order must match TEXTS, because onItemClick indexes SCREENS with the list position.
     */
    private static final Class<?>[] SCREENS = {DevicePreferencesEventsActivity.class, TechnicalDeviceInfoActivity.class};
    private static final int[][] TEXTS = {
            {R.string.DeviceRulesAndEvents, R.string.DeviceRulesAndEventsMessage},
            {R.string.TechnicalDeviceInfos, R.string.TechnicalDeviceInfsoMessage}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_preferences);
        setToolbarWithoutSettingsIcon(getString(R.string.DevicePreferences));

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // Each row map uses the keys "title" and "message", which the SimpleAdapter binds to the
        // two text lines of the platform's two-line list item.
        for (int[] texts : TEXTS) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("title", getString(texts[0]));
            row.put("message", getString(texts[1]));
            rows.add(row);
        }
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "message"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The deviceId extra is passed on unchanged, including null when this screen got none.
        Intent intent = new Intent(this, SCREENS[position]);
        intent.putExtra("deviceId", getIntent().getStringExtra("deviceId"));
        startActivity(intent);
    }
}

/*
 * Screen listing a device's technical details. The device is looked up by the deviceId intent
 * extra. Its name and a type-based icon are shown, followed by one label/value row for each of MAC
 * address, model, firmware and vendor, in that order. Rows whose value is null are left out. If no
 * device matches, only the toolbar title is shown.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceType;
import com.weldenor.aladdinmobile.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class TechnicalDeviceInfoActivity extends AladdinActivity {
    private TextView icon_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.technical_info);

        setToolbarWithoutSettingsIcon(getString(R.string.TechnicalInfos));

        LinearLayout rl = (LinearLayout) findViewById(R.id.info_items);

        Intent intent = getIntent();
        String deviceID = intent.getStringExtra("deviceId");
        Device device = app.findDeviceByID(deviceID);
        // LinkedHashMap keeps the rows in insertion order: MAC, model, firmware, vendor.
        Map<String, String> deviceInfoMap = new LinkedHashMap<String, String>();

        if (device != null) {
            icon_tv = (TextView) findViewById(R.id.device_icon);
            setIcon(device);
            icon_tv.setText(device.getName());
            deviceInfoMap.put(getString(R.string.Mac), prepareMacAddress(device));
            deviceInfoMap.put(getString(R.string.DeviceModel), device.getModel());
            deviceInfoMap.put(getString(R.string.FW), device.getVersion());
            deviceInfoMap.put(getString(R.string.Vendor), device.getVendor());
            Iterator<Map.Entry<String, String>> iterator = deviceInfoMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = iterator.next();
                // Null values are skipped; prepareMacAddress never returns null, so the MAC row
                // always appears, even if empty.
                if (pair.getValue() != null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    View inflatedLayout = layoutInflater.inflate(R.layout.technical_device_info_item, null, false);
                    TextView label_tv = (TextView) inflatedLayout.findViewById(R.id.label);
                    // Locale.US gives the same uppercase labels whatever the device language; in
                    // Turkish, for example, "i" would otherwise become a dotted capital.
                    String label = (pair.getKey()).toUpperCase(Locale.US);
                    label_tv.setText(label);
                    TextView value_tv = (TextView) inflatedLayout.findViewById(R.id.value);
                    value_tv.setText(pair.getValue());

                    rl.addView(inflatedLayout);
                }
            }
        }
    }

    /**
     * Cameras get the webcam icon, Hue bulbs the bulb icon, and every other type falls back to the
     * switch icon, drawn above the name.
     */
    public void setIcon(Device model) {
        int sensorIcon = R.drawable.ticon_switch;

        if (model.getDeviceType().equals(DeviceType.DEVICECAMERA)) {
            sensorIcon = R.drawable.ticon_camwebcam;
        } else if (model.getDeviceType().equals(DeviceType.HUEBULB_DEVICE)) {
            sensorIcon = R.drawable.ticon_bulb;
        }
        icon_tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(sensorIcon), null, null);
    }

    /**
     * Returns an empty string for a null address. Addresses shorter than 12 characters are
     * returned unchanged. Longer ones are cut to 12 characters, and a colon is added after each
     * pair except the last, since the lookahead skips the pair at the end. For example,
     * "001122AABBCCFF" becomes "00:11:22:AA:BB:CC".
     */
    public String prepareMacAddress(Device device) {
        String mac = "";
        if (device.getAddress() != null) {
            mac = device.getAddress();
            if (device.getAddress().length() > 11) {
                mac = mac.substring(0, 12).replaceAll("..(?!$)", "$0:");
            }
        }
        return mac;
    }
}

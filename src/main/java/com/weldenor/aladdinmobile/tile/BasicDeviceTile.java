/*
 * Base for dashboard tiles that show one Device. It keeps the device and app, derives the tile id
 * once the device is set, and maps the device's upgrade-state string to an UpgradeState that
 * drives a firmware-upgrade banner. initRootView locates the rules icon and the optional banner
 * views; updateStatus refreshes rules visibility and the banner from the device. A delete message
 * naming this device unregisters the tile.
 */
package com.weldenor.aladdinmobile.tile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.redis.message.RedisDeleteMessage;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.model.UpgradeState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tile bound to one Device; its equality is the device, the tile type and the id; its JSON identity
 * is the device plus the tile type.
 */
public abstract class BasicDeviceTile extends BasicTile {

    public static final String DEVICE_ID = "DeviceId";
    protected Device device;
    protected AladdinApplication app;
    protected View rules;

    protected View firmwareUpgradeView;
    protected TextView firmwareUpgradeName;
    protected TextView firmwareUpgradeLabel;
    protected View firmwareUpgradeIcon;
    protected UpgradeState upgradeState;
    protected ValueAnimator colorAnimation;


    /**
     * The superclass receives an empty id; the real id is computed from this tile only after
     * device and app are assigned. Upgrade state is mapped from the device string here.
     */
    public BasicDeviceTile(Device device, AladdinApplication app, Context context, ViewGroup container, boolean isAddTile) {
        super("", context, container, isAddTile);
        this.device = device;
        this.app = app;
        this.id = TilesFactory.getIDForDeviceTile(this);
        setTheme();
        setUpgradeState(device.getUpgradeState());
    }

    @Override
    protected void initRootView(Context context, ViewGroup container) {
        super.initRootView(context, container);
        this.rules = rootView.findViewById(R.id.rules);
        setUpgradeInfo();

    }

    public Device getDevice() {
        return device;
    }

    @Override
    public void onEvent(int code, Bundle bundle, boolean toast) {
        super.onEvent(code, bundle, toast);
        // 13: device removed
        if (code == EventConstants.MESSAGE_DEL_MESSAGE) {
            // The cast relies on delete events carrying a RedisDeleteMessage under this key; a
            // delete for another device leaves the tile registered.
            RedisDeleteMessage message = (RedisDeleteMessage) bundle.getSerializable("EXTRA_BUNDLED_MESSAGE");
            if (device.getID().equals(message.getID())) {
                unregister();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (obj != null) {
            if (obj instanceof BasicDeviceTile) {
                BasicDeviceTile deviceTile = (BasicDeviceTile) obj;
                // Two tiles of the same type and id for the same device (a tile rebuilt on a
                // reload) count as equal even when they are separate views.
                if (device.equals(deviceTile.device) && this.getType() == deviceTile.getType() && id.equals(deviceTile.id)) {
                    isEquals = true;
                }
            }
        }
        return isEquals;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // Adds only the device id to the superclass fields; equalsToJSON matches on it
            // together with the tile type ordinal. If put throws, the stack trace is printed and
            // the JSON is returned without the id.
            json.put(DEVICE_ID, device.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean equalsToJSON(JSONObject json) {
        // A missing TileType defaults to -1, which no enum ordinal equals, so such JSON never
        // matches. Unlike equals, the tile id is not compared.
        return device.getID().equals(json.optString(DEVICE_ID)) && this.getType().ordinal() == json.optInt("TileType", -1);
    }

    @Override
    public void updateStatus() {
        // Re-reads the upgrade state on each refresh, so the banner appears or hides as the
        // device's upgrade progresses.
        setRules();
        setUpgradeState(device.getUpgradeState());
        updateUpgradeView();
    }


    private void setUpgradeInfo() {
        firmwareUpgradeView = rootView.findViewById(R.id.upgrade_view);
        // Layouts without upgrade_view skip the banner entirely and the other banner fields stay
        // null; updateUpgradeView checks the same view before touching them.
        if (firmwareUpgradeView != null) {
            firmwareUpgradeLabel = (TextView) firmwareUpgradeView.findViewById(R.id.upgrade_status);
            firmwareUpgradeName = (TextView) firmwareUpgradeView.findViewById(R.id.name);
            firmwareUpgradeIcon = firmwareUpgradeView.findViewById(R.id.upgrade_icon);
            updateUpgradeView();
        }
    }

    public void setRules() {
        if (rules != null) {
            // Visible only when device.getIfttt() is non-null; a null device hides it too.
            rules.setVisibility((device != null && device.getIfttt() != null) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Example: "start" and "inprogress" both give IN_PROGRESS, and "failed" gives FAILED. Null, or
     * any other string such as "Done" (the comparison is case-sensitive), gives NONE.
     */
    private void setUpgradeState(String deviceUpgradeState) {
        if (deviceUpgradeState == null) {
            this.upgradeState = UpgradeState.NONE;
        } else if (deviceUpgradeState.equals("start") || deviceUpgradeState.equals("inprogress")) {
            this.upgradeState = UpgradeState.IN_PROGRESS;
        } else if (deviceUpgradeState.equals("done")) {
            this.upgradeState = UpgradeState.DONE;
        } else if (deviceUpgradeState.equals("failed")) {
            this.upgradeState = UpgradeState.FAILED;
        } else {
            this.upgradeState = UpgradeState.NONE;
        }

    }

    private void updateUpgradeView() {
        if (this.upgradeState != null && firmwareUpgradeView != null) {
            // NONE and DONE hide the banner, so the switch below only needs strings for
            // IN_PROGRESS and FAILED.
            if (this.upgradeState == UpgradeState.NONE || this.upgradeState == UpgradeState.DONE) {
                firmwareUpgradeView.setVisibility(View.GONE);

            } else {
                firmwareUpgradeView.setVisibility(View.VISIBLE);
                int upgradeString = 0;
                switch (upgradeState) {
                    case IN_PROGRESS:
                        upgradeString = R.string.FirmwareUpgradeUpgrading;
                        break;
                    case FAILED:
                        upgradeString = R.string.FirmwareUpgradeUpgradeFailed;
                        break;
                }
                firmwareUpgradeLabel.setText(context.getString(upgradeString));
                firmwareUpgradeLabel.setVisibility(View.VISIBLE);
                // Gateway devices show the literal "gateway" instead of their own name, and both
                // texts are drawn in dark yellow. Example: a failed upgrade on a device named Hall
                // shows the failed-upgrade string with "Hall" as the name.
                if(device.getDeviceClass().equals("gateway")) {
                    firmwareUpgradeName.setText("gateway");
                } else {
                    firmwareUpgradeName.setText(device.getName());
                }
                firmwareUpgradeName.setVisibility(View.VISIBLE);
                firmwareUpgradeLabel.setTextColor(context.getResources().getColor(R.color.dark_yellow));
                firmwareUpgradeName.setTextColor(context.getResources().getColor(R.color.dark_yellow));
            }
        }
    }

}

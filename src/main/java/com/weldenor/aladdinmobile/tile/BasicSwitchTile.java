/*
 * Abstract switch tile for on/off devices. Subclasses supply the on-state text, the icon id and
 * the command name; this class renders the state, colours and icon and sends toggle commands. The
 * constructor builds the view through initRootView, which installs a TileBackground and a swipe
 * listener on the SwipeableFrameLayout root. A completed swipe calls activate, while a tap opens
 * the device's graphs. updateStatus and setForegroundColor share one colour rule: an online ACTIVE
 * device gets onStateColor with white text. Swiping is allowed only when requested, the device is
 * online, the move view is gone and the tile is enabled, and dragging turns it off.
 */
package com.weldenor.aladdinmobile.tile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceStatus;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.GraphsDashboardActivity;
import com.weldenor.aladdinmobile.adapter.IconAdapter;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.model.Icon;
import com.weldenor.aladdinmobile.model.UpgradeState;
import com.weldenor.aladdinmobile.view.SwipeableFrameLayout;
import com.weldenor.aladdinmobile.view.TileBackground;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.BaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicSwitchTile extends BasicDeviceTile {

    protected ImageView iconImageView;
    protected View contentLayout;
    protected TextView state_tv;
    protected RelativeLayout offline;
    private int onStateColor;
    /**
     * Text colour for an active tile; setForegroundColor applies no other colour while the device
     * is online and ACTIVE.
     */
    private int activeSwitchTextColor = Color.WHITE;
    private ImageView rulesIcon, schedulerIcon;
    /**
     * Last colour applied by setForegroundColor, reused to tint a newly set icon; it is 0 until
     * that method first runs.
     */
    private int iconColor;
    /**
     * Outside touch handler stored by setOnTouchListener rather than attached to a view; the swipe
     * listener forwards touches to it.
     */
    private android.view.View.OnTouchListener onTouchListener;

    public BasicSwitchTile(Device device, AladdinApplication app, Context context, ViewGroup container) {
        super(device, app, context, container, false);
        initRootView(context, container);
        updateStatus();
    }

    @SuppressLint("NewApi")
    public void updateStatus() {
        setRules();
        tileBackground.setDevice(device, context);
        // The icon is set before the colour branch, so it is first tinted with the previous
        // iconColor and then recoloured by setForegroundColor below.
        setIconFromId(getIconId());

        boolean isDeviceOnline = device.isOnline();
        ((SwipeableFrameLayout) rootView).setEnabled(isDeviceOnline);
        contentLayout.setVisibility(isDeviceOnline ? View.VISIBLE : View.GONE);
        offline.setVisibility(isDeviceOnline ? View.GONE : View.VISIBLE);
        if (isDeviceOnline) {
            // Only ACTIVE counts as on; any other status is drawn as off, with theme colours and
            // the Off label.
            switch (device.getStatus()) {
                case ACTIVE:
                    state_tv.setText(getOnStateText());
                    tileBackground.setBaseColor(onStateColor);
                    setForegroundColor(activeSwitchTextColor);
                    break;
                default:
                    tileBackground.setBaseColor(theme.getBackgroundColor());
                    this.setForegroundColor(theme.getForegroundColor());
                    state_tv.setText(context.getResources().getString(R.string.OffCap));
                    break;
            }
            this.iconImageView.setVisibility(View.VISIBLE);
        } else {
            tileBackground.setBaseColor(theme.getBackgroundColor());
            this.setForegroundColor(theme.getForegroundColor());
            this.iconImageView.setVisibility(View.GONE);
            // An offline tile hides its icon and content and shows the device name in the offline
            // overlay instead.
            TextView offline_label = (TextView) rootView.findViewById(R.id.offline_label);
            offline_label.setText(device.getName());
        }
        rootView.invalidate();
    }

    protected abstract String getOnStateText();

    protected abstract String getIconId();

    @Override
    public String getLabel() {
        return this.device.getName() != null ? String.valueOf(this.device.getName()) : "";
    }


    @Override
    public void onEvent(int code, Bundle bundle, boolean toast) {
        super.onEvent(code, bundle, toast);
    }


    @Override
    public void onClick(View view) {
        clickTile();
    }

    public void clickTile() {
        // Taps do nothing while an upgrade is in progress or has failed.
        if (upgradeState == UpgradeState.NONE || upgradeState == UpgradeState.DONE) {
            // The tile's own app, so a tap opens the graphs on any dashboard that hosts it.
            AladdinApplication aladdinApplication = app;
            if (context instanceof AladdinApplication) {
                aladdinApplication = (AladdinApplication) context;
            } else if (context instanceof DeviceDashboardActivity) {
                DeviceDashboardActivity activity = (DeviceDashboardActivity) context;
                aladdinApplication = activity.getApp();
            }

            // Graphs open only if that dashboard has tiles for this device; otherwise the tap has
            // no effect.
            if (GraphsDashboardActivity.hasTiles(device.getID(), aladdinApplication)) {
                Intent intent = new Intent(context, GraphsDashboardActivity.class);
                intent.putExtra("currentDeviceId", device.getID());
                // An application context is not an Activity, so Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                if (context instanceof AladdinApplication) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        }
    }

    /**
     * Sends a toggle command for the device: an ACTIVE device produces {"name":
     * getNameParamForActivate(), "args": {"state": "off"}}, and any other status produces "on".
     * Without a Redis connection nothing is sent.
     */
    public void activate() {
        RedisInterface redis = app.getRedis();
        if (redis != null) {
            JSONObject json = new JSONObject();
            JSONObject args = new JSONObject();
            try {
                json.put("name", getNameParamForActivate());
                // args is added before its state key; the JSONObject holds the same args object,
                // so the state still appears in the serialised command.
                json.put("args", args);

                switch (device.getStatus()) {
                    case ACTIVE:
                        args.put("state", "off");
                        break;
                    default:
                        args.put("state", "on");
                        break;
                }
            } catch (JSONException e) {
                // If a put fails, the command is still sent with whatever was added before the
                // failure.
                e.printStackTrace();
            }
            redis.sendCommand(device.getID(), json.toString());
        }
    }

    protected abstract String getNameParamForActivate();


    @Override
    protected void initRootView(Context c, ViewGroup container) {
        super.initRootView(c, container);

        // Created after super.initRootView so the root view exists; getRootViewCopy later shares
        // this same drawable with the copy.
        tileBackground = new TileBackground(c, theme, device);
        rootView.setBackground(tileBackground);
        this.iconImageView = (ImageView) rootView.findViewById(R.id.icon);
        this.offline = (RelativeLayout) rootView.findViewById(R.id.tile_offline);
        this.contentLayout = rootView.findViewById(R.id.content_layout);
        this.state_tv = (TextView) rootView.findViewById(R.id.state);

        ((TextView) rootView.findViewById(R.id.swipe_label)).setText(getLabel());

        ((SwipeableFrameLayout) rootView).setSwipeListener(new SwipeableFrameLayout.SwipeListener() {
            @Override
            public void onSwipeDone() {
                // If the layout recorded a swipe, the device is toggled and the flag is cleared;
                // otherwise the gesture counts as a tap.
                if (((SwipeableFrameLayout) rootView).wasSwipping()) {
                    activate();
                    ((SwipeableFrameLayout) rootView).clearSwipping();
                } else {
                    clickTile();
                }
            }

            // While dragging, the switch shows the state it would move to, which is the opposite
            // of isSwitchOn.
            @Override
            public void onSwipeStart() {
                ((SwipeableFrameLayout) rootView).setOn(!isSwitchOn());
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without an outside handler, the touch is reported as not consumed.
                return onTouchListener != null ? onTouchListener.onTouch(rootView, event) : false;
            }

            @Override
            public void onScrollStart() {
                ((SwipeableFrameLayout) rootView).setOn(!isSwitchOn());
                if (onDashboardScrollListener != null) {
                    onDashboardScrollListener.startScrolling();
                }
            }

            @Override
            public void onScrollStop() {
                if (onDashboardScrollListener != null) {
                    onDashboardScrollListener.stopScrolling();
                }
            }

            @Override
            public void onClick() {
                // Skips the click that ends a swipe, so one swipe does not both toggle the device
                // and open the graphs.
                if (!((SwipeableFrameLayout) rootView).wasSwipping()) {
                    clickTile();
                }
            }
        });
        rootView.setOnClickListener(this);

        // Must be read before updateStatus below, which paints active tiles with it.
        onStateColor = c.getResources().getColor(R.color.active_tile_corner);
        updateStatus();
    }

    protected boolean isSwitchOn() {
        // On means online and ACTIVE; an offline device reads as off whatever its stored status.
        return device != null && this.device.isOnline() && this.device.getStatus() == DeviceStatus.ACTIVE;
    }

    public View getRootViewCopy(RelativeLayout parent) {
        super.getRootViewCopy(parent);
        // The copy shares the live tileBackground drawable and takes the current state text.
        // setForegroundColor then tints the copy as well, since rootViewCopy is now set.
        this.rootViewCopy.setBackground(tileBackground);
        ((TextView) rootViewCopy.findViewById(R.id.state)).setText(state_tv.getText());
        this.setForegroundColor(theme.getForegroundColor());
        return this.rootViewCopy;
    }

    @Override
    protected void gotCommand(Bundle bundle) {

    }


    @Override
    public void setForegroundColor(int color) {
        // For an online ACTIVE device the base colour is forced to onStateColor and only
        // activeSwitchTextColor is applied. Any other colour, such as the theme foreground passed
        // by getRootViewCopy, returns early and leaves the texts and icons unchanged.
        if (device.isOnline() && device.getStatus() == DeviceStatus.ACTIVE) {
            tileBackground.setBaseColor(onStateColor);
            if (color != activeSwitchTextColor) {
                return;
            }
        }

        BaseTextUtils.overrideTextColor(context, rootView.findViewById(R.id.label), color);
        BaseTextUtils.overrideTextColor(context, rootView.findViewById(R.id.state), color);
        iconColor = color;
        updateIcon(color);
        // The rules and scheduler icons are looked up on the first call and cached for later
        // calls.
        if (rulesIcon == null) {
            rulesIcon = (ImageView) rootView.findViewById(R.id.rules);
            schedulerIcon = (ImageView) rootView.findViewById(R.id.scheduler);
        }
        rulesIcon.setImageDrawable(BaseUtils.getColoredDrawable(color, context.getResources(), R.drawable.ticon_rules));
        schedulerIcon.setImageDrawable(BaseUtils.getColoredDrawable(color, context.getResources(), R.drawable.ticon_scheduled));

        // The copy's icons receive the drawables just tinted on the live view.
        if (rootViewCopy != null) {
            BaseTextUtils.overrideTextColor(context, rootViewCopy.findViewById(R.id.label), color);
            BaseTextUtils.overrideTextColor(context, rootViewCopy.findViewById(R.id.state), color);

            ((ImageView) rootViewCopy.findViewById(R.id.icon)).setImageDrawable(iconImageView.getDrawable());
            ((ImageView) rootViewCopy.findViewById(R.id.rules)).setImageDrawable(rulesIcon.getDrawable());
            ((ImageView) rootViewCopy.findViewById(R.id.scheduler)).setImageDrawable(schedulerIcon.getDrawable());
        }
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.switch_tile;
    }

    protected void updateIcon(int color) {
        Drawable drawable = this.iconImageView.getDrawable();
        if (drawable != null) {
            // Tints the drawable currently shown, in place; with no drawable nothing happens.
            BaseUtils.colorDrawable(color, drawable);
            iconImageView.invalidate();
        }
    }

    protected boolean setIconFromId(String iconId) {
        boolean success = false;
        // An id missing from SWITCH_ICONS leaves the current icon unchanged and returns false.
        Icon icon = IconAdapter.SWITCH_ICONS.get(iconId);
        if (icon != null) {
            Drawable drawableToSet = context.getResources().getDrawable(icon.getResId());
            this.iconImageView.setImageDrawable(drawableToSet);
            updateIcon(iconColor);
            success = true;
        }
        return success;
    }

    public void setIcon(String iconId) {
        // The copy gets the new drawable only when the lookup succeeded.
        if (setIconFromId(iconId)) {
            if (rootViewCopy != null) {
                ((ImageView) rootViewCopy.findViewById(R.id.icon)).setImageDrawable(iconImageView.getDrawable());
            }
        }
    }

    @Override
    public void startDrag() {
        super.startDrag();
        // Swiping is off during a drag, so moving the tile does not toggle the device.
        setSwipeEnabled(false);
    }

    @Override
    public void stopDrag() {
        super.stopDrag();
        // Re-enabling still passes through setSwipeEnabled's checks, so an offline or disabled
        // tile stays unswipeable.
        setSwipeEnabled(true);
    }

    @Override
    public void setTileSettingMode(boolean tileSettingMode) {
        // Resets the swipe state whenever setting mode changes.
        super.setTileSettingMode(tileSettingMode);
        ((SwipeableFrameLayout) rootView).clearSwipe();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setSwipeEnabled(enabled);
    }

    /**
     * Every condition must hold: swiping requested, device online, move view GONE and the tile
     * enabled.
     */
    private void setSwipeEnabled(boolean enabled) {
        ((SwipeableFrameLayout) rootView).setSwipeEnabled(enabled && device.isOnline() && move.getVisibility() == View.GONE && isEnabled());
    }

    /**
     * Overrides without calling super; the handler is consulted only from the swipe listener's
     * onTouch.
     */
    @Override
    public void setOnTouchListener(final View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }
}

/*
 * Shows a device's total power use on a dashboard tile and opens the graphs screen when tapped.
 * The constructor builds the view first, then fills in the status, because the labels and number
 * format are only set up while the view is built. The value is shown in watts, or in kilowatts
 * from 1000 up, with no fraction digits and the unit in smaller text. The tile is shown as offline
 * while the device is offline. Copies of the view reuse the same background and get their own
 * labels filled in.
 */
package com.weldenor.aladdinmobile.tile;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.DeviceTotalPower;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.GraphsDashboardActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.view.TileBackground;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class TotalPowerTile extends BasicDeviceTile {

	private TextView status_tv;
	/**
	 * Formats the power value; created in initRootView, so it is null until then.
	 */
	DecimalFormat df;	
	private TextView offlineView; 

	public TotalPowerTile(Device dev, AladdinApplication app, Context c, ViewGroup vg) {
		super(dev, app, c, vg, false);
		this.type = TileType.TOTALPOWER;
		initRootView(c, vg);
		// Must come after initRootView, since it uses status_tv, offlineView and df.
		updateStatus();
	}

	@Override
	public void updateStatus() {
		tileBackground.setDeviceStatus(device.getStatus(), device.isOnline(), context);
		updateStatusLabels(status_tv, offlineView);			
	}
	
	private void updateStatusLabels(TextView statusLabel, TextView offlineViewLabel) {
		// The device must be a DeviceTotalPower, or this cast throws.
		DeviceTotalPower pd = (DeviceTotalPower) device;
		double pc =  pd.getTotalPowerConsumption(); 	
		
		if (device.isOnline()) {
			statusLabel.setVisibility(View.VISIBLE);
			offlineViewLabel.setVisibility(View.GONE);
		} else  {
			statusLabel.setVisibility(View.INVISIBLE);
			offlineViewLabel.setVisibility(View.VISIBLE);
		}
		
		String unit = null;
		// At 1000 or more the value is divided by 1000 and shown in kilowatts. For example, 2400 W
		// becomes 2.4, which the zero-fraction format prints as "2".
		if (pc >= 1000) {
			unit = context.getString(R.string.UnitKilowatt);			
			pc = pd.getTotalPowerConsumption() / 1000;
		}
		else {
			unit = context.getString(R.string.UnitWatt);
		}
		String powerString = df.format(pc);
		statusLabel.setText(powerString);
		
		SpannableStringBuilder spanableText = new SpannableStringBuilder(powerString);
		spanableText.append(" " + unit);
		// The span starts one character before the unit, so the space and unit are drawn at 40%
		// size. For "2" followed by a two-letter unit the text has length 4 and the span covers
		// positions 1 to 4.
		spanableText.setSpan(new RelativeSizeSpan(0.4f), spanableText.length()- unit.length()-1, spanableText.length(), 0);
		statusLabel.setText(spanableText);
	}
	
	@Override
	protected void initRootView(Context c, ViewGroup vg) {
		// The parent call must run first, since every step below uses rootView.
		super.initRootView(c, vg);
		
		tileBackground = new TileBackground(c, theme, device.getStatus(), device.isOnline());
		rootView.setBackground(tileBackground);
		rootView.setOnClickListener(this);
		rootView.setOnLongClickListener(this);
		
		df = new DecimalFormat();
		// No fraction digits at all, so values are rounded to whole numbers.
		df.setMaximumFractionDigits(0);
		df.setMinimumFractionDigits(0);

		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// The decimal separator is fixed to '.', whatever the device locale uses.
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);

		status_tv = (TextView) rootView.findViewById(R.id.tile_status);
		offlineView = (TextView) rootView.findViewById(R.id.tile_offline);
		setForegroundColor(theme.getForegroundColor());
	}

	@Override
	public View getRootViewCopy(RelativeLayout container) {
		// The parent call creates rootViewCopy. The copy gets the same background object, and its
		// own labels are filled in from the current device values.
		super.getRootViewCopy(container);
		rootViewCopy.setBackground(tileBackground);
		updateStatusLabels((TextView) rootViewCopy.findViewById(R.id.tile_status), (TextView) rootViewCopy.findViewById(R.id.tile_offline));
		setForegroundColor(theme.getForegroundColor());
		return rootViewCopy;
	}

	@Override
	public String getLabel() {
		return context.getString(R.string.HomeTotal);
	}

	@Override
	public int getRootViewLayoutId() {
		return R.layout.total_power_tile;
	}
	
	
	@Override
	public void onClick(View view) {
		// The tile's own app, so a tap opens the graphs on any dashboard that hosts it.
		AladdinApplication app = this.app;
		// When the context is the application or a DeviceDashboardActivity, the app is taken from
		// it instead of the field.
		if (context instanceof AladdinApplication)  {
			app = (AladdinApplication)context;
		}
		else if (context instanceof DeviceDashboardActivity)  {
			DeviceDashboardActivity act = (DeviceDashboardActivity) context;
			app = act.getApp();
		}
		
		// don't open the graph activity if there is no graph to display
		if (!GraphsDashboardActivity.hasTiles(device.getID(), app)) return;
		
		Intent intent = new Intent(context, GraphsDashboardActivity.class);
		// The graphs screen is given the device id under the extra key "currentDeviceId".
		intent.putExtra("currentDeviceId", device.getID());
		if (context instanceof AladdinApplication)  {
			// starting an activity from a non-activity context needs a new task
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		}
		context.startActivity(intent);
	}

}

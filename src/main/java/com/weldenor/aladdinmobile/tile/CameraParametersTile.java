/*
 * Tile for a climate monitor that shows humidity, light and temperature while the device is
 * online, and an offline panel with only the label otherwise. The constructor runs initRootView
 * once the superclass constructor has finished; initRootView wires the views, gives the tile a
 * device-aware TileBackground and the corner image a grey one, applies the theme colour and runs
 * updateStatus. updateStatus refreshes the label from the application's device list and redraws
 * the readings, and getRootViewCopy writes the same readings into a freshly inflated copy. A tap
 * opens GraphsDashboardActivity for the device only when upgradeState is NONE or DONE and graphs
 * exist for it.
 */
package com.weldenor.aladdinmobile.tile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.ClimateMonitor;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.GraphsDashboardActivity;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.model.UpgradeState;
import com.weldenor.aladdinmobile.view.TileBackground;
import com.weldenor.commoninterface.utils.BaseTextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraParametersTile extends BasicDeviceTile
{

	private TextView label_tv;
	private TextView humidity_tv;
	private TextView light_tv;
	private TextView temperature_tv;
	private ImageView humidityIcon;
	private ImageView lightIcon;
	RelativeLayout offline;
	protected TileBackground cornerBackground;
	/**
	 * Humidity formatter with at most one decimal and no trailing zeros, so 45.0 prints as "45"
	 * and 45.26 as "45.3"; it uses the default locale's separators.
	 */
	private DecimalFormat df;

	public CameraParametersTile(Device device, AladdinApplication app,
			Context context, ViewGroup parent)
	{
		super(device, app, context, parent, false);
		// Inflation waits until the superclass constructor has finished, so the theme that
		// constructor loaded is already set when initRootView reads it.
		initRootView(context, parent);
	}

	@Override
	@SuppressLint({"NewApi"})
	protected void initRootView(Context context, ViewGroup parent)
	{
		super.initRootView(context, parent);

		// toJSON and equalsToJSON read this type, so it must be set before the tile is serialised
		// or looked up.
		type = TileType.CLIMATE;

		rootView.setOnLongClickListener(this);

		label_tv = (TextView) rootView.findViewById(R.id.label);
		humidity_tv = (TextView) rootView.findViewById(R.id.humidity);
		light_tv = (TextView) rootView.findViewById(R.id.light_tv);
		humidityIcon = (ImageView) rootView.findViewById(R.id.humidity_icon);
		temperature_tv = (TextView) rootView.findViewById(R.id.temperature_tv);
		lightIcon = (ImageView) rootView.findViewById(R.id.light_icon);
		// Both icon drawables are collected so that colorDrawablesWithForegroundColor tints them
		// with the same colour as the text.
		drawables = new ArrayList<Drawable>();
		drawables.add(humidityIcon.getDrawable());
		drawables.add(lightIcon.getDrawable());
		offline = (RelativeLayout) rootView.findViewById(R.id.tile_offline);
		tileBackground = new TileBackground(context, theme, device);
		rootView.setBackground(tileBackground);
		// theme must be non-null here; a tile built with a blank id would fail on this line.
		setForegroundColor(theme.getForegroundColor());
		rootView.setOnClickListener(this);
		df = new DecimalFormat();
		df.setMaximumFractionDigits(1);
		df.setMinimumFractionDigits(0);
		cornerBackground = new TileBackground(context,
				android.R.color.transparent, R.color.grey_background);
		ImageView corner = (ImageView) rootView
				.findViewById(R.id.tile_corner);
		corner.setImageDrawable(cornerBackground);
		updateStatus();

	}

	@Override
	public void updateStatus()
	{
		setRules();

		label_tv.setText(getLabel());
		// The label itself has already been refreshed from the application's device list on the
		// line before.
		updateStatusLabels(humidity_tv, humidityIcon, light_tv, lightIcon,
				temperature_tv);
		tileBackground.setDevice(device, context);
		cornerBackground.setDevice(device, context);

	}

	private void updateStatusLabels(TextView humidity_tv,
			ImageView humidityIcon, TextView light_tv,
			ImageView lightIcon, TextView temperature_tv)
	{
		// The label stays visible in both branches; only the readings and icons swap places with
		// the offline panel.
		if (device.isOnline())
		{
			offline.setVisibility(View.GONE);
			humidity_tv.setText(formatHumidity());
			humidity_tv.setVisibility(View.VISIBLE);
			humidityIcon.setVisibility(View.VISIBLE);
			light_tv.setText(formatLightIntensity());
			light_tv.setVisibility(View.VISIBLE);
			lightIcon.setVisibility(View.VISIBLE);
			label_tv.setVisibility(View.VISIBLE);
			temperature_tv.setVisibility(View.VISIBLE);
			temperature_tv.setText(formatTemperature());
		}
		else
		{
			offline.setVisibility(View.VISIBLE);
			humidity_tv.setVisibility(View.GONE);
			humidityIcon.setVisibility(View.GONE);
			light_tv.setVisibility(View.GONE);
			lightIcon.setVisibility(View.GONE);
			label_tv.setVisibility(View.VISIBLE);
			temperature_tv.setVisibility(View.GONE);
		}
	}

	private CharSequence formatHumidity()
	{
		double humidity = ((ClimateMonitor) device).getHumidity();
		return formatStatusText(humidity);
	}

	private CharSequence formatLightIntensity()
	{
		double light = ((ClimateMonitor) device).getLightIntensity();
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(0);
		// At 1000 lux or more the value is shown in kilolux with up to two decimals, so 1500
		// becomes "1.5" plus the kilolux unit; below that it is rounded to whole lux, so 420.4
		// becomes "420" plus the lux unit.
		return (light >= 1000 ? df.format(light / 1000) + " "
				+ context.getString(R.string.UnitKiloLux)
				: String.format("%.0f", round(light, 0)) + " "
						+ context.getString(R.string.UnitLux));
	}

	/**
	 * BigDecimal(double) takes the exact binary value and HALF_UP then rounds it, so round(2.5, 0)
	 * gives 3.0 and round(1.25, 1) gives 1.3, since both values are exact in binary; a negative
	 * precision throws.
	 */
	public static double round(double value, int precision)
	{
		if (precision < 0)
			throw new IllegalArgumentException();

		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(precision, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	private CharSequence formatTemperature()
	{
		double temperature = ((ClimateMonitor) device).getTemperature();
		return formatDegree(temperature);
	}

	private CharSequence formatStatusText(double value)
	{
		// The Percent string resource is the format pattern and receives the number already
		// formatted by df.
		return String.format(Locale.US,
				context.getString(R.string.Percent), df.format(value));
	}

	private CharSequence formatDegree(double value)
	{
		// 21.6 becomes "22 °C"; the span covers the last three characters, " °C", drawing the unit
		// at 40% of the text size.
		String val = String.format(Locale.US, "%.0f", value);
		String unit = " °C";
		SpannableString ss2 = new SpannableString(val + unit);
		ss2.setSpan(new RelativeSizeSpan(0.4f), ss2.length() - unit.length(),
				ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return ss2;
	}

	@Override
	public String getLabel()
	{
		// Starts from the tile's own device name and swaps in the name of the device with the same
		// ID in the application's list, so a name held there shows on the next updateStatus; if
		// nothing matches, the tile's own name is kept.
		String name = device.getName();

		List<Device> devices = app.getDevices();
		if (devices == null)
			return name;
		if (device == null)
			return name;
		for (int i = 0; i < devices.size(); i++)
		{
			Device tmpDevice = devices.get(i);
			if (tmpDevice.getID() == device.getID())
			{
				String tmpName = tmpDevice.getName();

				if (tmpName.equals(name) == false)
				{
					name = tmpName;
				}
				break;
			}
		}

		return name;
	}

	@Override
	public View getRootViewCopy(RelativeLayout parent)
	{
		// The superclass inflates the copy, gives it rootView's size and sets its label; this
		// method fills in the readings and the shared background.
		super.getRootViewCopy(parent);
		rootViewCopy.setBackground(tileBackground);
		ImageView humidityIcon = (ImageView) rootViewCopy
				.findViewById(R.id.humidity_icon);
		ImageView lightIcon = (ImageView) rootViewCopy
				.findViewById(R.id.light_icon);
		updateStatusLabels((TextView) rootViewCopy
				.findViewById(R.id.humidity), humidityIcon, (TextView) rootViewCopy
				.findViewById(R.id.light_tv), lightIcon, (TextView) rootViewCopy
				.findViewById(R.id.temperature_tv));
		// The copy's icons take the same drawable instances that the drawables list holds, so
		// tinting that list also colours the copy.
		humidityIcon.setImageDrawable(this.humidityIcon.getDrawable());
		lightIcon.setImageDrawable(this.lightIcon.getDrawable());
		// Called again now that rootViewCopy exists, so the copy's text views get the theme colour
		// as well.
		setForegroundColor(theme.getForegroundColor());
		return rootViewCopy;
	}

	@Override
	public int getRootViewLayoutId()
	{

		return R.layout.camera_parameters_tile;
	}

	@Override
	public void onClick(View v)
	{
		if (upgradeState == UpgradeState.NONE
				|| upgradeState == UpgradeState.DONE)
		{
			// The tile's own app, so a tap opens the graphs on any dashboard that hosts it.
			AladdinApplication app = this.app;
			// When context is neither the application nor a DeviceDashboardActivity, the tile's
			// own app field is used for the graphs check.
			if (context instanceof AladdinApplication)
			{
				app = (AladdinApplication) context;
			}
			else if (context instanceof DeviceDashboardActivity)

			{
				DeviceDashboardActivity deviceDashboardActivity = (DeviceDashboardActivity) context;
				app = deviceDashboardActivity.getApp();
			}
			if (GraphsDashboardActivity.hasTiles(device.getID(), app) == true)
			{
				Intent graphsDashboard = new Intent(context,
						GraphsDashboardActivity.class);
				graphsDashboard.putExtra("currentDeviceId",
						device.getID());
				if (context instanceof AladdinApplication)
				{
					// Starting an activity from the application context needs
					// FLAG_ACTIVITY_NEW_TASK, since that context has no task of its own.
					graphsDashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(graphsDashboard);
			}
		}
	}

	@Override
	public void setForegroundColor(int foregroundColor)
	{
		BaseTextUtils.overrideTextColor(context,
				rootView.findViewById(R.id.label), foregroundColor);
		BaseTextUtils.overrideTextColor(context,
				rootView.findViewById(R.id.humidity), foregroundColor);
		BaseTextUtils.overrideTextColor(context,
				rootView.findViewById(R.id.light_tv), foregroundColor);
		BaseTextUtils.overrideTextColor(context,
				rootView.findViewById(R.id.temperature_tv), foregroundColor);
		if (rootViewCopy != null)
		{
			BaseTextUtils.overrideTextColor(context,
					rootViewCopy.findViewById(R.id.humidity), foregroundColor);
			BaseTextUtils.overrideTextColor(context,
					rootViewCopy.findViewById(R.id.light_tv), foregroundColor);
			BaseTextUtils.overrideTextColor(context,
					rootViewCopy.findViewById(R.id.temperature_tv),
					foregroundColor);
			BaseTextUtils.overrideTextColor(context,
					rootViewCopy.findViewById(R.id.label), foregroundColor);
		}
		colorDrawablesWithForegroundColor(foregroundColor);
	}

}

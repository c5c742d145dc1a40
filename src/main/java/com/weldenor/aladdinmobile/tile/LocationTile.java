/*
 * Shows the weather for a location device: the place name, the temperature rounded to whole
 * degrees Celsius and a weather icon tinted with the theme foreground colour. The constructor
 * builds the icon-name map before initRootView, because initRootView calls updateStatus, which
 * looks icons up in it. Each updateStatus either fills the three views or hides them and shows the
 * no-data view, which happens when the device is offline or lacks a name or temperature.
 * getRootViewCopy mirrors the visible state of these views onto a second view.
 */
package com.weldenor.aladdinmobile.tile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.LocationDevice;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.view.TileBackground;
import com.weldenor.commoninterface.utils.BaseUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class LocationTile extends BasicDeviceTile {
	private TextView label_tv;
	private TextView value_tv;
	private ImageView icon_iv;
	private DecimalFormat df;
	/**
	 * The last foreground colour applied, kept so an icon swapped in by updateStatus can be tinted
	 * to match.
	 */
	private int iconColor;
	private Map<String, Integer> icons;

	public LocationTile(Device device, AladdinApplication app,
			Context context, ViewGroup parent, boolean isMainDashboard) {
		super(device, app, context, parent, isMainDashboard);
		type = TileType.LOCATION;
		prepareIcons();
		initRootView(context, parent);
	}
	
	@Override
	public void onEvent(int eventType, Bundle b, boolean useLocalBroadcast) {
		super.onEvent(eventType, b, useLocalBroadcast);
	}

	
	@Override
	public void updateStatus() {
		LocationDevice ld = (LocationDevice) device;
		if(isWeatherDataAvailable() && ld.isOnline()) {
			label_tv.setVisibility(View.VISIBLE);
			icon_iv.setVisibility(View.VISIBLE);
			value_tv.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.tile_no_data).setVisibility(View.GONE);
			label_tv.setText(ld.getLocation());
			// Example: 21.5 rounds half-up to 22.0 and is shown as "22" followed by the Celsius
			// unit string; -0.5 becomes -1.
			double temp = round(ld.getTemperature(), 0);
			value_tv.setText(String.format("%.0f", temp) + context.getString(R.string.UnitCelsius));
			// The icon is replaced on each update, so it has to be tinted again after
			// setImageResource.
			icon_iv.setImageResource(getIcon(ld.getIconID()));
			updateIcon(iconColor);
		}
		else {
			label_tv.setVisibility(View.GONE);
			icon_iv.setVisibility(View.GONE);
			value_tv.setVisibility(View.GONE);
			rootView.findViewById(R.id.tile_no_data).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Converts the double to its exact BigDecimal value before rounding half away from zero. So
	 * round(2.345, 2) gives 2.34, because the stored double is just below 2.345. A negative place
	 * count throws. NaN would throw from the BigDecimal constructor, which is why updateStatus
	 * checks isWeatherDataAvailable first.
	 */
	public static double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();
	
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	private boolean isWeatherDataAvailable() {
		LocationDevice ld = (LocationDevice) device;
		return ld.getLocation() != null && !ld.getLocation().isEmpty() && !(Double.isNaN(ld.getTemperature()));
	}

	@Override
	protected void initRootView(Context context, ViewGroup parent) {
		super.initRootView(context, parent);
		tileBackground = new TileBackground(context, theme, device);
		// Set before updateStatus below, so the first icon is tinted with the theme colour.
		iconColor = theme.getForegroundColor();
		rootView.setBackground(tileBackground);
		rootView.setOnLongClickListener(this);
		
		label_tv = (TextView) rootView.findViewById(R.id.label);
		value_tv = (TextView) rootView.findViewById(R.id.temperature);
		icon_iv = (ImageView) rootView.findViewById(R.id.weather_icon);
		df = new DecimalFormat();
		df.setMaximumFractionDigits(1);
		df.setMinimumFractionDigits(0);
		updateStatus();
		
		setForegroundColor(theme.getForegroundColor());
	}
	
	@Override
	public View getRootViewCopy(RelativeLayout parent) {
		super.getRootViewCopy(parent);
		rootViewCopy.setBackground(tileBackground);
		((TextView)rootViewCopy.findViewById(R.id.label)).setVisibility(label_tv.getVisibility());
		ImageView icon = (ImageView)rootViewCopy.findViewById(R.id.weather_icon);
		icon.setVisibility(icon_iv.getVisibility());
		icon.setImageDrawable(icon_iv.getDrawable());
		TextView temperatureLabel = (TextView)rootViewCopy.findViewById(R.id.temperature);
		temperatureLabel.setVisibility(value_tv.getVisibility());
		temperatureLabel.setText(value_tv.getText());
		setForegroundColor(theme.getForegroundColor());
		return rootViewCopy;
	}


	/**
	 * Maps icon ids sent by the device to drawables. Some keys are put twice and HashMap keeps the
	 * later value. For example, weather_day_cloud_and_rain ends up on the drawable of the same
	 * name rather than on weather_rain.
	 */
	protected void prepareIcons() {
       icons=new HashMap<>();
       icons.put("weather_day_sun", R.drawable.weather_sunny);
       icons.put("weather_day_sun_and_cloud", R.drawable.weather_partly_cloudy);
       icons.put("weather_day_cloud", R.drawable.weather_cloudy);
       icons.put("weather_day_cloud_and_rain", R.drawable.weather_rain);
       icons.put("weather_night_and_thunder", R.drawable.weather_thunderstorm);
       icons.put("weather_day_cloud_and_snow", R.drawable.weather_snow);
       icons.put("weather_day_cloud_and_rain", R.drawable.weather_day_cloud_and_rain);
       icons.put("weather_day_cloud_and_snow", R.drawable.weather_day_cloud_and_snow);
       icons.put("weather_day_cloud_and_thunder", R.drawable.weather_day_cloud_and_thunder);
       icons.put("weather_day_cloud_and_wind", R.drawable.weather_day_cloud_and_wind);
       icons.put("weather_day_sun_and_rain", R.drawable.weather_day_sun_and_rain);
       icons.put("weather_day_sun_and_snow", R.drawable.weather_day_sun_and_snow);
       icons.put("weather_day_sun_and_thunder", R.drawable.weather_day_sun_and_thunder);
       icons.put("weather_day_sun_and_wind", R.drawable.weather_day_sun_and_wind);
       icons.put("weather_night_and_cloud", R.drawable.weather_night_and_cloud);
       icons.put("weather_day_cloud_and_wind", R.drawable.weather_day_cloud_and_wind);
       icons.put("weather_night_and_rain", R.drawable.weather_night_and_rain);
       icons.put("weather_night_and_snow", R.drawable.weather_night_and_snow);
       icons.put("weather_night_and_thunder", R.drawable.weather_night_and_thunder);
       icons.put("weather_night_and_wind", R.drawable.weather_night_and_wind);
       icons.put("weather_night_clear", R.drawable.weather_night_clear);
	}

	protected int getIcon(String iconName) {
		// Unknown or missing ids fall back to the partly-cloudy drawable.
		return icons.get(iconName) != null ? icons.get(iconName) : R.drawable.weather_partly_cloudy;
	}

	@Override
	public String getLabel() {
		return ((LocationDevice)device).getLocation();
	}
	
	@Override
	public void setForegroundColor(int color) {
		super.setForegroundColor(color);
		iconColor = color;
		// A hidden icon is only tinted once updateStatus shows it again, using the stored
		// iconColor.
		if(icon_iv.getVisibility()==View.VISIBLE)
			updateIcon(color);
	}

	private void updateIcon(int color) {
		BaseUtils.colorDrawable(color, icon_iv.getDrawable());
	}

	@Override
	public int getRootViewLayoutId() {
		return R.layout.location_tile;
	}

}

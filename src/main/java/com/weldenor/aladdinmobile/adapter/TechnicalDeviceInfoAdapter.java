/*
 * Lists devices by name for the technical info screen. It inflates a row layout when needed and
 * sets the label from the device at each position. The list comes from the two-argument
 * constructor or from setList.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.TechnicalDeviceInfoActivity;

import java.util.List;

public class TechnicalDeviceInfoAdapter extends BaseAdapter {

	TechnicalDeviceInfoActivity activity;
	List<Device> deviceList;
	
	public TechnicalDeviceInfoAdapter(TechnicalDeviceInfoActivity activity) {
		this.activity = activity;
	}

	public TechnicalDeviceInfoAdapter(TechnicalDeviceInfoActivity activity, List<Device> items) {
		this.deviceList=items;
		this.activity = activity;
	}

	public void setList(List<Device> items) {
		this.deviceList = items;

	}

	@Override
	public int getCount() {

		return deviceList.size();
	}

	@Override
	public Device getItem(int position) {

		return deviceList.get(position);

	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not tied to a device.
		return position;

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view=null;

		// A row is inflated only when there is no recycled view and the device is non-null; a null
		// device with no convertView returns null.
		if(convertView == null && deviceList.get(position)!=null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating against the parent with attachToRoot false applies the parent's layout
			// params without adding the row to it.
			view = inflater.inflate(R.layout.scene_device_list_item, parent, false);
		} else
			view=convertView;
		
		// A recycled view for a null device is returned as it is and keeps its previous label.
		if (view != null && deviceList.get(position) != null) {
			TextView nameView = (TextView) view.findViewById(R.id.label);

			ImageView iconView = (ImageView) view.findViewById(R.id.icon);

			nameView.setText(deviceList.get(position).getName());
		}

        return view;
	}
}

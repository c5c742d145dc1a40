/*
 * Lists discarded devices by class name and marks restored ones with a second label. restoredArray
 * parallels the device list by index. setList replaces both the list and the array and clears
 * every mark; setRestored sets one mark, which shows on that row's next getView.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.NewDevice;
import com.weldenor.aladdinmobile.R;

import java.util.ArrayList;
import java.util.List;

public class DiscardedDevicesAdapter extends BaseAdapter {

	Context context;
	List<Device> discardedDevices;
	/**
	 * Parallel to discardedDevices by index; sized by the list constructor and by each setList.
	 */
	boolean[] restoredArray;

	/**
	 * restoredArray stays null here; the list starts empty, so no row reads it until setList fills
	 * both.
	 */
	public DiscardedDevicesAdapter(Context context) {
		this.context = context;
		this.discardedDevices = new ArrayList<Device>();
	}

	public DiscardedDevicesAdapter(Context context,
			List<Device> discardedDevices) {
		this.discardedDevices = discardedDevices;
		this.context = context;
		this.restoredArray = new boolean[discardedDevices.size()];
	}

	public void setList(List<Device> discardedDevices) {
		this.discardedDevices = discardedDevices;
		restoredArray = new boolean[discardedDevices.size()];
		for (int i = 0; i < restoredArray.length; i++) {
			restoredArray[i] = false;
		}
	}

	/**
	 * Does not refresh the list. An index outside the current list throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setRestored(int index) {
		this.restoredArray[index] = true;
	}

	@Override
	public int getCount() {
		return this.discardedDevices.size();
	}

	@Override
	public Device getItem(int position) {
		return this.discardedDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// New rows are inflated once; every row, new or recycled, is filled for this position.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.discard_device_item,
					parent, false);

			convertView = rowView;
		}
		// Every item is cast to NewDevice, so the list may hold only that type; a null entry shows
		// an empty label.
		NewDevice newDevice = (NewDevice) discardedDevices.get(position);
		TextView textView = (TextView) convertView.findViewById(R.id.label);
		TextView textView1 = (TextView) convertView.findViewById(R.id.label1);

		if (newDevice != null) {
			textView.setText(newDevice.getClassName());
		} else {
			textView.setText("");
		}
		// INVISIBLE rather than GONE keeps the row's layout the same whether or not the restored
		// label shows.
		if (restoredArray[position]) {
			textView1.setVisibility(View.VISIBLE);
		} else {
			textView1.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

}

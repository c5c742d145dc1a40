/*
 * Lists scene commands as rows whose device label and argument area are both filled by
 * Utils.drawActionView from the command and its device. Rows come from one layout, with a holder
 * kept in the view tag. The argument container is looked up again on each bind. A recursive
 * JSON-to-map helper is also exposed as a static method.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneActionsMainAdapter extends BaseAdapter {

	protected class ViewHolder {
		protected TextView device;

		public ViewHolder(View rowView) {
			device = (TextView) rowView.findViewById(R.id.device);

		}
	}

	private LayoutInflater inflater;
	List<Command> commandsList;
	AladdinActivity activity;

	public SceneActionsMainAdapter(AladdinActivity activity) {
		this.activity = activity;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public SceneActionsMainAdapter(AladdinActivity activity, List<Command> items) {
		this(activity);

		this.commandsList = items;
	}

	public void setList(List<Command> items) {
		this.commandsList = items;

	}

	@Override
	public int getCount() {

		// Reports no rows until a list is set, so an adapter made with the one-argument
		// constructor shows an empty list.
		return (commandsList != null) ? commandsList.size() : 0;
	}

	@Override
	public Command getItem(int position) {

		return commandsList.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;

	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	private View prepareView() {
		View rowView = inflater.inflate(R.layout.action_list_item, null);
		ViewHolder viewHolder = new ViewHolder(rowView);
		rowView.setTag(viewHolder);
		return rowView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;

		// A position outside the list returns a null view.
		if (position >= 0 && position < commandsList.size()) {
			if (convertView != null) {
				view = convertView;
			} else {
				view = prepareView();
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			Command cmd = commandsList.get(position);
			Device device = cmd.getDevice();

			// The argument container is not cached in the holder. It is found on each bind and
			// handed to Utils.drawActionView with the holder's device label, the command's device,
			// the command and the activity.
			ViewGroup argsView = (ViewGroup) view.findViewById(R.id.layout);
			Utils.drawActionView(device, cmd, activity, holder.device, argsView);
		} else {
			view = null;
		}

		return view;
	}

	/**
	 * Copies a JSONObject into a HashMap, recursing into nested objects and passing the same
	 * command down. A key whose value cannot be read is skipped after its stack trace is printed.
	 */
	public static Map<String, Object> toMap(JSONObject object, Command cmd) {
		Map<String, Object> map = new HashMap<String, Object>();

		@SuppressWarnings("unchecked")
		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			try {
				Object value;

				value = object.get(key);

				if (value instanceof JSONObject) {

					value = toMap((JSONObject) value, cmd);
				}

				map.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return map;
	}
}

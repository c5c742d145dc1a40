/*
 * Lists scene commands, showing each command's label over one text row for each key of its "args"
 * JSON object. getView wraps the command's args string in braces, parses it, and turns the inner
 * object into a map through toMap. It then rebuilds the row's child layout from that map. A list
 * must be given through the constructor or setList before the adapter is used, since getCount and
 * getView read it directly.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.model.Command;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneActionsAdapter extends BaseAdapter {

	/**
	 * Caches the label and the container that receives the argument rows.
	 */
	protected class ViewHolder {
		protected TextView label;
		protected LinearLayout layout;

		public ViewHolder(View rowView) {
			label = (TextView) rowView.findViewById(R.id.label);
			layout = (LinearLayout) rowView.findViewById(R.id.layout);
		}
	}

	private Context context;
	private LayoutInflater inflater;
	private List<Command> commandsList;

	public SceneActionsAdapter(Context context) {
		this.context = context;
		// The inflater is looked up once and reused for every new row.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public SceneActionsAdapter(Context context, List<Command> items) {
		this(context);

		this.commandsList=items;
	}

	/**
	 * Swaps the reference without calling notifyDataSetChanged.
	 */
	public void setList(List<Command> items) {
		this.commandsList = items;

	}

	@Override
	public int getCount() {

		return commandsList.size();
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
		View rowView = inflater.inflate(R.layout.action_list_items, null);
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
			holder.label.setText(cmd.getLabel());
			holder.layout.removeAllViews();

			try {
				// The args string lacks outer braces, for example "args":{"level":50}. Wrapped it
				// becomes {"args":{"level":50}}, the inner object is {"level":50}, and the row
				// shows "level: 50". A missing "args" key throws before any row is added.
				JSONObject json = new JSONObject("{" + cmd.getArgs() + "}");
				json = json.getJSONObject("args");

				// Rows follow HashMap iteration order, not the order of the keys in the JSON.
				Map<String, Object> map = toMap(json);

				for (Map.Entry<String, Object> entry : map.entrySet()) {

					// A new TextView is created for each key on every bind; a nested object is
					// shown as its map's toString.
					TextView textV = new TextView(context);
					textV.setTextColor(Color.BLACK);
					textV.setText(entry.getKey() + ": " + entry.getValue());
					// Rows are appended to the holder layout, which is cleared above so a
					// recycled view does not keep the previous item's argument rows.
					holder.layout.addView(textV);
				}

			} catch (JSONException e) {
				// Commands without parsable args show only their label
			}

		} else {
			view = null;
		}

		return view;
	}

	/**
	 * Recursively copies a JSONObject into a HashMap, turning nested objects into nested maps and
	 * keeping other values as get returns them. A key whose value cannot be read is skipped after
	 * its stack trace is printed, and an empty object gives an empty map.
	 */
	public static Map<String, Object> toMap(JSONObject object) {
		Map<String, Object> map = new HashMap<String, Object>();

		@SuppressWarnings("unchecked")
		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			try {
				Object value;

				value = object.get(key);

				if (value instanceof JSONObject) {

					value = toMap((JSONObject) value);
				}

				map.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return map;
	}
}

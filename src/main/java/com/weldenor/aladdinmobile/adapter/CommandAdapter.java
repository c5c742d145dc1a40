/*
 * Feeds a list of Command objects to an Android list view on the scene-editing screen, with one
 * row per command showing its label. The list is held by reference and can be swapped with
 * setList. Rows come from the command_list_item layout and are recycled by the list view.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AddSceneActivity;
import com.weldenor.aladdinmobile.model.Command;

import java.util.List;

public class CommandAdapter extends BaseAdapter {

	AddSceneActivity activity;
	List<Command> commandsList;
	
	/**
	 * Leaves commandsList null, so setList must run before the list view asks for a count or a
	 * row.
	 */
	public CommandAdapter(AddSceneActivity activity){
		this.activity = activity;
	}
	
	public CommandAdapter(AddSceneActivity activity,List<Command> list) {
		this.commandsList = list;
		this.activity = activity;
	}
	
	public void setList(List<Command> list) {
		this.commandsList = list;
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
		// Row ids are just positions, so an id changes when the list is replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // A recycled row is reused, and its label is set again for the current entry.
	    if (convertView == null) {
	      LayoutInflater inflater = (LayoutInflater) activity
	          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      View rowView = inflater.inflate(R.layout.command_list_item,
	          parent, false);
	      ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

	      convertView = rowView;
	    } 
	    ((TextView) convertView.findViewById(R.id.label)).setText(commandsList.get(position).getLabel());

	    return convertView;
	  }

}

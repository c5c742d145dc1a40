/*
 * Adapts scheduler groups, one for each target, to the shared scheduler list base class. add files
 * a scheduler into the group whose target id matches its command's target, or starts a new group.
 * getAllSchedulerItems flattens the groups back into one list. A group holding one scheduler is
 * drawn as a plain scheduler, and larger groups show the target name, kind, icon and combined
 * state.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.model.Scheduler;
import com.weldenor.aladdinmobile.model.SchedulerGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SchedulerGroupsAdaper extends AbstractSchedulerAdaper<SchedulerGroup> {
	/**
	 * Scene groups sort before device groups; two groups of the same kind compare as 0.
	 */
	public static class SchedulerGroupComparator implements Comparator<SchedulerGroup> {
		@Override
		public int compare(SchedulerGroup group1, SchedulerGroup group2) {
			int value = 0;
			
			if (group1.isScene()!=group2.isScene()) {
				if (group1.isScene())
					value = -1;
				else
					value = 1;
				
			}
			
			return value;
		}
	}
	

	private static final String TAG = "SchedulerGroupsAdaper";
	private List<SchedulerGroup> items;

	public SchedulerGroupsAdaper(Context context, List<SchedulerGroup> items) {
		super(context, items);
		
		this.items = items;
	}


	@Override
	public int getCount() {
		return items.size();
	}
	
	public List<SchedulerGroup> getItems() {
		return items;
	}
	

	@Override
	public CharSequence getItemName(int position) {
		return getItem(position).getName();
	}


	@Override
	public List<Scheduler> getAllSchedulerItems() {
		// Builds a new list on each call, in group order and then scheduler order within each
		// group.
		List<Scheduler> list = new ArrayList<Scheduler>();
		for (SchedulerGroup sch: items) {
			list.addAll(sch.getSchedulers());
		}
		
		return list;
	}
	
	@Override
	public SchedulerGroup getItem(int position) {
		return items.get(position);
	}

	public void sort() {
		super.sort(new SchedulerGroupComparator());
	}


	@Override
	public void updateView(AbstractSchedulerAdaper<SchedulerGroup>.ViewHolder holder, int position) {

		SchedulerGroup group = items.get(position);
		List<Scheduler> schedulers = group.getSchedulers();
		
		// A single-scheduler group is drawn with the shared single-scheduler renderer, using its
		// first scheduler.
		if (group.isSingle()) {
			updateSingleSchedulerView(holder, schedulers.get(0));
		} else {
			
			String iconName = group.getIconName();
			
			String targetName = group.getTargetName();
			group.getIconName();

			String type;
			
			if (group.isScene()) {
				type = context.getString(R.string.Scene);
			} else {
				type = context.getString(R.string.Device);
			}

			holder.title.setText(targetName);
			// The description string resource is formatted with the kind, Scene or Device, and the
			// target name.
			holder.description.setText(context.getString(R.string.SchedulerGroupItemDescription, type, targetName));
			
			// The icon is resolved by name at run time: "ticon_" plus the group's icon name among
			// the app's drawables. getIdentifier returns 0 when nothing matches, and the bitmap is
			// then cleared so a recycled row drops its old icon.
			int resID = context.getResources().getIdentifier("ticon_" + iconName, "drawable", context.getPackageName());
			if (resID > 0) {
				holder.icon.setImageResource(resID);
			} else {
				holder.icon.setImageBitmap(null);
			}
			
			holder.activityCircle.setState(group.getState());
		}
	}

	@Override
	public boolean isGrouped() {
		// Tells the base class that the rows are groups, not single schedulers.
		return true;
	}

	@Override
	public void add(Scheduler s) {
		boolean found = false;
		
		Iterator<SchedulerGroup> it = items.iterator();
		// A linear search that stops at the first group with an equal target id.
		while (!found && it.hasNext()) {
			SchedulerGroup group = it.next();
			if (group.getTargetId().equals(s.getCommand().getTargetId())) {
				found = true;
				group.getSchedulers().add(s);
			}
		}
		
		// With no match, a new group is built from the scheduler and appended at the end.
		if (!found) {
			SchedulerGroup group = new SchedulerGroup(s);
			items.add(group);
		}
		
	}
	
}

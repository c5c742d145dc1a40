/*
 * Adapts a flat list of schedulers to the shared scheduler list base class. It keeps its own
 * reference to the list it also gives the base constructor, and count, lookup, add and row binding
 * read that reference. Sorting builds a comparator for the chosen SortType and hands it to the
 * base sort.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;

import com.weldenor.aladdinmobile.model.Scheduler;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

public class SchedulerAdaper extends AbstractSchedulerAdaper<Scheduler> {
	private static final String TAG = "SchedulerAdaper";
	private List<Scheduler> items;

	/**
	 * DEVICE_SCENE puts scenes before devices and treats two of the same kind as equal. TIME
	 * orders by next run ascending, so runs at 1000 and 2000 ms compare as -1. Any other type
	 * compares names with the default locale's Collator.
	 */
	private static class SchedulerComparator implements Comparator<Scheduler> {

		private SortType orderType;

		public SchedulerComparator(SortType orderType) {
			this.orderType = orderType;
		}

		@Override
		public int compare(Scheduler row1, Scheduler row2) {

			int value = 0;

			switch (orderType) {

			case DEVICE_SCENE: {
				if (row1.isScene() != row2.isScene()) {
						if (row1.isScene())
							value = -1;
						else
							value = 1;

					}
				break;
			}
			case TIME: {
				if (row1.getNextInMillis() > row2.getNextInMillis())
					value = 1;
				else if (row1.getNextInMillis() < row2.getNextInMillis())
					value = -1;
				break;
			}

			default:
				Collator col = Collator.getInstance();
				value = col.compare(row1.getName(), row2.getName());
			}

			return value;
		}
	}

	public SchedulerAdaper(Context context, List<Scheduler> items) {
		super(context, items);

		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public List<Scheduler> getItems() {
		return items;
	}

	@Override
	public List<Scheduler> getAllSchedulerItems() {
		return items;
	}

	@Override
	public Scheduler getItem(int position) {
		// A position out of range gives null, so getItemName, which calls getName on the result,
		// needs a valid position.
		return (position >= 0 && position < items.size() ? items.get(position) : null);
	}

	@Override
	public CharSequence getItemName(int position) {
		return getItem(position).getName();
	}

	public void sort(SortType orderType) {
		super.sort(new SchedulerComparator(orderType));
	}

	@Override
	public void updateView(AbstractSchedulerAdaper<Scheduler>.ViewHolder holder, int position) {

		// This reads the list directly, so the position must be in range.
		updateSingleSchedulerView(holder, items.get(position));
	}


	@Override
	public void add(Scheduler scheduler) {
		// Appends without calling notifyDataSetChanged.
		items.add(scheduler);

	}
}

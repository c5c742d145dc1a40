/*
 * Base for the scheduler list fragments, which must be hosted by a SchedulerActivity. On each
 * resume it asks the activity to rebuild the list with the fragment's sort type and has the
 * application fetch the schedule again. Between onStart and onStop it listens for the
 * "reloadSchedulerList" broadcast and rebuilds the list when it arrives. Subclasses provide delete
 * handling and use prepareListView to get a single-choice list with a context menu, with item
 * clicks sent to the activity.
 */
package com.weldenor.aladdinmobile.activity.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.adapter.AbstractSchedulerAdaper;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.fragment.BaseFragment;

public abstract class AbstractSchedulerListFragment extends BaseFragment {

	private AladdinApplication app;

	@Override
	public void onResume() {
		super.onResume();
		// The application is fetched here so it is set before reloadSchedulersList uses it on the
		// next line.
		app = (AladdinApplication) getActivity().getApplication();
		reloadSchedulersList();
	}

	protected void reloadSchedulersList() {
		((SchedulerActivity) getActivity())
				.loadSchedulersListView(getCurrentSortType());
		app.redisGetSchedule();
	}

	protected AbstractSchedulerAdaper.SortType getCurrentSortType() {
		// The base returns null; subclasses may override this to pass a sort type when the list is
		// rebuilt.
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
		((AladdinActivity) getActivity()).updateTitle(R.string.Scheduler);
		// The receiver is registered here and unregistered in onStop, so it is active only while
		// the fragment is started.
		IntentFilter intentFilter = new IntentFilter("reloadSchedulerList");
		((AladdinActivity) this.getActivity()).registerReceiver(broadcastReceiver, intentFilter);
		((SchedulerActivity) this.getActivity()).resetActionList();
	}

	@Override
	public void onStop() {
		super.onStop();
		((AladdinActivity) this.getActivity()).unregisterReceiver(broadcastReceiver);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("reloadSchedulerList".equals(action)) {
				((SchedulerActivity) getActivity())
						.loadSchedulersListView(getCurrentSortType());
			}

		}
	};

	protected abstract void onDeleteClick(int position);

	protected ListView prepareListView(int resId) {
		// Looked up in this fragment's own view: the list it replaces (same ids) is still attached.
		ListView listView = (ListView) getView().findViewById(resId);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		registerForContextMenu(listView);

		listView.setOnItemClickListener((SchedulerActivity) getActivity());
		return listView;
	}
}

/*
 * Shows the schedulers of the hosting SchedulerActivity's current group as a flat list, inflating
 * the scheduler_list layout and handing its list view to the activity with grouped mode turned
 * off. A reload builds a fresh adapter from the group's schedulers, and a delete removes one item
 * and either refreshes the empty-state view and title or returns to the scheduler list fragment.
 * The schedule is saved through the activity whenever this fragment stops.
 */
package com.weldenor.aladdinmobile.activity.scheduler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.adapter.SchedulerAdaper;

public class SimpleSchedulerListFragment extends AbstractSchedulerListFragment {
    public static final String TAG = "SimpleSchedulerListFragment";
    private SchedulerAdaper adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.scheduler_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The activity gets this list view and learns the view is ungrouped before the base
        // class's onViewCreated runs.
        listView = prepareListView(R.id.listview);
        ((SchedulerActivity) getActivity()).setGroupedView(false);
        ((SchedulerActivity) getActivity()).setSchedulerListView(listView);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        ((SchedulerActivity) getActivity()).saveSchedule();
        super.onStop();
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected void reloadSchedulersList() {
        // Each reload replaces the previous adapter with one built from the group's current
        // schedulers.
        adapter = new SchedulerAdaper(getActivity(), ((SchedulerActivity) getActivity()).getSchedulerGroup().getSchedulers());
        listView.setAdapter(adapter);
        refreshView();
    }

    private void refreshView() {
        // The info view shows only for an empty list: a count of 0 makes it VISIBLE, a count of 3
        // hides it.
        getActivity().findViewById(R.id.info).setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        ((AladdinActivity)getActivity()).updateTitle(((SchedulerActivity) getActivity()).getSchedulerGroup().getName());
    }

    @Override
    protected void onDeleteClick(int position) {
        adapter.remove(adapter.getItem(position));
        // With fewer than two schedulers left, the fragment returns to the scheduler list instead
        // of refreshing; for example, deleting one of two leaves a count of 1 and navigates back,
        // skipping refreshView.
        if(adapter.getCount() < 2){
            ((SchedulerActivity) getActivity()).backToSchedulerListFragment();
            return;
        }
        refreshView();
    }
}

/*
 * Shows the scheduler list under a three-tab strip whose tabs only choose a sort order:
 * device/scene, name or time. The pager pages are empty placeholder views. The two real lists, one
 * flat and one grouped, come from the fragment layout. Selecting a tab tells SchedulerActivity
 * which list view to fill and whether grouping is on, then reloads the list with the matching
 * SortType. TITLES and SORT_TYPES are read with the same page position, so the two arrays must
 * stay in the same order and length.
 */
package com.weldenor.aladdinmobile.activity.scheduler;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.AbstractSchedulerAdaper.SortType;
import com.weldenor.aladdinmobile.util.Utils;

public class SchedulerListFragment extends AbstractSchedulerListFragment implements OnPageChangeListener {

    public static final String TAG = "SchedulerListFragment";

    /**
     * Page index of the device/scene tab, the only tab shown as a grouped list.
     */
    private static final int DEVICE_SCENE_ITEM = 0;
    /**
     * Page index of the time tab, which is the tab selected when the view is created.
     */
    private static final int TIME_ITEM = 2;

    private static final int[] TITLES = {R.string.DeviceScene, R.string.Name, R.string.Time};

    /**
     * Indexed by pager position, parallel to TITLES: 0 is DEVICE_SCENE, 1 is NAME and 2 is TIME.
     */
    private static final SortType[] SORT_TYPES = {SortType.DEVICE_SCENE, SortType.NAME, SortType.TIME};

    private ListView listView;
    private ListView groupedListView;

    private ViewPager viewPager;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.scheduler_list_with_tabs, container, false);
        return view;
    }

    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.item_add).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        listView = prepareListView(R.id.listview);
        groupedListView = prepareListView(R.id.devicescene_listview);

        // The shared helper builds the tab strip around this pager adapter and reports page
        // changes back to this fragment.
        viewPager = Utils.prepareSlidingTabLayout(getActivity(), new TabPagerAdapter(getActivity()), this, true);

        // The activity starts out with the flat list and grouping off, matching the time tab
        // chosen here.
        viewPager.setCurrentItem(TIME_ITEM, true);
        ((SchedulerActivity) getActivity()).setSchedulerListView(listView);
        ((SchedulerActivity) getActivity()).setGroupedView(false);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        ((SchedulerActivity) getActivity()).setSchedulerGroupListOn(false);
        super.onResume();
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // For example, position 0 selects groupedListView with grouping on, while positions 1 and
        // 2 use the flat listView sorted by NAME or TIME.
        boolean isGrouped = position == DEVICE_SCENE_ITEM;

        ((SchedulerActivity) getActivity()).setGroupedView(isGrouped);
        ((SchedulerActivity) getActivity()).setSchedulerListView(isGrouped ? groupedListView : listView);
        ((SchedulerActivity) getActivity()).loadSchedulersListView(SORT_TYPES[position]);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected SortType getCurrentSortType() {
        // Null until onViewCreated has built the pager; after that, the sort type of the tab
        // currently shown.
        return viewPager == null ? null : SORT_TYPES[viewPager.getCurrentItem()];
    }

    /**
     * Deleting from this list asks the activity to remove the entry at that position, passing true
     * as its second argument.
     */
    @Override
    protected void onDeleteClick(int position) {
        ((SchedulerActivity) getActivity()).removeScheduler(position, true);
    }

    public class TabPagerAdapter extends PagerAdapter {
        LayoutInflater mLayoutInflater;

        public TabPagerAdapter(Context context) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One page per title, so the tab count follows the TITLES array.
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page is a bare View with no content, because the list views sit in the fragment
            // layout and the pager only drives the tab strip.
            View itemView = new View(getActivity());
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}

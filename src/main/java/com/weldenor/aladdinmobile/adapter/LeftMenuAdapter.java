/*
 * Backs the navigation drawer with a fixed set of menu entries, which the constructor builds from
 * the owning activity. Each row comes from one layout, and a ViewHolder is kept in the view's tag
 * so a recycled row skips the view lookups. getView fills in the label and icon and dims disabled
 * entries. setList or another prepareList call replaces the list, and getCount, getItem and
 * getView read whichever list was set last.
 */
package com.weldenor.aladdinmobile.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AboutQBeeActivity;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.DeviceDashboardActivity;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.activity.RemoteActivity;
import com.weldenor.aladdinmobile.activity.SceneDashboardActivity;
import com.weldenor.aladdinmobile.activity.SwitchesDashboard;
import com.weldenor.aladdinmobile.activity.WpsGatewayActivity;
import com.weldenor.aladdinmobile.activity.nas.music.MusicListActivity;
import com.weldenor.aladdinmobile.events.EventsActivity;
import com.weldenor.aladdinmobile.model.MediaMenuItem;
import com.weldenor.aladdinmobile.model.MenuItem;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuAdapter extends BaseAdapter {

	private static final String TAG = "LeftMenuAdapter";
	private AladdinActivity activity;
	private List<MenuItem> menuItems;

	/**
	 * Inflates a row with no parent and stores its ViewHolder as the tag; getView casts the tag of
	 * every view it is given, so any reused row must have come from here.
	 */
	protected View prepareView() {
		View view = activity.getLayoutInflater().inflate(R.layout.left_nav_item, null);
		ViewHolder viewHolder = new ViewHolder(view);
		view.setTag(viewHolder);
		return view;
	}

	public LeftMenuAdapter(AladdinActivity activity) {
		this.activity = activity;

		// Building the list here lets getCount and getView work right after construction, with no
		// setList call needed.
		prepareList();
	}

	/**
	 * Only the reference is replaced and notifyDataSetChanged is not called, so the caller must
	 * refresh an attached list view itself.
	 */
	public void setList(List<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return menuItems.get(position);

	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so an id follows the slot and not the menu entry when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A position outside the list returns a null view instead of throwing.
		if (position >= 0 && position < menuItems.size()) {
			if (convertView == null) {
				view = prepareView();
			} else {
				view = convertView;
			}

			CrashlyticsLog.d(TAG, "updateView " + position);
			MenuItem item = menuItems.get(position);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.textView.setText(item.getName());
			// GONE, unlike INVISIBLE, frees the icon's space so the label moves over.
			if (item.isHasIcon()) {
				holder.imageView.setImageResource(item.getIconId());
				holder.imageView.setVisibility(View.VISIBLE);
			} else {
				holder.imageView.setVisibility(View.GONE);
			}

			// Alpha is set in both branches because a recycled row may still carry the other
			// state; disabled entries are drawn at half opacity, not hidden.
			if (item.isEnabled()) {
				view.setAlpha(1f);
			} else {
				view.setAlpha(0.5f);
			}
		} else {
			view = null;
		}

		return view;
	}

	/**
	 * Adding order is the on-screen order, and a call discards any list given to setList.
	 */
	public void prepareList() {
		menuItems = new ArrayList<MenuItem>();

		// The first entry opens MainMenuActivity when isInsideApp() is true and WpsGatewayActivity
		// otherwise.
		menuItems.add(new MenuItem(R.string.QBeeDashboard, R.drawable.icon_qbee, (activity.getApp().isInsideApp()) ? MainMenuActivity.class : WpsGatewayActivity.class, activity));
		menuItems.add(new MenuItem(R.string.Remote, R.drawable.ticon_remote_small, RemoteActivity.class, activity));
		menuItems.add(new MediaMenuItem(activity));
		menuItems.add(new MenuItem(R.string.Music, R.drawable.ticon_music_small, MusicListActivity.class, activity));
		menuItems.add(new MenuItem(R.string.Cameras, R.drawable.ticon_camwebcam_small, DeviceDashboardActivity.class, activity));
		menuItems.add(new MenuItem(R.string.Switches, R.drawable.ticon_switches_small, SwitchesDashboard.class, activity));
		menuItems.add(new MenuItem(R.string.Scenes, R.drawable.ticon_scenes_small, SceneDashboardActivity.class, activity));
		menuItems.add(new MenuItem(R.string.Events, R.drawable.ticon_events_white, EventsActivity.class, activity));
		// The last two entries use constructors with no icon id, and Logout passes null in place
		// of a target activity class.
		menuItems.add(new MenuItem(R.string.Help, AboutQBeeActivity.class, activity));
		menuItems.add(new MenuItem(R.string.Logout, null, activity));

	}

	/**
	 * Holds the label and icon views, found once for each inflated row.
	 */
	protected class ViewHolder {
		protected TextView textView;
		protected ImageView imageView;

		public ViewHolder(View rowView) {
			textView = (TextView) rowView.findViewById(R.id.label);
			imageView = (ImageView) rowView.findViewById(R.id.icon);
		}
	}

}

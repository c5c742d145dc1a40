/*
 * Offers a fixed choice of icons for either scenes or switches, each shown as an image with a
 * localized title. Two static maps, filled once when the class loads, link a string key to an Icon
 * holding drawable and string resource ids. A LinkedHashMap keeps insertion order, so rows appear
 * in the order the keys are put. The constructor copies the chosen map's keys into icons, and
 * getView looks each key up again in the same map.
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
import com.weldenor.aladdinmobile.model.Icon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IconAdapter extends BaseAdapter {

	/**
	 * Shared by every instance; the static blocks fill both maps before any constructor runs.
	 */
	public static final Map<String, Icon> SWITCH_ICONS;
	public static final Map<String, Icon> SCENE_ICONS;

	/**
	 * Key list in display order, copied at construction; position n in the list view is key n
	 * here.
	 */
	public List<String> icons;
	private Context context;
	/**
	 * Picks which map getView reads; the constructor sets it to match the map that icons was
	 * copied from.
	 */
	private boolean isScenes;
	private LayoutInflater inflater;

	public IconAdapter(Context context, boolean isScenes) {
		this.context = context;
		if (isScenes) {
			this.icons = new ArrayList<String>(SCENE_ICONS.keySet());
		} else {
			this.icons = new ArrayList<String>(SWITCH_ICONS.keySet());
		}
		this.isScenes = isScenes;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.icons.size();
	}

	/**
	 * Returns the key string, the same value as getName.
	 */
	@Override
	public Object getItem(int position) {
		return this.icons.get(position);
	}

	public String getName(int position) {
		return this.icons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		// Reused rows keep their ViewHolder in the tag; positions outside the key list return
		// null.
		if ((position >= 0) && (position < icons.size())) {
			if (convertView == null) {
				row = prepareView();
			} else {
				row = convertView;
			}

			ViewHolder holder = (ViewHolder) row.getTag();
			// Keys come from the chosen map's key set at construction, so the lookup finds an Icon
			// as long as that map has not changed since.
			Icon icon = null;
			if (isScenes)
				icon = SCENE_ICONS.get(this.icons.get(position));
			else
				icon = SWITCH_ICONS.get(this.icons.get(position));

			holder.icon.setImageResource(icon.getResId());
			// setText with an int takes a string resource id, here the icon's localized name.
			holder.title.setText(icon.getNameResId());
		}
		return row;
	}

	/**
	 * Inflates icon_list_item without a parent and stores a ViewHolder in its tag for reuse.
	 */
	private View prepareView() {
		View itemView;
		itemView = inflater.inflate(R.layout.icon_list_item, null);
		ViewHolder holder = new ViewHolder(itemView);
		itemView.setTag(holder);
		return itemView;
	}

	protected class ViewHolder {
		protected ImageView icon;
		protected TextView title;

		public ViewHolder(View itemView) {
			icon = (ImageView) itemView.findViewById(R.id.icon);
			title = (TextView) itemView.findViewById(R.id.title);
		}
	}

	static {
		// Scene icons in display order, each with a key, a drawable and a title resource.
		SCENE_ICONS = new LinkedHashMap<String, Icon>();
		SCENE_ICONS.put("corridor_light_app", new Icon(
				R.drawable.corridor_light_app, R.string.CorridorLight));
		SCENE_ICONS.put("parental_control_app", new Icon(
				R.drawable.parental_control_app, R.string.ParentalControl));
		SCENE_ICONS.put("night_nanny_app", new Icon(R.drawable.night_nanny_app,
				R.string.NightNanny));
		SCENE_ICONS.put("surveillance", new Icon(R.drawable.surveillance,
				R.string.Surveillance));
		SCENE_ICONS.put("standby_killer_app", new Icon(
				R.drawable.standby_killer_app, R.string.StandbyKiller));
		SCENE_ICONS.put("presence_app", new Icon(R.drawable.presence_app,
				R.string.PresenceApp));
		SCENE_ICONS.put("generic_app", new Icon(R.drawable.generic_app,
				R.string.GenericApp));
		SCENE_ICONS.put("stop_app", new Icon(R.drawable.stop_app,
				R.string.StopApp));
		SCENE_ICONS.put("home_leave", new Icon(R.drawable.home_leave,
				R.string.HomeLeave));
		SCENE_ICONS.put("home_come",
				new Icon(R.drawable.home_come, R.string.HomeCome));
		SCENE_ICONS.put("power_off", new Icon(R.drawable.power_off,
				R.string.PowerOff));
		SCENE_ICONS.put("privacy",
				new Icon(R.drawable.privacy, R.string.Privacy));
		SCENE_ICONS.put("photos", new Icon(R.drawable.ticon_photos,
				R.string.Photos));
		SCENE_ICONS.put("music", new Icon(R.drawable.music, R.string.Music));
	}

	static {
		// Switch icons in display order; each key is what getName returns for its row.
		SWITCH_ICONS = new LinkedHashMap<String, Icon>();
		SWITCH_ICONS.put("battery", new Icon(R.drawable.ticon_battery,
				R.string.Charger));
		SWITCH_ICONS.put("bulb",
				new Icon(R.drawable.ticon_bulb, R.string.Bulb));
		SWITCH_ICONS.put("coffee", new Icon(R.drawable.ticon_coffee,
				R.string.CoffeeMachine));
		SWITCH_ICONS.put("fridge", new Icon(R.drawable.ticon_fridge,
				R.string.Fridge));
		SWITCH_ICONS.put("game", new Icon(R.drawable.ticon_game,
				R.string.GameConsole));
		SWITCH_ICONS.put("pc", new Icon(R.drawable.ticon_pc, R.string.PCMac));
		SWITCH_ICONS.put("printer", new Icon(R.drawable.ticon_printer,
				R.string.Printer));
		SWITCH_ICONS.put("radio",
				new Icon(R.drawable.ticon_radio, R.string.Radio));
		SWITCH_ICONS.put("scenes", new Icon(R.drawable.ticon_scenes, R.string.Lamp));
		SWITCH_ICONS.put("stereo",
				new Icon(R.drawable.ticon_stereo, R.string.Stereo));
		SWITCH_ICONS.put("temp", new Icon(R.drawable.ticon_temp,
				R.string.CoolerHeater));
		SWITCH_ICONS.put("tv", new Icon(R.drawable.ticon_tv, R.string.TV));
		SWITCH_ICONS.put("washer",
				new Icon(R.drawable.ticon_washer, R.string.Washer));
		SWITCH_ICONS.put("water",
				new Icon(R.drawable.ticon_water, R.string.WaterPump));
		SWITCH_ICONS.put("switch_us", new Icon(R.drawable.ticon_switch,
				R.string.SwitchUS));
		SWITCH_ICONS.put("switch_eu", new Icon(R.drawable.ticon_switch_eu,
				R.string.SwitchEU));
		SWITCH_ICONS.put("camera", new Icon(R.drawable.ticon_camera,
				R.string.Camera));
		SWITCH_ICONS.put("gateway", new Icon(R.drawable.ticon_gateway,
				R.string.Gateway));
		SWITCH_ICONS.put("set_top_box", new Icon(R.drawable.ticon_stb,
				R.string.SetTopBox));
	}
}

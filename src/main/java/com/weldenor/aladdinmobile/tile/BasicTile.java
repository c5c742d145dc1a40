/*
 * Base for dashboard tiles: each tile registers on the Aladdin event bus under "TILE" plus its id,
 * loads its theme through TileHelper, and inflates the layout named by the subclass, keeping
 * handles to the drag handle, disabled overlay, scheduler marker and label. Subclasses must call
 * initRootView before any method that touches rootView, move or disabledOverlay. A second inflated
 * copy, rootViewCopy, can be placed in a caller-supplied RelativeLayout, and the label and
 * background setters update it too while it exists. In JSON a tile is only its type ordinal, and
 * that ordinal alone is how it finds itself in the main dashboard data.
 */
package com.weldenor.aladdinmobile.tile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdincore.model.TileTheme;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.model.ApplicationTheme;
import com.weldenor.aladdinmobile.view.OnDashboardScrollListener;
import com.weldenor.aladdinmobile.view.TileBackground;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.BaseUtils;
import com.weldenor.gridlayouttiles.tileengine.Tile;
import com.weldenor.gridlayouttiles.tileengine.TileSize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasicTile extends Tile implements EventListener, View.OnClickListener
{
	public static final String TILE_STRING_ID_PREFIX = "TILE";
	public static final TileSize SMALL = new TileSize(1, 1);
	public static final TileSize BIG = new TileSize(2, 2);
	public static final TileSize HORIZONTAL_BIG = new TileSize(2, 1);
	protected TileTheme theme;
	protected LinearLayout move;
	protected String receiverString;
	/**
	 * Handle returned by AladdinEventBus.register; unregister passes only this value back.
	 */
	protected int receiverID;
	protected int menuItemSelected;

	protected Context context;
	protected ViewGroup parent;
	protected View rootView;
	protected View disabledOverlay;
	protected View scheduler;
	protected TileType type;
	public static final String TILE_ID = "TileId";
	public static final String DEVICE_ID = "DeviceId";
	public static final String SIZE = "Size";
	public static final String TILE_TYPE = "TileType";
	/**
	 * Null until getRootViewCopy runs and again after clearRootViewCopy; setLabel and
	 * setBackgroundColor skip it while null.
	 */
	protected View rootViewCopy;
	protected ApplicationTheme appTheme;
	protected int actionSelected;
	private boolean enabled = true;
	private boolean mainDashboardLink;
	protected TileBackground tileBackground;
	/**
	 * Icon drawables a subclass collects for tinting; colorDrawablesWithForegroundColor does
	 * nothing when the list is null or empty.
	 */
	protected List<Drawable> drawables;
	protected OnDashboardScrollListener onDashboardScrollListener;

	public BasicTile(String id, Context context, ViewGroup parent, boolean mainDashboardLink)
	{
		this.id = id;
		// The bus key is the prefix plus the id, so id "5" registers as "TILE5".
		this.receiverID = AladdinEventBus.register(TILE_STRING_ID_PREFIX + id, this);
		this.menuItemSelected = 0;
		this.size = SMALL;
		this.context = context;
		this.parent = parent;
		this.setMainDashboardLink(mainDashboardLink);
		// With a blank id no theme is loaded and theme stays null, so a subclass that reads theme
		// needs a non-blank id or a later setTheme(TileTheme) call.
		if (!BaseTextUtils.isBlank(id))
			setTheme();
	}

	public abstract String getLabel();

	@Override
	public View getRootView()
	{
		return rootView;
	}

	protected void setTheme()
	{
		theme = new TileHelper(context).getTileTheme(id);
		
	}

	public void unregister()
	{
		AladdinEventBus.unregister(receiverID);
	}

	@Override
	public void onEvent(int eventId, Bundle params, boolean isBroadcasted)
	{
		// Only COMMAND_EXECUTED is handled; every other event id is ignored, and gotCommand is an
		// empty hook for subclasses.
		switch (eventId)
		{
			case EventConstants.COMMAND_EXECUTED:
				gotCommand(params);
				break;
		}
	}

	protected void gotCommand(Bundle params)
	{
	}

	protected void initRootView(Context context, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false, so rootView gets layout params suited to parent but is not added
		// to it; the caller places it.
		rootView = inflater
				.inflate(getRootViewLayoutId(), parent, false);
		rootView.setTag(id);
		move = (LinearLayout) rootView.findViewById(R.id.move);
		disabledOverlay = rootView.findViewById(R.id.disabled_overlay);
		scheduler = rootView.findViewById(R.id.scheduler);
		TextView label = (TextView) rootView.findViewById(R.id.label);
		label.setText(getLabel());
	}

	public TileType getType()
	{
		return type;
	}

	@Override
	public void onClick(View v)
	{
	}

	public abstract int getRootViewLayoutId();

	public JSONObject toJSON()
	{
		JSONObject tileJSON = new JSONObject();
		try
		{
			// getType() must already be non-null, so type has to be set first, as
			// CameraParametersTile does in initRootView.
			tileJSON.put(TILE_TYPE, getType().ordinal());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return tileJSON;
	}

	public boolean equalsToJSON(JSONObject compareTo)
	{
		// Only the type ordinal is compared, so any two tiles of the same type match the same
		// entry; an entry without TileType reads as -1 and never matches, because ordinals start
		// at 0.
		return (getType().ordinal() == compareTo.optInt(TILE_TYPE, -1));
	}

	public void setContext(Context context2)
	{
		context = context2;
	}

	public abstract void updateStatus();

	public void startDrag()
	{
		move.setVisibility(View.VISIBLE);
	}

	public void stopDrag()
	{
		move.setVisibility(View.GONE);
	}

	public void setForegroundColor(int foregroundColor)
	{
		BaseTextUtils.overrideTextColor(context, rootView,
				foregroundColor);
		BaseTextUtils.overrideTextColor(context, rootViewCopy,
				foregroundColor);
		colorDrawablesWithForegroundColor(foregroundColor);
	}

	protected void colorDrawablesWithForegroundColor(
			int foregroundColor)
	{
		if (drawables != null)
		{
			if (drawables.size() > 0)
			{
				for (Drawable drawable : drawables)
				{
					BaseUtils.colorDrawable(foregroundColor, drawable);
				}
			}
		}
	}

	public void setBackgroundColor(int backgroundColor)
	{
		if (tileBackground != null)
		{
			tileBackground.setBaseColor(backgroundColor);
			if (rootViewCopy != null)
				rootViewCopy.invalidate();
		}
	}

	public View getRootViewCopy(RelativeLayout parent)
	{
		if (rootViewCopy != null)
			clearRootViewCopy();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rootViewCopy = inflater.inflate(getRootViewLayoutId(), parent, false);
		// The cast needs parent to be a RelativeLayout so the inflater builds
		// RelativeLayout.LayoutParams; the copy takes rootView's current pixel size, which is 0 by
		// 0 if rootView has not been laid out yet.
		RelativeLayout.LayoutParams rootViewCopyParams = (RelativeLayout.LayoutParams) rootViewCopy
				.getLayoutParams();
		rootViewCopyParams.width = rootView.getWidth();
		rootViewCopyParams.height = rootView.getHeight();
		rootViewCopy.setLayoutParams(rootViewCopyParams);
		TextView label = (TextView) rootViewCopy.findViewById(R.id.label);
		label.setText(getLabel());
		return rootViewCopy;

	}

	public void clearRootViewCopy()
	{
		rootViewCopy = null;

	}

	public void setTheme(TileTheme tileTheme)
	{
		theme = tileTheme;
		
	}

	public void setLabel(String name)
	{
		TextView label = (TextView) rootView.findViewById(R.id.label);
		label.setText(name);
		if (rootViewCopy != null)
		{
			label = (TextView) rootViewCopy.findViewById(R.id.label);
			label.setText(name);
		}
		
	}

	public boolean isNewTypeTile()
	{
		return false;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		disabledOverlay
				.setVisibility((enabled == true ? View.GONE : View.VISIBLE));
		// Raising the overlay keeps it drawn above the tile's other children when it becomes
		// visible.
		disabledOverlay.bringToFront();
	}

	public boolean isMainDashboardLink()
	{
		return mainDashboardLink;
	}

	public void setMainDashboardLink(boolean mainDashboardLink)
	{
		this.mainDashboardLink = mainDashboardLink;
	}

	public int getMainDashboardIndex()
	{
		int index = -1;
		// A tile that is itself the main-dashboard link reports -1, the same value as "not found".
		if (this.mainDashboardLink == true)
		{

			return -1;
		}
		TileHelper tileHelper = new TileHelper(context);
		JSONArray mainDashboardData = tileHelper.getMainDashboardData();
		index = findIndexInArray(mainDashboardData);

		return index;

	}

	/**
	 * Returns the first position whose TileType equals this tile's ordinal; with entries
	 * [{TileType:0},{TileType:3}] and an ordinal of 3 the result is 1, and a null or empty array
	 * gives -1.
	 */
	private int findIndexInArray(JSONArray mainDashboardData)
	{
		int index = -1;
		if (mainDashboardData == null || mainDashboardData.length() == 0)
			return index;
		for (int i = 0; i < mainDashboardData.length(); i++)
		{
			// optJSONObject yields null for entries that are not objects, and those are skipped.
			JSONObject compareTo = mainDashboardData.optJSONObject(i);
			if (compareTo != null)
			{
				if (equalsToJSON(compareTo) == true)
				{
					index = i;
					break;
				}
			}

		}
		return index;
	}

	public void setTileSettingMode(boolean enable)
	{

	}

	public void setOnTouchListener(View.OnTouchListener onTouchListener)
	{
		rootView.setOnTouchListener(onTouchListener);
	}

	public void setScheduler(boolean set)
	{
		// findViewById returns null when the layout has no scheduler view, so layouts without one
		// simply ignore this call.
		if (scheduler != null)
		{
			scheduler.setVisibility(set == true ? View.VISIBLE : View.GONE);
			rootView.invalidate();
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setOnDashboardScrollListener(
			OnDashboardScrollListener onDashboardScrollListener)
	{
		this.onDashboardScrollListener = onDashboardScrollListener;
	}
}

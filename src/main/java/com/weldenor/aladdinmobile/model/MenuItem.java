package com.weldenor.aladdinmobile.model;

import android.content.Context;
import android.content.Intent;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.MainMenuActivity;
import com.weldenor.aladdinmobile.enums.DashboardMode;
import com.weldenor.aladdinmobile.manager.DialogManager;

/**
 * Item of the home menu panel with name, icon and the {@link AladdinActivity} that will be shown when click on it.
 */
public class MenuItem {
	
	/**
	 * Have a icon this item
	 */
	private boolean hasIcon;
	
	/**
	 * Name of the item. It has a referance to its translation.
	 */
	private int nameId;
	
	/**
	 * Icon id.
	 */
	private int iconId;
	
	/**
	 * Class of {@link AladdinActivity} to show when click on this item.
	 */
	private Class<?> cl;
	
	/**
	 * This item is enabled?
	 */
	private boolean enable = true;
	
	/**
	 * Context
	 */
	protected Context context;

	/**
	 * Constructor
	 * @param nameId
	 * @param iconId
	 * @param cl
	 * @param context
	 */
	public MenuItem(int nameId, int iconId, Class<?> cl, Context context) {
		this.nameId = nameId;
		this.iconId = iconId;
		this.cl = cl;
		this.context = context;
		
		// An icon id of -1 means there is no icon, which is what the two-argument constructor
		// passes.
		setHasIcon(iconId != -1);
	}
	
	/**
	 * Constructor
	 * @param nameId
	 * @param cl
	 * @param context
	 */
	public MenuItem(int nameId, Class<?> cl, Context context) {
		this(nameId, -1, cl, context);
	}

	/**
	 * Have a icon this item?
	 * @return
	 */
	public boolean isHasIcon() {
		return hasIcon;
	}

	/**
	 * Enable or disable this menu item. True by default
	 * @param enable
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	/**
	 * Is enabled this menu item?
	 * @return
	 */
	public boolean isEnabled() {
		return enable;
	}
	
	/**
	 * Have a icon this item.
	 * @param hasIcon
	 */
	public void setHasIcon(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}
	
	/**
	 * Get real name of the item
	 * @return
	 */
	public String getName() {
		// Needs a non-null context; nameId must be a string resource.
		return context.getResources().getString(nameId);
	}

	/**
	 * Set name of the item. It is a reference to translations
	 * (Recommended {@link R.string})
	 * @param name
	 */
	public void setName(int name) {
		this.nameId = name;
	}
	
	/**
	 * Get name id
	 * @return
	 */
	public int getNameId() {
		return nameId;
	}

	/**
	 * Get icon id
	 * @return
	 */
	public int getIconId() {
		return iconId;
	}

	/**
	 * Set icon id
	 * @param iconId
	 */
	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	/**
	 * Get {@link Class} of {@link AladdinActivity} associated to this item
	 * @return
	 */
	public Class<?> getCl() {
		return cl;
	}

	/**
	 * Set {@link Class} of {@link AladdinActivity} associated to this item
	 * @param cl
	 */
	public void setCl(Class<?> cl) {
		this.cl = cl;
	}
	
	/**
	 * Redirect to associated activity
	 * @param activity Current activity
	 * @param keepInHistory Keep current activity in history? If false, this activity will be finished.
	 */
	public void redirect(AladdinActivity activity, boolean keepInHistory) {
		if (enable) {
			// Logout, Events and Remote are matched by their name resource id, so changing nameId
			// changes how the item behaves.
			if (nameId == R.string.Logout) {
				// Logout always asks first; offline it shows the local-mode warning in place of
				// the confirmation.
				if (activity.getApp().hasInternetConnection()) {
					DialogManager.showLogoutAlertBuilder(activity, R.string.LogoutConfirmation);	
				} else {
					DialogManager.showLogoutAlertBuilder(activity, R.string.LocalModeWarning);	
				}
			} else if (nameId == R.string.Events && !activity.getApp().hasInternetConnection()) {
				DialogManager.showDialog(activity,
						R.string.AccessLocalModeMessage);
			} else if (nameId == R.string.Remote && !activity.getApp().isLocalConnection()) {
				DialogManager.showDialog(activity, R.string.RemoteNetworkWarning);
			} else {
				// The dashboard item does nothing when it is already on the main menu activity.
				if (nameId != R.string.QBeeDashboard || !(activity instanceof MainMenuActivity)) {
					Intent intent = new Intent(activity, cl);
					if (nameId == R.string.Music) {
						intent.putExtra("fromHome", true);
					}
					// Every intent carries CAMERA, with DEFAULT unless the item is Cameras, so the
					// activity can tell which dashboard mode it was started in.
					int cameraExtra = DashboardMode.DEFAULT.getValue();
					if (nameId == R.string.Cameras) {
						cameraExtra = DashboardMode.CAMERA.getValue();
					}
					intent.putExtra("CAMERA", cameraExtra);
					
					// Start only when the target class differs, or when it is the same class in
					// another camera mode; this keeps the same screen from being opened twice.
					if (!activity.getClass().equals(cl) 
							|| (activity.getIntent() != null 
								&& activity.getIntent().getIntExtra("CAMERA", DashboardMode.DEFAULT.getValue()) != cameraExtra)) {
						activity.startActivity(intent);
		
						if(!keepInHistory) {
							activity.finish();
						}
					}
				}
			}
		}
	}
}

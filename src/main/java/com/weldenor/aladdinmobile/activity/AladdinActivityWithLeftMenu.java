/*
 * Wraps a subclass's layout inside a shared screen that has a left navigation drawer, and keeps
 * that drawer's menu in step with app events. onCreate loads the drawer layout, inflates the
 * subclass's getLayoutId() into its content frame, then builds the drawer list and the toolbar.
 * The drawer is locked closed, so in the code shown it opens only from the settings icon. A tapped
 * item redirects and then closes the drawer. Between onResume and onPause the activity is
 * registered on the event bus, so media player state events refresh the menu rows. Back presses
 * close an open drawer before any other back handling.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.LeftMenuAdapter;
import com.weldenor.aladdinmobile.model.MenuItem;

import java.util.Arrays;
import java.util.HashSet;

public abstract class AladdinActivityWithLeftMenu extends AladdinActivity implements EventListener {

    /**
     * String resource ids of menu entries that subclasses can pass to disableMenuElements; they
     * are matched against each MenuItem's getNameId().
     */
    protected static final HashSet<Integer> DISABLED_LEFT_MENU_ITMES_FOR_LOADING = new HashSet<>(Arrays.asList(R.string.Remote,R.string.PlayPause, R.string.Music, R.string.Cameras, R.string.Switches, R.string.Scenes, R.string.Events));
    private static final int DRAWER_GRAVITY = Gravity.START;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private LeftMenuAdapter adapter;
    /**
     * Id returned by AladdinEventBus.register in onResume and needed by unregister in onPause;
     * each resume replaces it.
     */
    protected int registerID;

    protected abstract int getLayoutId();

    protected abstract int getToolbarTitleId();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.left_nav);
        ViewGroup view  = (ViewGroup)findViewById(R.id.content_frame);
        // The subclass layout becomes a child of content_frame, so setContentView has to run first
        // or the lookup finds nothing.
        View.inflate(this, getLayoutId(), view);

        // Creates drawerLayout and adapter, which the click listener below and onResume both use.
        setLeftMenuItems();
        setToolbar(getToolbarTitleId());

        // With the drawer locked closed a swipe cannot open it, but openDrawer from code still
        // can.
        settings_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                drawerLayout.openDrawer(DRAWER_GRAVITY);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        registerID = AladdinEventBus.register(this);
        // Redraws the rows so enabled states changed while the screen was hidden are shown.
        adapter.notifyDataSetChanged();

    }

    protected boolean shouldKeepInHistory() {
        return true;
    }

    @Override
    protected void onPause() {
        // Closing here means the screen shows the drawer shut when it comes back.
        closeDrawer();
        super.onPause();
        AladdinEventBus.unregister(registerID);

    }

    public void setLeftMenuItems(){

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // LOCK_MODE_LOCKED_CLOSED blocks the edge-swipe gesture from opening the drawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerListView = (ListView) findViewById(R.id.left_drawer);
 
        adapter = new LeftMenuAdapter(this);
        drawerListView.setAdapter(adapter);

        ActionBarDrawerToggle drawerToggler = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ticon_switch, /* nav drawer lock icon*/
                R.string.app_name, R.string.Back) {
            
            public void onDrawerClosed(final View view) {
                super.onDrawerClosed(view);
            }
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };  
        drawerListView.setOnItemClickListener(new DrawerItemClickListener(){
            public void onConfigurationChanged(Configuration newConfig) {
            }
        });
        drawerLayout.setDrawerListener(drawerToggler);

    }


    /**
     * Only items whose name id is in the set are changed, and the others keep their current state.
     * No notifyDataSetChanged is called, so the rows redraw at the next refresh, for example in
     * onResume or on a media event.
     */
    protected void disableMenuElements(final HashSet<Integer> disabledItems) {
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem element = adapter.getItem(i);
            int elementId = element.getNameId();
            if (disabledItems.contains(elementId)) {
                element.setEnable(false);
            }
        }
    }

    /**
     * Sets every item enabled and refreshes the list at once, unlike disableMenuElements.
     */
    protected void enableMenuElements() {
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem element = adapter.getItem(i);
            element.setEnable(true);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Returns true only when the drawer was open and has just been closed. The null check covers
     * calls made before setLeftMenuItems has run.
     */
    private boolean closeDrawer() {
        boolean isOpen = false;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(DRAWER_GRAVITY)) {
            drawerLayout.closeDrawer(DRAWER_GRAVITY);
            isOpen = true;
        }
        return isOpen;
    }

    public boolean onBack() {
        return closeDrawer();
    }

    @Override
    protected void onBackIconPressed() {
        // The back press is used up by closing the drawer; only when nothing was open does the
        // toolbar icon's normal action run.
        if (!onBack()) {
            super.onBackIconPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule for the hardware back key.
        if (!onBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onEvent(int eventId, Bundle params, boolean isBroadcasted) {
        // Other event ids are ignored. The adapter check covers events that arrive before the
        // drawer has been built.
        if (eventId == EventConstants.UPDATE_MEDIA_PLAYER_STATE) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id){

            // Subclasses decide, by overriding shouldKeepInHistory, whether the target screen
            // keeps this one on the back stack.
            adapter.getItem(position).redirect(AladdinActivityWithLeftMenu.this, shouldKeepInHistory());
            closeDrawer();
        }
    }
}

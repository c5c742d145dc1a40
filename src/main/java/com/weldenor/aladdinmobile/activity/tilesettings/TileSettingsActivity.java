/*
 * Edits the tile the app has selected: its theme colours, the name of camera, switch and hue bulb
 * tiles, the icon of switch tiles, and whether a tile that is not a main-dashboard link has an
 * alias on the main dashboard. Two TileSettingsModel instances hold the state: savedModel is the
 * stored baseline, and currentModel is the working copy that the fragments change through this
 * activity's setters, which also apply each edit to the tile at once. The accept menu item appears
 * only while the two models differ; save() writes just the changed parts through TileHelper or
 * redis scripts, and onPause puts savedModel's values back on the tile. For camera tiles, a copy
 * of the tile renders a live preview, and a broadcast receiver feeds it status, privacy and frame
 * updates.
 */
package com.weldenor.aladdinmobile.activity.tilesettings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.weldenor.aladdincore.model.DeviceSwitch;
import com.weldenor.aladdincore.model.TileTheme;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.AladdinActivity;
import com.weldenor.aladdinmobile.activity.IconSettingInterface;
import com.weldenor.aladdinmobile.fragment.BaseFragment;
import com.weldenor.aladdinmobile.fragment.IconsFragment;
import com.weldenor.aladdinmobile.tile.BasicDeviceTile;
import com.weldenor.aladdinmobile.tile.BasicTile;
import com.weldenor.aladdinmobile.tile.CameraTile;
import com.weldenor.aladdinmobile.tile.SwitchTile;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.aladdinmobile.tile.TileType;
import com.weldenor.aladdinmobile.util.Broadcasts;
import com.weldenor.commoninterface.utils.BaseTextUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class TileSettingsActivity extends AladdinActivity implements IconSettingInterface {
    private static final String TAG = "TileSettingsActivity";

    /**
     * Working copy that the UI setters change; it is compared with savedModel to decide whether
     * there is anything to save.
     */
    private TileSettingsModel currentModel;
    /**
     * Baseline loaded in onCreate and replaced on save; onPause restores the tile from it.
     */
    private TileSettingsModel savedModel;
    private BasicTile tile;
    private TileHelper helper;
    private String tileId;
    private TileSettingsFragment fragment;
    /**
     * Set when no tile is selected, so that onResume closes the activity.
     */
    private boolean finish;
    /**
     * Guards registration so the receiver is never registered or unregistered twice.
     */
    private boolean registeredCameraStatusBroadcastReceiver = false;
    /**
     * Set only by getTileView for camera tiles and null otherwise, which is why the colour setters
     * check it before use.
     */
    private CameraTile tileCopy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tile = app.getSelectedTile();
        // Without a selected tile, no layout or fragment is set up and only the finish flag is
        // raised.
        if(tile != null) {
            setContentView(R.layout.tile_settings);
            setToolbarWithoutSettingsIcon(getString(R.string.TilePreferences));
            tileId = tile.getId();
            helper = new TileHelper(this);
            savedModel = new TileSettingsModel(helper.getTileTheme(tileId));
            // The name is loaded only for editable tile types; for the others it stays null, which
            // equals treats as blank, so it never counts as a change.
            if (canEditName()) {
                savedModel.setName(((BasicDeviceTile) tile).getDevice().getName());
            }

            if (isSwitchTile()) {
                savedModel.setIcon(((DeviceSwitch) ((BasicDeviceTile) tile).getDevice()).getIcon());
            }

            if(!isMainDashboardTile()){
                // A main dashboard index of -1 means the tile has no alias there.
                savedModel.setAliasOnDashboard(tile.getMainDashboardIndex() != -1);
            }

            // copy duplicates the theme, so colour edits on currentModel leave savedModel's theme
            // untouched.
            currentModel = savedModel.copy();
            fragment = new TileSettingsFragment();
            setFragment(fragment, fragment.getName());
        } else {
            finish = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!redirect){
            if(finish) {
                finish();
            } else {
                // onPause put the saved colours back on the tile, so the working colours are
                // applied again on each resume.
                setCurrentSettings();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The fragment is null when onCreate found no tile.
        if(fragment != null) {
            fragment.setPickersSize();
        }
    }

    private void setCurrentSettings(){
        tile.setBackgroundColor(getBackgroundColor());
        tile.setForegroundColor(getForegroundColor());
        if(tileCopy != null) {
            tileCopy.setBackgroundColor(getBackgroundColor());
            tileCopy.setForegroundColor(getForegroundColor());
        }
    }

    private void setFragment(Fragment fragment, String tag) {
        CrashlyticsLog.d(TAG, "setFragment");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        // Every fragment goes on the back stack, and onBackPressed relies on the count: a count of
        // one means only the settings fragment is showing.
        ft.addToBackStack(tag);
        ft.commit();
    }

    private boolean canEditName(){
        return isCameraTile() || isSwitchTile() || isHueBulbTile();
    }

    public boolean isCameraTile() {
        return TileType.CAMERA.equals(tile.getType());
    }

    public boolean isSwitchTile() {
        return TileType.SWITCH.equals(tile.getType());
    }

    public boolean isHueBulbTile() {
        return  TileType.HUEBULB.equals(tile.getType());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accept_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each setter calls invalidateOptionsMenu so that this check runs again after every edit.
        menu.findItem(R.id.item_accept).setVisible(isChanged());
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isChanged() {
        return !currentModel.equals(savedModel);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.item_accept:
                save();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void save(){
        // Each part is written only when it differs from the saved baseline.
        if(!currentModel.getTileTheme().equals(savedModel.getTileTheme())) {
            helper.saveTileTheme(tileId, currentModel.getTileTheme());
        }

        // A blank name or icon is never saved, which matches how equals ignores blank values.
        if(!BaseTextUtils.isBlank(currentModel.getName()) && !currentModel.getName().equals(savedModel.getName())){
            saveDeviceName();
        }

        if(!BaseTextUtils.isBlank(currentModel.getIcon()) && !currentModel.getIcon().equals(savedModel.getIcon())){
            saveSwitchIcon();
        }

        if(!isMainDashboardTile() && currentModel.isAliasOnDashboard() != savedModel.isAliasOnDashboard()){
            saveAliasOnDashboard();
        }
        // savedModel is updated before finish so that onPause restores the newly saved values to
        // the tile, not the old ones.
        savedModel = currentModel.copy();
        finish();
    }

    private void saveAliasOnDashboard() {
        JSONArray newTiles = helper.getMainDashboardData();
        // Adding appends the tile's JSON to the end of the stored main-dashboard array, creating
        // the array if nothing is stored.
        if(currentModel.isAliasOnDashboard()){
            if(newTiles == null){
                newTiles = new JSONArray();
            }
            newTiles.put(tile.toJSON());
        } else {
            // Removing rebuilds the array without the tile's own index: with index 2 in four
            // entries, entries 0, 1 and 3 are kept, and any entry that cannot be read is also
            // dropped.
            JSONArray savingTiles = new JSONArray();
            int selectedIndex = tile.getMainDashboardIndex();
            for (int i = 0; i < newTiles.length(); i++) {
                if(i != selectedIndex) {
                    try {
                        savingTiles.put(newTiles.get(i));
                    } catch (JSONException e) {
                        continue;
                    }
                }
            }
            newTiles = savingTiles;
        }
        helper.saveMainDashboardTilesToPrefs(newTiles);
    }

    private void saveSwitchIcon(){
        // Builds a script of the form SET/device:<id>:meta:icon/<icon>, with the icon inserted as
        // it is.
        String script = String.format("SET/device:%s:meta:icon/%s", ((BasicDeviceTile)tile).getDevice().getID(), currentModel.getIcon());
        app.redisExecuteScript(script);
    }

    private void saveDeviceName(){
        try {
            // The name is URL-encoded as UTF-8 so that characters such as spaces or slashes cannot
            // break the script path; for example, "Hall Lamp" becomes "Hall+Lamp".
            String script = String.format("SET/device:%s:meta:name/%s", ((BasicDeviceTile) tile).getDevice().getID(), URLEncoder.encode(currentModel.getName(), "UTF-8"));
            app.redisExecuteScript(script);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Unsaved edits were applied directly to the shared tile object, so pausing reverts the
        // tile's colours, theme, name and icon to savedModel.
        if(tile != null) {
            tile.setBackgroundColor(savedModel.getBackgroundColor());
            tile.setForegroundColor(savedModel.getForegroundColor());
            tile.setTheme(savedModel.getTileTheme());
            tile.updateStatus();
            if (canEditName()) {
                ((BasicDeviceTile) tile).getDevice().setName(savedModel.getName());
                tile.setLabel(savedModel.getName());
            }

            if (isSwitchTile()) {
                ((DeviceSwitch) ((SwitchTile) tile).getDevice()).setIcon(savedModel.getIcon());
                ((SwitchTile) tile).setIcon(savedModel.getIcon());
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(tile != null) {
            // Releases the view copy that getTileView created for the preview.
            tile.clearRootViewCopy();
        }
        super.onDestroy();
    }

    public View getTileView(RelativeLayout tileWrapper) {
        View rootViewCopy;
        // Camera tiles get a full CameraTile copy, kept so that the colour setters and the preview
        // methods can act on it; other tiles get only a copy of their root view.
        if(isCameraTile()){
            tileCopy = ((CameraTile)tile).getCameraTileCopy(tileWrapper);
            rootViewCopy = tileCopy.getRootView();
        } else {
            rootViewCopy = tile.getRootViewCopy(tileWrapper);
        }

        return rootViewCopy;
    }

    public String getName() {
        return currentModel.getName();
    }

    public void setName(String name) {
        currentModel.setName(name);
        // The label changes at once so the preview reflects the name being typed.
        tile.setLabel(name);
        invalidateOptionsMenu();
    }

    public String getIcon() {
        return currentModel.getIcon();
    }

    public int getBackgroundColor() {
        return currentModel.getBackgroundColor();
    }

    public void setBackgroundColor(int color) {
        currentModel.setBackgroundColor(color);
        // The colour is applied to both the tile and, when present, the camera copy, so the
        // preview updates live.
        tile.setBackgroundColor(color);
        if(tileCopy != null) {
            tileCopy.setBackgroundColor(color);
        }
        invalidateOptionsMenu();
    }

    public int getForegroundColor() {
        return currentModel.getForegroundColor();
    }

    public void setForegroundColor(int color) {
        currentModel.setForegroundColor(color);
        tile.setForegroundColor(color);
        if(tileCopy != null) {
            tileCopy.setForegroundColor(color);
        }
        invalidateOptionsMenu();
    }

    public boolean isAliasOnDashboard(){
        return currentModel.isAliasOnDashboard();
    }

    @Override
    public boolean isScenes(){
        return false;
    }

    public void onIconViewClick() {
        BaseFragment fragment = new IconsFragment();
        setFragment(fragment, fragment.getName());
    }

    @Override
    public void onIconSet(String iconId) {
        // Popping the back stack leaves the icons fragment and returns to the settings fragment.
        currentModel.setIcon(iconId);
        ((SwitchTile)tile).setIcon(iconId);
        getFragmentManager().popBackStack();
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // A count of one or less means the settings fragment is the only entry, so back closes the
        // activity instead of leaving an empty container.
        if(getFragmentManager().getBackStackEntryCount() <= 1){
            finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onBackIconPressed() {
        // This skips the call when the activity is already finishing, for example right after
        // save.
        if (!isFinishing()) {
            onBackPressed();
        }
    }

    public boolean isMainDashboardTile() {
        return tile.isMainDashboardLink();
    }

    public void setAliasOnDashboard(boolean aliasOnDashboard){
        currentModel.setAliasOnDashboard(aliasOnDashboard);
        invalidateOptionsMenu();
    }

    public void resumeCameraTilePreview() {
        // Steps run in this order: create the renderer on the camera copy, register for camera
        // broadcasts, then start streaming. Each step uses tileCopy, so getTileView must already
        // have run for a camera tile.
        createRenderer();
        registerCameraStatusBroadcastReceiver();
        startRenderer();
    }

    public void blockPirvateMode(boolean isBlock) {
        tileCopy.blockPrivateMode(isBlock);
    }

    public void hideCameraMenu(boolean cameraOff) {
        tileCopy.hideCameraMenu(cameraOff);
    }

    /**
     * Holds one snapshot of the editable settings; the theme is a shared object that the colour
     * setters mutate in place.
     */
    class TileSettingsModel{
        private TileTheme tileTheme;
        private String name;
        private String icon;
        private boolean aliasOnDashboard;

        public TileSettingsModel(){}

        public TileSettingsModel(TileTheme tileTheme) {
            this.tileTheme = tileTheme;
        }

        public int getForegroundColor() {
            return tileTheme.getForegroundColor();
        }

        public int getBackgroundColor() {
            return tileTheme.getBackgroundColor();
        }

        public TileSettingsModel copy(){
            TileSettingsModel tileSettings = new TileSettingsModel();
            // The theme is copied rather than shared, while the strings and the flag are plain
            // values.
            tileSettings.tileTheme = tileTheme.copy();
            tileSettings.name = name;
            tileSettings.icon = icon;
            tileSettings.aliasOnDashboard = aliasOnDashboard;
            return tileSettings;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof TileSettingsModel)) {
                return false;
            }

            TileSettingsModel tileEffectsSettings = (TileSettingsModel) o;
            // A blank name or icon on this side matches any value on the other side. Because
            // isChanged calls currentModel.equals(savedModel), a blank current name compared with
            // a saved "Lamp" counts as unchanged.
            return tileTheme.equals(tileEffectsSettings.tileTheme) &&
                    (BaseTextUtils.isBlank(name) || name.equals(tileEffectsSettings.name)) &&
                    (BaseTextUtils.isBlank(icon) || icon.equals(tileEffectsSettings.icon)) &&
                    aliasOnDashboard == tileEffectsSettings.aliasOnDashboard;
        }

        public void setForegroundColor(int foregroundColor) {
            tileTheme.setForegroundColor(foregroundColor);
        }

        public void setBackgroundColor(int backgroundColor) {
            tileTheme.setBackgroundColor(backgroundColor);
        }

        public TileTheme getTileTheme() {
            return tileTheme;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getIcon() {
            return icon;
        }

        public boolean isAliasOnDashboard() {
            return aliasOnDashboard;
        }

        public void setAliasOnDashboard(boolean aliasOnDashboard) {
            this.aliasOnDashboard = aliasOnDashboard;
        }
    }

    public void pauseCameraTilePreview() {
        // Tears down the preview and stops receiving camera broadcasts.
        destroyRenderer();
        unregisterCameraStatusBroadcastReceiver();
    }

    private void connectionStatusChange(int cameraId) {
        // Mutes all audio, then redraws the preview image for the camera that reported the change.
        app.changeMuteAll(true);
        updateImageView(cameraId);
    }

    private void updateImageView(int cameraId) {
        tileCopy.updateImageView(cameraId);
    }

    private void createRenderer() {
        tileCopy.createRenderer(this);
    }

    private void startRenderer() {
        tileCopy.startVideoStreaming();
    }

    private void destroyRenderer() {
        tileCopy.destroyPreview();
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.changeMuteAll(true);
    }

    private BroadcastReceiver cameraStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The camera id is -1 when the intent has no cameraId extra.
            int cameraId = intent.getIntExtra("cameraId", -1);
            if (action.equals("com.weldenor.aladdinmobile.cameraStatus")) {
                TileSettingsActivity.this.connectionStatusChange(cameraId);
            } else if (action.equals("com.weldenor.aladdinmobile.cameraPrivacy")) {
                updateImageView(cameraId);
                // A privacy change also refreshes the copy's status, not only its image.
                tileCopy.updateStatus();
            } else if (action.equals(Broadcasts.RECORDING_BROADCAST_ACTION)
                    || action.equals(Broadcasts.ILLUMINATION_BROADCAST_ACTION)) {
                // do nothing
            } else if (action.equals("com.weldenor.aladdinmobile.nextFrame")) {
                updateImageView(cameraId);
            }
        }
    };

    private void unregisterCameraStatusBroadcastReceiver() {
        if (registeredCameraStatusBroadcastReceiver) {
            registeredCameraStatusBroadcastReceiver = false;
            unregisterReceiver(cameraStatusBroadcastReceiver);
        }
    }

    private void registerCameraStatusBroadcastReceiver() {
        // The camera status check is started only together with the first registration.
        if (!registeredCameraStatusBroadcastReceiver) {
            registeredCameraStatusBroadcastReceiver = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Broadcasts.RECORDING_BROADCAST_ACTION);
            intentFilter.addAction(Broadcasts.ILLUMINATION_BROADCAST_ACTION);
            intentFilter.addAction("com.weldenor.aladdinmobile.nextFrame");
            intentFilter.addAction("com.weldenor.aladdinmobile.cameraStatus");
            intentFilter.addAction("com.weldenor.aladdinmobile.cameraPrivacy");
            registerReceiver(cameraStatusBroadcastReceiver, intentFilter);
            app.startCameraStatusCheck();
        }
    }
}

package com.weldenor.aladdinmobile.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.fragment.AddSceneFragment;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.Command;
import com.weldenor.aladdinmobile.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Creates a scene, or edits the one given by the extras name, icon, commands and id: its name,
 * icon and list of actions, written to the gateway on save.
 */
public class AddSceneActivity extends CommandSetupActivity implements IconSettingInterface {

    private static final String SCENE_FRAGMENT = "AddSceneFragment";

    private String name;
    private String icon;
    private String sceneId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the saved state wins over the extras, so name and icon changed since
        // launch are kept.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (state != null) {
            name = state.getString("name");
            icon = state.getString("icon");
            sceneId = state.getString("id");
        }
        // Commands and the first fragment are added only on a fresh start; after a recreation the
        // fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            String commands = getIntent().getStringExtra("commands");
            if (commands != null) {
                try {
                    JSONArray array = new JSONArray(commands);
                    for (int i = 0; i < array.length(); i++) {
                        addAction(new Command(array.getJSONObject(i), app));
                    }
                } catch (JSONException e) {
                    // A malformed commands extra shows an error but keeps the actions parsed
                    // before the bad entry.
                    DialogManager.showDialog(this, R.string.Error, R.string.ErrorOccurred);
                }
            }
            setFragment(new AddSceneFragment(), SCENE_FRAGMENT);
        }

        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment current = getCurrentFragment();
                if (current instanceof AddSceneFragment) {
                    // Back on the scene: an action edit left unsaved is over.
                    updateTitle(getTitleId());
                    setEditionMode(false);
                    setCommandId(-1);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", name);
        outState.putString("icon", icon);
        outState.putString("id", sceneId);
    }

    @Override
    protected int getTitleId() {
        return R.string.NewSceneTitle;
    }

    @Override
    protected String getSetupStepName() {
        return SCENE_FRAGMENT;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public void onIconSet(String iconName) {
        icon = iconName;
        // Popping leaves the icon picker and returns to the scene form.
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean isScenes() {
        return true;
    }

    public boolean isDataSet() {
        // True once anything was entered; a name of only spaces does not count.
        return (name != null && !name.trim().isEmpty()) || icon != null || !actionList.isEmpty();
    }

    /**
     * Writes name, icon and actions under the scene's id (a new id for a new scene) and closes.
     */
    public void saveScene() {
        // The name is checked before the actions, so an empty scene reports the missing name
        // first.
        if (name == null || name.trim().isEmpty()) {
            DialogManager.showDialog(this, R.string.EmptyName);
            return;
        }
        if (actionList.isEmpty()) {
            DialogManager.showDialog(this, R.string.NoActionsWarning);
            return;
        }
        JSONArray commands = new JSONArray();
        try {
            for (Command command : actionList) {
                commands.put(command.toJSONObject());
            }
        } catch (JSONException e) {
            DialogManager.showDialog(this, R.string.Error, R.string.ErrorOccurred);
            return;
        }
        // Existing scenes keep their id; a new one gets max + 1, e.g. known ids 3, 7 and "x" give
        // "8".
        String id = sceneId != null ? sceneId : newSceneId();
        // Values are URL-encoded: the gateway's HTTP front decodes each part of the command path.
        app.redisExecuteScript(String.format(Constants.REDIS_SET_SCENE_NAME, id, Uri.encode(name.trim())));
        // Without an icon no icon key is written, so whatever icon the gateway already holds
        // stays.
        if (icon != null) {
            app.redisExecuteScript(String.format(Constants.REDIS_SET_SCENE_ICON, id, Uri.encode(icon)));
        }
        app.redisExecuteScript(String.format(Constants.REDIS_SET_SCENE_COMMANDS, id, Uri.encode(commands.toString())));
        // The gateway's set notifications don't reach the app (it subscribes to device states
        // only), so the scene list is brought up to date here and the dashboards redraw on 50.
        Scene scene = app.findSceneByID(id);
        if (scene == null) {
            scene = new Scene(id);
            app.getScenes().add(scene);
        }
        // The local copy stores the trimmed name, matching what was sent.
        scene.setName(name.trim());
        scene.setIconName(icon);
        scene.setCommands(commands.toString());
        AladdinEventBus.send(EventConstants.SCENES_ADDED);
        finish();
    }

    /**
     * One more than the highest numeric id of the known scenes.
     */
    private String newSceneId() {
        // Non-numeric ids are skipped; with no scenes, or none numeric, the result is "1".
        long max = 0;
        if (app.getScenes() != null) {
            for (Scene scene : app.getScenes()) {
                try {
                    max = Math.max(max, Long.parseLong(scene.getID()));
                } catch (NumberFormatException e) {
                    // not a numeric id
                }
            }
        }
        return String.valueOf(max + 1);
    }
}

/*
 * Builds the tile settings screen and keeps it in step with the hosting TileSettingsActivity,
 * which holds the tile's name, colors, icon and dashboard-alias flag. onCreateView adds the
 * activity's tile preview. onViewCreated then looks up the color pickers and the alias switch
 * through the activity, binds every control to the activity's current values, and installs
 * listeners that write each change back. Which rows appear depends on the tile kind the activity
 * reports: camera, switch and Hue bulb tiles allow renaming, switch tiles show an icon row, camera
 * tiles hide the color pickers, and the main dashboard tile hides the alias row. Camera previews
 * are resumed and paused with the fragment's lifecycle.
 */
package com.weldenor.aladdinmobile.activity.tilesettings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.adapter.IconAdapter;
import com.weldenor.aladdinmobile.fragment.BaseFragment;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.model.Icon;
import com.weldenor.aladdinmobile.view.ColorPickerView;
import com.weldenor.commoninterface.utils.BaseMobileUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

public class TileSettingsFragment extends BaseFragment {

    private static final String TAG = "TileSettingsFragment";

    private ColorPickerView backgroundColorPicker;
    private ColorPickerView foregroundColorPicker;
    private TextView iconTextView;
    /**
     * Assigned only in bindValues when the tile kind allows renaming, so it stays null for other
     * tiles.
     */
    private EditText nameEditText;
    /**
     * Non-null only while the name-length warning is showing; the dialog's button sets it back to
     * null.
     */
    private Dialog validationPopup;
    private SwitchCompat dashboardAliasSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tile_settings_fragment, container, false);

        RelativeLayout tileWrapper = (RelativeLayout) view.findViewById(R.id.tile_wrapper);
        // The host must be a TileSettingsActivity, or this cast throws, as do the same casts
        // throughout this class; the activity builds the preview with the wrapper passed as its
        // parent.
        tileWrapper.addView(((TileSettingsActivity) getActivity()).getTileView(tileWrapper));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The pickers must be assigned before bindValues and setPickersSize run, since both
        // dereference them.
        backgroundColorPicker = (ColorPickerView) getActivity().findViewById(R.id.background_color);
        foregroundColorPicker = (ColorPickerView) getActivity().findViewById(R.id.foreground_color);
        dashboardAliasSwitch = (SwitchCompat) getActivity().findViewById(R.id.dashboard_alias_switch);

        bindValues();

        setPickersSize();
    }

    /**
     * Each listener keeps its own initColor flag and calls changePickerSize on every layout pass
     * until that call returns true; after that the listener stays registered but does nothing. The
     * size passed is the icon row's layout height and twice its layout width, e.g. a row 48 high
     * and 100 wide gives 48 and 200.
     */
    public void setPickersSize() {
        backgroundColorPicker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            boolean initColor = true;

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                if (initColor) {
                    RelativeLayout iconView = (RelativeLayout) getActivity().findViewById(R.id.icon_setting);
                    // initColor is true whenever this line runs, so the third argument is true on
                    // every call made.
                    initColor = !backgroundColorPicker.changePickerSize(iconView.getLayoutParams().height, iconView.getLayoutParams().width * 2, initColor);
                }
            }
        });
        foregroundColorPicker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            boolean initColor = true;

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                if (initColor) {
                    RelativeLayout iconView = (RelativeLayout) getActivity().findViewById(R.id.icon_setting);
                    initColor = !foregroundColorPicker.changePickerSize(iconView.getLayoutParams().height, iconView.getLayoutParams().width * 2, initColor);
                }
            }
        });
    }

    /**
     * Renaming is allowed for camera, switch and Hue bulb tiles; the same test decides whether the
     * global preferences description is shown.
     */
    private boolean canEditName() {
        return isCameraTile() || isSwitchTile() || isHueBulbTile();
    }

    private void bindValues() {
        if (canEditName()) {
            nameEditText = (EditText) getActivity().findViewById(R.id.tile_name);
            nameEditText.setVisibility(View.VISIBLE);
            nameEditText.setText(((TileSettingsActivity) getActivity()).getName());
            nameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String name = nameEditText.getText().toString();

                    CrashlyticsLog.d(TAG, "name.length(): " + name.length());
                    // Names of up to 15 characters go straight to the activity; longer text is
                    // never passed to setName, and it stays in the field while the warning is up.
                    if (name.length() > 15) {
                        CrashlyticsLog.d(TAG, "name.length() > 15");
                        // Only one warning at a time: while validationPopup is set, further
                        // over-long edits do nothing until the dialog's button clears it.
                        if (validationPopup == null) {
                            CrashlyticsLog.d(TAG, "show popup");
                            BaseMobileUtils.setKeyboardVisible(false, getActivity());
                            validationPopup = DialogManager.createAlertDialog(getActivity(),
                                    getString(R.string.NameLengthWarning),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The cursor is read before setText replaces the text
                                            // and its selection. Truncating with setText fires
                                            // afterTextChanged again with 15 characters, so that
                                            // pass calls setName with the shortened name. Example:
                                            // a cursor at 18 in an 18-character name is clamped to
                                            // 15, while a cursor at 4 stays at 4.
                                            int selection = nameEditText.getSelectionStart();
                                            String newName = nameEditText.getText().toString().substring(0, 15);
                                            nameEditText.setText(newName);
                                            if (selection >= newName.length()) {
                                                selection = newName.length();
                                            }
                                            nameEditText.setSelection(selection);
                                            // Clearing the reference lets the next over-long edit
                                            // open a new warning.
                                            validationPopup = null;
                                        }
                                    });
                            validationPopup.setCancelable(false);
                            validationPopup.show();
                        }
                    } else {
                        ((TileSettingsActivity) getActivity()).setName(name);
                    }
                }
            });
            getActivity().findViewById(R.id.name_separator).setVisibility(View.VISIBLE);
        }

        if (isSwitchTile()) {
            RelativeLayout iconView = (RelativeLayout) getActivity().findViewById(R.id.icon_setting);
            iconView.setVisibility(View.VISIBLE);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TileSettingsActivity) getActivity()).onIconViewClick();
                }
            });
            getActivity().findViewById(R.id.icon_separator).setVisibility(View.VISIBLE);
        }

        // Visible exactly when renaming is allowed; otherwise GONE, so it takes no space.
        getActivity().findViewById(R.id.global_preferences_description).setVisibility(canEditName() ? View.VISIBLE : View.GONE);

        // Camera tiles have no color settings, so both pickers and their separators are removed
        // from the layout.
        if (isCameraTile()) {
            backgroundColorPicker.setVisibility(View.GONE);
            getActivity().findViewById(R.id.background_color_separator).setVisibility(View.GONE);
            foregroundColorPicker.setVisibility(View.GONE);
            getActivity().findViewById(R.id.foreground_color_separator).setVisibility(View.GONE);
        } else {
            // Each picker starts from the activity's stored color and writes every change back.
            // Opening one picker hides the other, so at most one is expanded at a time.
            backgroundColorPicker.setTitle(getString(R.string.TileColor));
            backgroundColorPicker.setColor(((TileSettingsActivity) getActivity()).getBackgroundColor());
            backgroundColorPicker.setOnColorChangedListener(new ColorPickerView.ColorPickerListener() {
                @Override
                public void onColorChanged(int color) {
                    ((TileSettingsActivity) getActivity()).setBackgroundColor(color);
                }

                @Override
                public void onPickerToggledOn() {
                    foregroundColorPicker.hidePicker();
                }

                @Override
                public void onActionUp() {
                }

                @Override
                public void onActionDown() {
                }
            });

            foregroundColorPicker.setTitle(getString(R.string.IconTextColor));
            foregroundColorPicker.setColor(((TileSettingsActivity) getActivity()).getForegroundColor());
            foregroundColorPicker.setOnColorChangedListener(new ColorPickerView.ColorPickerListener() {
                @Override
                public void onColorChanged(int color) {
                    ((TileSettingsActivity) getActivity()).setForegroundColor(color);
                }

                @Override
                public void onPickerToggledOn() {
                    backgroundColorPicker.hidePicker();
                }

                @Override
                public void onActionUp() {
                }

                @Override
                public void onActionDown() {
                }
            });
        }

        if (isMainDashboardTile()) {
            getActivity().findViewById(R.id.dashboard_alias).setVisibility(View.GONE);
            getActivity().findViewById(R.id.dashboard_alias_separator).setVisibility(View.GONE);
        } else {
            // setChecked runs before the listener is attached, so loading the stored value does
            // not call setAliasOnDashboard.
            dashboardAliasSwitch.setChecked(((TileSettingsActivity) getActivity()).isAliasOnDashboard());
            dashboardAliasSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((TileSettingsActivity) getActivity()).setAliasOnDashboard(isChecked);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon label is re-read on every resume rather than once in bindValues, so a change to
        // the activity's icon made while this fragment was paused shows up.
        if (isSwitchTile()) {
            bindIcon();
        }

        // For camera tiles, each resume restarts the preview and calls blockPirvateMode and
        // hideCameraMenu with true; onPause pauses the preview again.
        if (isCameraTile()) {
            ((TileSettingsActivity) getActivity()).resumeCameraTilePreview();
            ((TileSettingsActivity) getActivity()).blockPirvateMode(true);
            ((TileSettingsActivity) getActivity()).hideCameraMenu(true);
        }
    }

    @Override
    public void onPause() {
        // The preview is paused before super.onPause, the reverse of onResume, which calls super
        // first.
        if (isCameraTile()) {
            ((TileSettingsActivity) getActivity()).pauseCameraTilePreview();
        }
        super.onPause();
    }

    private void bindIcon() {
        iconTextView = (TextView) getActivity().findViewById(R.id.icon_value);

        // getIcon is used as a key into SWITCH_ICONS; a key with no entry falls back to the
        // SwitchUS label.
        Icon icon = IconAdapter.SWITCH_ICONS.get(((TileSettingsActivity) getActivity()).getIcon());
        if (icon != null) {
            iconTextView.setText(icon.getNameResId());
        } else {
            iconTextView.setText(R.string.SwitchUS);
        }
    }

    /**
     * Returns the log tag constant as this fragment's name for BaseFragment.
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * These helpers ask the hosting activity on every call, so they need the fragment to be
     * attached; getActivity() returns null otherwise.
     */
    private boolean isCameraTile() {
        return ((TileSettingsActivity) getActivity()).isCameraTile();
    }

    private boolean isSwitchTile() {
        return ((TileSettingsActivity) getActivity()).isSwitchTile();
    }

    private boolean isHueBulbTile() {
        return ((TileSettingsActivity) getActivity()).isHueBulbTile();
    }

    private boolean isMainDashboardTile() {
        return ((TileSettingsActivity) getActivity()).isMainDashboardTile();
    }
}

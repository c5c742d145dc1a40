/*
 * Edits the app's look and feel with a live preview. Three color pickers change the tile color,
 * the icon and text color and the background color of an in-memory ApplicationTheme. Each change
 * repaints the preview tile, icon, label or background at once. Only the accept menu item writes
 * the theme through TileHelper and opens the home activity. The reset button clears the stored
 * look and feel and camera tile size, then reloads and redraws. Opening one picker hides the other
 * two, and touching a picker stops the enclosing ScrollView from intercepting the gesture until
 * release.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldenor.aladdincore.model.TileTheme;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.model.ApplicationTheme;
import com.weldenor.aladdinmobile.tile.TileHelper;
import com.weldenor.aladdinmobile.view.ColorPickerView;
import com.weldenor.commoninterface.utils.BaseNavigationUtils;
import com.weldenor.commoninterface.utils.BaseTextUtils;

public class DashboardSettings extends AladdinActivity {

    private ColorPickerView tileColorPicker;
    private ColorPickerView iconAndTextColorPicker;
    private ColorPickerView backgroundColorPicker;
    private RelativeLayout tile;
    private RelativeLayout background;
    private TextView text;
    private ImageView icon;
    private ScrollView scrollView;

    /**
     * Working copy of the colors; nothing is stored until save() runs.
     */
    private ApplicationTheme theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_settings);

        setToolbarWithoutSettingsIcon(getString(R.string.LookAndFeel));

        // The theme must exist before setThemeColors, which writes into it.
        theme = new ApplicationTheme(this);
        setThemeColors();

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        background = (RelativeLayout) findViewById(R.id.background);
        tile = (RelativeLayout) findViewById(R.id.tile);
        icon = (ImageView) findViewById(R.id.icon);
        text = (TextView) findViewById(R.id.label);
        Button reset_btn = (Button) findViewById(R.id.reset_btn);
        reset_btn.setOnClickListener(new ResetThemeOnClickListener());


        tileColorPicker = (ColorPickerView) findViewById(R.id.tile_color);
        tileColorPicker.setTitleColor(Color.WHITE);

        // Picker size comes from the preview tile's layout params: its height and twice its width.
        // For example, a tile 100 high and 120 wide gives 100 and 240.
        tileColorPicker.changePickerSize( tile.getLayoutParams().height, tile.getLayoutParams().width*2, true);

        iconAndTextColorPicker = (ColorPickerView) findViewById(R.id.icon_text_color);
        iconAndTextColorPicker.changePickerSize( tile.getLayoutParams().height, tile.getLayoutParams().width*2, true);

        backgroundColorPicker = (ColorPickerView) findViewById(R.id.background_color);

        backgroundColorPicker.changePickerSize( tile.getLayoutParams().height, tile.getLayoutParams().width*2, true);
        backgroundColorPicker.setTitleColor(Color.WHITE);

        iconAndTextColorPicker.setTitle(getString(R.string.IconTextColor));
        iconAndTextColorPicker.setTitleColor(Color.WHITE);
        iconAndTextColorPicker.setOnColorChangedListener(new ColorPickerView.ColorPickerListener() {
            @Override
            public void onColorChanged(int color) {
                // The foreground color drives both the icon tint and the label text.
                theme.getTileTheme().setForegroundColor(color);

                icon.setColorFilter(color);
                BaseTextUtils.overrideTextColor(DashboardSettings.this, text, color);
            }

            @Override
            public void onPickerToggledOn() {
                // Opening this picker closes the other two, so at most one is open at a time.
                tileColorPicker.hidePicker();
                backgroundColorPicker.hidePicker();
            }

            @Override
            public void onActionUp() {
                startScrolling();
            }

            // On touch down the ScrollView stops intercepting, so a drag moves the picker's
            // selection rather than scrolling the page; onActionUp above restores scrolling.
            @Override
            public void onActionDown() {
                stopScrolling();
            }
        });

        tileColorPicker.setTitle(getString(R.string.ColorOfTile));
        tileColorPicker.setOnColorChangedListener(new ColorPickerView.ColorPickerListener() {
            @Override
            public void onColorChanged(int color) {
                theme.getTileTheme().setBackgroundColor(color);
                tile.setBackgroundColor(color);
            }

            @Override
            public void onPickerToggledOn() {
                iconAndTextColorPicker.hidePicker();
                backgroundColorPicker.hidePicker();
            }

            @Override
            public void onActionUp() {
                startScrolling();
            }

            @Override
            public void onActionDown() {
                stopScrolling();
            }
        });

        backgroundColorPicker.setTitle(getString(R.string.ColorOfBackground));
        backgroundColorPicker.setOnColorChangedListener(new ColorPickerView.ColorPickerListener() {
            @Override
            public void onColorChanged(int color) {
                theme.setBackgroundColor(color);
                background.setBackgroundColor(color);
            }

            @Override
            public void onPickerToggledOn() {
                iconAndTextColorPicker.hidePicker();
                tileColorPicker.hidePicker();
            }

            @Override
            public void onActionUp() {
                startScrolling();
            }

            @Override
            public void onActionDown() {
                stopScrolling();
            }
        });

        setThemeColors();

        // Pushes the theme's three colors into the pickers and the preview views.
        updateUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The theme is rebuilt from the stored values, so picker changes not yet accepted are
        // replaced by the stored colors.
        theme = new ApplicationTheme(this);
        setThemeColors();
        updateUI();

        // Sizes are recomputed because the preview tile's layout params can differ after the
        // configuration change.
        tileColorPicker.changePickerSize( tile.getLayoutParams().height, tile.getLayoutParams().width*2, false);
        iconAndTextColorPicker.changePickerSize( tile.getLayoutParams().height, tile.getLayoutParams().width*2, false);
        backgroundColorPicker.changePickerSize( tile.getLayoutParams().height, tile.getLayoutParams().width*2, false);

        // Only a picker that is currently shown has its indicator repositioned.
        if ( tileColorPicker.isShown()){
            tileColorPicker.updateIndicatorPosition();
        }
        if ( iconAndTextColorPicker.isShown()){
            iconAndTextColorPicker.updateIndicatorPosition();
        }
        if ( backgroundColorPicker.isShown()){
            backgroundColorPicker.updateIndicatorPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accept_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.item_accept).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * React to menu item clicks. On accept clicks save the theme.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for accept marks the click as handled; other items go to the superclass.
        boolean activate = false;
        if (item.getItemId() == R.id.item_accept) {
            save();
            activate = true;

        }  else {
            activate = super.onOptionsItemSelected(item);
        }
        return activate;
    }

    /**
     * Persists the tile theme and background color, then opens the home activity.
     */
    private void save() {
        TileHelper tileHelper = new TileHelper(this);

        tileHelper.saveAppTileTheme(theme.getTileTheme());
        tileHelper.saveAppBackground(theme.getBackgroundColor());

        BaseNavigationUtils.startHomeActivity(app);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void stopScrolling() {
        if ( scrollView != null) {
            // true asks the ScrollView and its ancestors not to intercept touches until false is
            // passed again.
            scrollView.requestDisallowInterceptTouchEvent(true);
        }
    }

    public void startScrolling() {
        if ( scrollView != null) {
            scrollView.requestDisallowInterceptTouchEvent(false);
        }
    }

    private void setThemeColors() {
        TileHelper tileHelper = new TileHelper(this);

        // The stored background is a decimal string of an int color; Integer.parseInt throws
        // NumberFormatException if it is not one.
        String backgroundColorString = tileHelper.getBackgroundThemeColor();
        TileTheme tileTheme = tileHelper.getAppTileTheme();
        int backgroundColor;
        if ( backgroundColorString != null) {
            backgroundColor = Integer.parseInt(backgroundColorString);
        } else {
            // With no stored background, the preview background takes the tile theme's foreground
            // color.
            backgroundColor = tileTheme.getForegroundColor();
        }

        theme.setBackgroundColor(backgroundColor);
        theme.setTileTheme(tileTheme);
    }

    private void updateUI() {
        int foregroundColor = theme.getTileTheme().getForegroundColor();
        int tileColor = theme.getTileTheme().getBackgroundColor();
        int backgroundColor = theme.getBackgroundColor();

        iconAndTextColorPicker.setColor( foregroundColor);
        tileColorPicker.setColor( tileColor);
        backgroundColorPicker.setColor( backgroundColor);
        tile.setBackgroundColor( tileColor);
        icon.setColorFilter(foregroundColor);
        text.setTextColor( foregroundColor);
        background.setBackgroundColor( backgroundColor);
    }

    /**
     * Order matters: the stored look and feel is reset first, so setThemeColors then reads the
     * reset values into the new theme before updateUI redraws.
     */
    public class ResetThemeOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            theme = new ApplicationTheme(DashboardSettings.this);

            TileHelper tileHelper = new TileHelper(DashboardSettings.this);
            tileHelper.resetLookAndFeel();

            app.resetCameraTilesSize();

            setThemeColors();
            updateUI();

            // Like save(), reset ends by opening the home activity.
            BaseNavigationUtils.startHomeActivity(app);
        }
    }

}

/*
 * Setup screen for a newly found device, received as the serializable "Device" extra. It previews
 * the device: a camera gets an MJPEG stream read on a background thread, while a light or switch
 * gets a mock tile sized from the intent's width and height. Names longer than 15 characters
 * trigger a modal popup that truncates them. While the screen is visible, a test start command is
 * sent on resume and a stop command on pause. Adding sends a JSON add request and closes the
 * screen. The second button cancels or discards depending on whether the device was discarded
 * before.
 */
package com.weldenor.aladdinmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.NewDevice;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.aladdinmobile.view.MJPEGInputStream;
import com.weldenor.aladdinmobile.view.MJPEGSurfaceView;
import com.weldenor.aladdinmobile.view.TileBackground;
import com.weldenor.commoninterface.models.Session;
import com.weldenor.commoninterface.utils.BaseMobileUtils;
import com.weldenor.commoninterface.utils.CrashlyticsLog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceForm extends AladdinActivity {

    /**
     * Upper bound for the random request id built in activate().
     */
    private int MAX_INT = Integer.MAX_VALUE;
    public static final int NAME_LENGTH = 15;
    private NewDevice device;
    private String TAG = "NewDeviceForm";
    private EditText name_et;
    private TextView  switch_info_tv, camera_info_tv;
    private String current;
    public static final String TILE_WIDTH = "tile_width";
    public static final String TILE_HEIGHT = "tile_height";
    private Dialog validationPopup;
    private Button discard_btn;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        device = (NewDevice) intent.getSerializableExtra("Device");
        // Both sizes default to 0 when the caller does not pass them, and they are applied
        // directly to the preview tile's layout.
        int width = intent.getIntExtra(TILE_WIDTH,0);
        int height = intent.getIntExtra(TILE_HEIGHT,0);

        setContentView(R.layout.new_device_form);
        name_et = (EditText) findViewById(R.id.edit_name);

        name_et.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void afterTextChanged(Editable s) {
                String name = name_et.getText().toString();
                CrashlyticsLog.d(TAG, "name.length(): " + name.length());
                // Runs after every edit. Only a name longer than 15 characters, for example 16,
                // opens the warning.
                if(name.length() > NAME_LENGTH) {
                    CrashlyticsLog.d(TAG, "name.length() > 15");
                    // The null check stops a new popup opening on each extra keystroke. It is
                    // reset to null only in the OK handler.
                    if (validationPopup == null) {
                        CrashlyticsLog.d(TAG, "show popup");
                        BaseMobileUtils.setKeyboardVisible(false, getActivity());
                        validationPopup = DialogManager.createAlertDialog(getActivity(), getString(R.string.NameLengthWarning), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cursor position is captured before setText moves it, then
                                // clamped to the new length. With 18 characters and the cursor at
                                // 18, the name becomes 15 characters and the cursor 15. A cursor
                                // at 4 stays at 4.
                                int selection = name_et.getSelectionStart();
                                String newName = name_et.getText().toString().substring(0, NAME_LENGTH);
                                // setText fires afterTextChanged again, but at exactly 15
                                // characters the check does not trigger, so there is no loop.
                                name_et.setText(newName);
                                if (selection >= newName.length()) {
                                    selection = newName.length();
                                }
                                name_et.setSelection(selection);
                                validationPopup = null;

                            }
                        });
                        // With cancel disabled, the only way out is OK, which always truncates the
                        // name.
                        validationPopup.setCancelable(false);
                        validationPopup.show();

                    }

                }

            }
        });

        String URL = device.getPreviewurl();
        final Button add_btn = (Button) findViewById(R.id.add_btn);
        discard_btn = (Button) findViewById(R.id.discard_btn);
        Map<String, String> discardedDevices = app.getDiscardedDevices();
        switch_info_tv = (TextView) findViewById(R.id.switch_label);
        camera_info_tv = (TextView) findViewById(R.id.camera_label);
        // A device already in the discarded map gets a plain Cancel that just closes. Any other
        // device gets Discard, which asks for confirmation first.
        boolean isDiscarded = discardedDevices != null && app.getDiscardedDevices().containsKey(device.getID());
        if (isDiscarded) {
            setCancelButton();
        } else {
            setDiscardButton();
        }
        View switchView = findViewById(R.id.switch_view);
        ImageView icon = (ImageView) switchView.findViewById(R.id.icon);
        TextView name = (TextView) switchView.findViewById(R.id.state);
        // The label is fixed at two lines so the state and the device type each get their own
        // line.
        name.setSingleLine(false);
        name.setLines(2);
        name.setMaxLines(2);
        name.setMinLines(2);
        ((RelativeLayout.LayoutParams)name.getLayoutParams()).bottomMargin = 5;
        ((RelativeLayout.LayoutParams)name.getLayoutParams()).topMargin = 0;


        TileBackground tileBackground = new TileBackground(this);
        switchView.setBackground(tileBackground);
        switchView.getLayoutParams().width = width;
        switchView.getLayoutParams().height = height;
        int titleResId = R.string.NewDevice;
        // Only "camera", "light" and "switch" are handled. Any other class keeps the generic title
        // and an unfilled mock tile.
        if(device.getClassName().equals("camera")) {
            switchView.setVisibility(View.GONE);
            mv = new MJPEGSurfaceView(this);
            LinearLayout ll = ((LinearLayout) findViewById(R.id.preview));
            ll.addView(mv);
            ll.setVisibility(View.GONE);
            // Reading the stream source and setting up the view happen on this thread rather than
            // on the UI thread.
            thread = new Thread() {
                @Override
                public void run() {
                    mv.setSource(MJPEGInputStream.read(URL));
                    mv.setDisplayMode(4);
                    mv.showFps(false);
                }
            };
            thread.start();
            ll.setVisibility(View.VISIBLE);
            switch_info_tv.setVisibility(View.GONE);
            camera_info_tv.setVisibility(View.VISIBLE);
            titleResId = R.string.SetupNewCamera;
        } else if (device.getClassName().equals("light")) {
            icon.setImageResource(R.drawable.ticon_lamps);
            switch_info_tv.setVisibility(View.VISIBLE);
            camera_info_tv.setVisibility(View.GONE);
            name.setText(getString(R.string.OffCap) + "\n" + getString(R.string.HueBulb));
            titleResId = R.string.SetupNewHueBulb;
        } else if (device.getClassName().equals("switch")) {
            icon.setImageResource(R.drawable.ticon_switch);
            switch_info_tv.setVisibility(View.VISIBLE);
            camera_info_tv.setVisibility(View.GONE);
            name.setText(getString(R.string.OffCap) + "\n" + getString(R.string.Switch));
            titleResId = R.string.SetupNewSwitch;
        }

        setToolbarWithoutSettingsIcon(getString(titleResId));
        add_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validate()) {
                    activate();
                } else {
                    DialogManager.showDialog(NewDeviceForm.this, R.string.DeviceNameEmpty, R.string.DeviceNameEmptyMessage);
                }
            }
        });

    }

    private void setCancelButton() {
        discard_btn.setText(R.string.Cancel);
        discard_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NewDeviceForm.this.finish();
            }
        });
    }

    private void setDiscardButton() {
        discard_btn.setText(R.string.Discard);
        discard_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAlertBuilder();
            }
        });
    }

    private MJPEGSurfaceView mv;
    private Thread thread ;

    @Override
    protected void onResume() {
        CrashlyticsLog.d(className, "onResume");
        super.onResume();
        setDeviceTest(true);
        // The preview that onPause stopped is opened again by the same thread body.
        if (mv != null && !thread.isAlive()) {
            // A finished Thread cannot be started again. Wrapping the old thread as a Runnable
            // makes the new thread run the old thread's overridden run() body.
            thread = new Thread(thread);
            thread.start();
        }
    }

    private void setDeviceTest(boolean isStart) {
        // Sends {"address": device id, "command": "start" or "stop"} through the app. onResume
        // sends start and onPause sends stop, so the test runs only while the screen is visible.
        String mac = device.getID();
        JSONObject json = new JSONObject();
        try {
            json.put("address", mac);
            json.put("command", isStart ? "start" : "stop");
        } catch (JSONException e) {
        }
        String command = json.toString();
        app.redisTestDevice(device, command);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mv != null) {
            // Playback stops on pause, and onResume starts a fresh reader thread once the previous
            // one has ended.
            mv.stopPlayback();
        }
        setDeviceTest(false);
    }

    /**
     * A name of only spaces trims to empty and fails, which shows the empty-name dialog instead of
     * adding.
     */
    public boolean validate() {
        boolean valid = true;
        String name = name_et.getText().toString().trim();
        if(name.isEmpty()) {
            valid = false;
        }
        return valid;
    }

    public void activate() {
        JSONObject json = new JSONObject();
        try {
            // Math.random() is below 1, so the id falls in 0 to Integer.MAX_VALUE - 1. For
            // example, 0.5 gives 1073741823.
            int randInt = (int) (Math.random() * MAX_INT);
            // The name is sent as typed, without the trim that validate() applied.
            json.put("name", name_et.getText().toString());
            json.put("requestid", String.valueOf(randInt));
            json.put("class", device.getClassName());
            json.put("domain", device.getDomain());
            json.put("address", device.getAddress());
            json.put("sessionid", app.getSessionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        app.redisAddDevice(device, json.toString());
        finish();
    }

    /**
     * Builds an ordered username, password and rememberMe map from the authorized session. It
     * returns an empty map when there is no session.
     */
    public Map<String, String> createMapForJSON()
    {
        Session session = app.getAuthorizedSession();
        Map<String, String> map = new LinkedHashMap<>();
        if (session != null) {
            map.put("username", session.getUsername());
            map.put("password", session.getPassword());
            map.put("rememberMe", Boolean.toString(session.getRememberMe()));
        }
        return map;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (thread != null) {
            // Interrupting the preview thread ties its lifetime to the activity.
            thread.interrupt();
        }
    }

    public void showAlertBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.DiscardDevice);
        builder.setMessage(R.string.DiscardDeviceMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.DiscardAndHideTile,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Discarding records the id in the app's in-memory discarded map
                                // and persists it through the data manager before closing. The
                                // negative button does nothing extra beyond the dialog's own
                                // dismissal.
                                app.addDiscardDevice(device.getID());
                                app.getAppDataManager().setDiscardDevices(app, device.getID());
                                finish();
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


}

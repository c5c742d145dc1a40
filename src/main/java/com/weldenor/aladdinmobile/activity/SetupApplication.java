/*
 * Screen for editing one device application's rules. onCreate reads the device id, application id
 * and attributes from the launching intent and asks the app to fetch the current values. The reply
 * arrives later as an APPLICATION_VALUES event on AladdinEventBus, and only while the activity is
 * registered between onResume and onPause. The event builds an ApplicationForm inside a scroll
 * view. The Save menu item forwards to that form. The save callback writes the resulting JSON back
 * through the app and closes the screen.
 */
package com.weldenor.aladdinmobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.weldenor.aladdincore.event.AladdinEventBus;
import com.weldenor.aladdincore.event.EventConstants;
import com.weldenor.aladdincore.event.EventListener;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.form.ApplicationForm;
import com.weldenor.commoninterface.utils.BaseUtils;

public class SetupApplication extends AladdinActivity implements EventListener, SetupFormInterface {
    private String deviceId, applicationId, attributes;
    private ApplicationForm dynamicForm;
    private FrameLayout ll;
    private int registerID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure_application);

        setToolbarWithoutSettingsIcon(getString(R.string.ModifyAppRules));

        ll = (FrameLayout) findViewById(R.id.addApp_container);
        Intent intent = getIntent();
        attributes = intent.getStringExtra("attributes");
        deviceId = intent.getStringExtra("deviceId");
        applicationId = intent.getStringExtra("applicationId");
        // The fetch only starts the request; the values come back asynchronously through onEvent,
        // after onResume has registered this listener.
        app.redisGetDeviceApplicationsEvents(deviceId, applicationId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        Resources res = getResources();
        BaseUtils.prepareMenu(inflater, res, menu, R.menu.add_scene_menu);

        MenuItem miSave = menu.findItem(R.id.item_save);
        // The shared add_scene_menu resource is reused and only its save item is made visible.
        miSave.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onEvent(int eventId, Bundle data, boolean isBroadcasted) {
        switch (eventId) {
            // device application values received
            case EventConstants.APPLICATION_VALUES:
                String message = data.getString("EXTRA_BUNDLED_MESSAGE");
                // The form is built from the attributes passed in the intent plus the values
                // message from the event. This activity is also passed in as the
                // SetupFormInterface that receives save.
                dynamicForm = new ApplicationForm(this, this, attributes, message, deviceId, applicationId);

                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The scroll view is inflated with no parent and then looked up by id, so it can
                // be added to the container below.
                ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.scrollview, null)
                        .findViewById(R.id.scrollview);

                scrollView.addView(dynamicForm);
                ll.addView(scrollView);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.item_save:
                // Before the values event arrives there is no form, so Save does nothing, but the
                // item is still reported as consumed.
                if (dynamicForm != null) {
                    dynamicForm.onSaveBtnClick();
                }
                consumed = true;
                break;
        }
        return consumed;
    }

    @Override
    public void save(String sDeviceId, String sApplicationId, String json) {
        // Completes the round trip started in onCreate by storing the edited JSON for the device
        // and application, then finishes so the user returns to the previous screen.
        app.redisSetAppValues(sDeviceId, sApplicationId, json);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The registration id is kept so onPause can unregister exactly this listener; events sent
        // while paused are not delivered here.
        registerID = AladdinEventBus.register(SetupApplication.this);
    }

    @Override
    public void onPause() {
        AladdinEventBus.unregister(registerID);
        super.onPause();
    }
}

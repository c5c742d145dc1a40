/*
 * Shows a device's applications as rows with a description, label, active indicator and modify
 * button. setList replaces the rows with the values of a map and records the device id. A button
 * click starts SetupApplication with that device id and the row's application id and attributes.
 * setList or setApplicationList must be called before the list is shown, since the list starts out
 * null and getCount reads it.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.DeviceApplicationsActivity;
import com.weldenor.aladdinmobile.activity.SetupApplication;
import com.weldenor.aladdinmobile.model.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApplicationAdapter extends BaseAdapter {

    private List<Application> applicationList;
    private DeviceApplicationsActivity activity;
    private String deviceId;
    private int selectedPosition;


    public List<Application> getApplicationList() {
        return applicationList;
    }

    /**
     * Replaces the rows without touching deviceId, which keeps the value from the last setList
     * call.
     */
    public void setApplicationList(List<Application> applicationList) {
        this.applicationList = applicationList;
    }

    public ApplicationAdapter(DeviceApplicationsActivity activity) {
        this.activity = activity;

    }

    public void setList(Map<String, Application> applicationMap, String deviceId) {
        applicationList = new ArrayList<>();
        // Row order follows the map's iteration order, since the values are copied as they come.
        applicationList.addAll(new ArrayList<Application>(applicationMap.values()));
        this.deviceId = deviceId;
    }

    @Override
    public int getCount() {
        return applicationList.size();
    }

    @Override
    public com.weldenor.aladdinmobile.model.Application getItem(int position) {
        return applicationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused and rebound to the new position.
        View rowView = convertView;
        Application application = applicationList.get(position);
        // A null entry returns convertView unchanged, which can be null.
        if (application != null) {

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.application_item, parent, false);
            }

            TextView desc = (TextView) rowView.findViewById(R.id.desc);
            desc.setText(application.getDesc());

            ImageView im = (ImageView) rowView.findViewById(R.id.active);
            im.setVisibility(View.VISIBLE);

            LinearLayout modify_ll = (LinearLayout) rowView.findViewById(R.id.modify_option);

            // Active applications show the indicator, and show the modify option only when their
            // id is not empty; inactive ones hide both.
            if (application.isActive()) {
                im.setVisibility(View.VISIBLE);
                modify_ll.setVisibility(application.getId().equals("") ? View.GONE : View.VISIBLE);
            } else {
                im.setVisibility(View.GONE);
                modify_ll.setVisibility(View.GONE);
            }

            TextView label = (TextView) rowView.findViewById(R.id.label);
            label.setText(application.getLabel());
            label.setVisibility(View.VISIBLE);

            Button modify_btn = (Button) rowView.findViewById(R.id.modify_btn);
            // Clears any text transformation, such as the all-caps style a button theme may apply,
            // so the label shows as written.
            modify_btn.setTransformationMethod(null);
            // A new listener is attached on every bind, so a recycled row's button acts on the
            // application now in that row.
            modify_btn.setOnClickListener(new ModifyApplication(application.getId(), application.getAttributes()));


        }
        return rowView;
    }


    /**
     * Captures the id and attributes at bind time, while deviceId is read from the adapter at
     * click time, so it reflects the most recent setList call.
     */
    public class ModifyApplication implements View.OnClickListener {
        private String applicationId;
        private String attributes;

        public ModifyApplication(String applicationId, String attributes) {
            this.attributes = attributes;
            this.applicationId = applicationId;
        }

        public void onClick(View v) {

            Intent intent = new Intent(activity, SetupApplication.class);
            intent.putExtra("attributes", attributes);
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("applicationId", applicationId);
            activity.startActivity(intent);

        }
    }

}

/*
 * Shows one reading from a climate-monitor device as a tile with a label, a value, an icon and a
 * corner marker. The type string passed in picks which reading: humidity or illumination. The
 * constructor stores that type before building the view, because the icon, background colour,
 * label and value formatting all branch on it. updateStatus refreshes the label, the
 * online/offline visibility and both backgrounds, and getRootViewCopy applies the same status
 * logic to a second inflated view. The device must be a ClimateMonitor, since the value getters
 * cast it.
 */
package com.weldenor.aladdinmobile.tile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.ClimateMonitor;
import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.view.TileBackground;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CustomParameterTile extends BasicDeviceTile {

    private TextView offline;

    private TextView label_tv;
    private TextView value_tv;
    private ImageView humidityIcon;
    private DecimalFormat df;
    public  static final String illumination="illumination";
    public  static final String humidity="humidity";
    /**
     * Expected to equal humidity or illumination. Any other value leaves the icon and background
     * as laid out, the value text unset and the label empty.
     */
    private String dataType;
    /**
     * Drawn into the tile_corner image with a transparent fill and grey colour; updateStatus
     * passes it the device along with the main background.
     */
    protected TileBackground cornerBackground;



    public CustomParameterTile(Device device, AladdinApplication app, Context context, ViewGroup parent,String type){
        super(device, app, context, parent, false);

        dataType=type;
        initRootView(context,parent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void initRootView(Context context, ViewGroup parent) {
        super.initRootView(context, parent);
        this.type=TileType.CLIMATE;

        label_tv = (TextView)rootView.findViewById(R.id.label);
        value_tv = (TextView)rootView.findViewById(R.id.current_value);
        humidityIcon=(ImageView)rootView.findViewById(R.id.parameter_icon);
        drawables=new ArrayList<>();
        drawables.add(humidityIcon.getDrawable());
        offline=(TextView)rootView.findViewById(R.id.tile_offline);

        tileBackground=new TileBackground(context,theme,device);
        rootView.setBackground(tileBackground);

        setForegroundColor(theme.getForegroundColor());
        rootView.setOnClickListener(this);

        // At most one fraction digit and none forced, so 45.67 formats as "45.7" and 50.0 as "50"
        // (digits and separator follow the default locale).
        df = new DecimalFormat();
        df.setMaximumFractionDigits(1);
        df.setMinimumFractionDigits(0);

        cornerBackground=new TileBackground(context,android.R.color.transparent,R.color.grey_background);

        ImageView tileCorner=(ImageView)rootView.findViewById(R.id.tile_corner);
        tileCorner.setImageDrawable(cornerBackground);

        // The icon is replaced after it was added to drawables, so the list entry is updated and
        // the foreground colour applied again below.
        if(humidity.equals(dataType)){
            humidityIcon.setImageResource(R.drawable.ticont_humidity);
            setBackgroundColor(parent.getResources().getColor(R.color.humidity_tile_background));
        }
        else if (illumination.equals(dataType)){
            humidityIcon.setImageResource(R.drawable.ticont_illumination);
            setBackgroundColor(parent.getResources().getColor(R.color.illumination_tile_background));
        }
        drawables.set(0, humidityIcon.getDrawable());
        setForegroundColor(theme.getForegroundColor());

        updateStatus();
    }

    @Override
    public void updateStatus() {
        label_tv.setText(getLabel());
        updateStatusLabels(offline,value_tv,humidityIcon);

        tileBackground.setDevice(device,context);
        cornerBackground.setDevice(device,context);

    }


    /**
     * Takes the views as parameters so the same logic serves both the main tile and its copy.
     * Offline shows only the offline label and hides the value and icon. Online does the reverse
     * and fills the value from the reading that matches dataType.
     */
    private void updateStatusLabels(TextView offlineLabel,TextView humidityLabel,ImageView humidityIconView) {
        if(device.isOnline() ) {
            offlineLabel.setVisibility(View.GONE);

            if(humidity.equals(dataType)){
                humidityLabel.setText(formatHumidity());
            }
            else if (illumination.equals(dataType)){
                humidityLabel.setText(formatLightIntensity());
            }

            humidityLabel.setVisibility(View.VISIBLE);
            humidityIconView.setVisibility(View.VISIBLE);
        }
        else {
            offlineLabel.setVisibility(View.VISIBLE);
            humidityLabel.setVisibility(View.GONE);
            humidityIconView.setVisibility(View.GONE);
        }
    }


    private CharSequence formatHumidity() {
        return formatStatusText(getHumidity());
    }

    private CharSequence formatLightIntensity() {
        return formatStatusText(getLightIntensity());
    }

    /**
     * The formatted number is substituted into the Percent string resource, so both readings are
     * shown through the same template.
     */
    private CharSequence formatStatusText(double number) {
        return String.format(context.getString(R.string.Percent),df.format(number));
    }

    private double getHumidity() {
        // Throws ClassCastException if the tile was built for a device that is not a
        // ClimateMonitor.
        return ((ClimateMonitor) device).getHumidity();
    }

    private double getLightIntensity() {
        return ((ClimateMonitor) device).getLightIntensity();
    }


    @Override
    public String getLabel() {

        if(humidity.equals(dataType))
            return parent.getResources().getString(R.string.Humidity);
        else if(illumination.equals(dataType))
            return parent.getResources().getString(R.string.Illumination);


        // Reached only when dataType matches neither constant.
        return "";
    }

    @Override
    public View getRootViewCopy(RelativeLayout parent) {
        super.getRootViewCopy(parent);
        rootViewCopy.setBackground(tileBackground);
        ImageView hIcon=(ImageView)rootViewCopy.findViewById(R.id.parameter_icon);
        // The copy's value view is looked up by R.id.current_value, as in the main tile.
        updateStatusLabels((TextView)rootViewCopy.findViewById(R.id.tile_offline),
                (TextView)rootViewCopy.findViewById(R.id.current_value),hIcon);
        // The copy's icon gets the main icon's Drawable object itself, so it shows whichever of
        // the two icons initRootView chose.
        hIcon.setImageDrawable(humidityIcon.getDrawable());
        setForegroundColor(theme.getForegroundColor());
        return rootViewCopy;
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.custom_parameter_tile;
    }
}

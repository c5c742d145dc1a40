/*
 * Extends the switch tile for a colour bulb, using "on" as the activation parameter for the
 * inherited on/off behaviour. A tap reveals a panel holding a colour circle and a second circle
 * titled Light. Picking a colour in the dialog opened from the colour circle updates that circle
 * and sends a color command to the device over Redis, with the hue and a fixed saturation. The
 * panel's visibility also decides whether a long click reaches the parent class.
 */
package com.weldenor.aladdinmobile.tile;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.redis.RedisInterface;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.view.ColorCircleView;
import com.weldenor.aladdinmobile.view.ColorPickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tile to control a colour bulb
 * 
 * Long click is ignored while the colour controls are shown
 */
public class HuebulbTile extends BasicSwitchTile implements ColorPickerDialog.OnColorChangedListener {
    private ColorCircleView saturationView;
    private ColorCircleView hueView;

    private RelativeLayout hueSaturationView;


	public HuebulbTile(Device device, AladdinApplication app, Context context, ViewGroup parent) {
		super(device, app, context, parent);
		type = TileType.HUEBULB;
	}

	@Override
	protected String getNameParamForActivate() {
		return "on";
	}
	
	@Override
	protected String getIconId() {
		return "bulb";
	}

	@Override
	protected String getOnStateText() {
		return context.getResources().getString(R.string.OnCap);
	}


	@Override
	public void onClick(View v) {
		// Clicks from the two circles are handled here; any other view falls through to the switch
		// handling.
		if(v.equals(hueView)) {
			ColorPickerDialog colorDialog =new ColorPickerDialog(context, this, ((ColorCircleView)v).getSolidColor(),
					context.getString(R.string.SetBulbColor));
			colorDialog.setOnDismissListener(d -> hueSaturationView.setVisibility(View.GONE)); // back to the switch face
		    colorDialog.show();
		} else if(v.equals(saturationView)) {
			// Currently there is no UI to change saturation
		} else {
			super.onClick(v);
		}
	}


	@Override
	public void clickTile() {
		// A tap shows or hides the colour controls (additional_content, hidden in the shared
		// switch layout); a bulb has no graphs to open.
		hueSaturationView.setVisibility(hueSaturationView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onLongClick(View v) {
		return hueSaturationView.getVisibility() == View.VISIBLE ? true : super.onLongClick(v);
	}


	@Override
	public void colorChanged(int newColor) {
		Log.w("HuebulbTile", "colorChanged : " + newColor);
		hueView.setColor(newColor);
		updateHueAndSaturation(newColor);
    }

	private void updateHueAndSaturation(int color) {
	    float[] hsv = new float[3]; 
	    Color.colorToHSV(color, hsv); 
	    // Maps the 0 to 360 degree hue onto 0 to 65280 (255*256): red at 0 gives 0, green at 120
	    // gives 21760, blue at 240 gives 43520. The saturation and value of the picked colour are
	    // not used.
	    int hue = Math.round(hsv[0] / 360 * 255 * 256);

	    JSONObject jObj = new JSONObject();
	    JSONObject jArgs = new JSONObject();
	    try {

            jObj.put("name", "color");
            // args is attached before it is filled. org.json keeps the object reference, so the
            // hue and sat put afterwards still appear in the serialized command, such as
            // {"name":"color","args":{"hue":21760,"sat":200}}.
            jObj.put("args", jArgs);
            jArgs.put("hue", hue);
            jArgs.put("sat", 200);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        RedisInterface redis = app.getRedis();
        // Without a Redis connection the command is dropped with no retry or error shown.
        if(redis != null) {
        	redis.sendCommand(device.getID(), jObj.toString());
        }
		
	    
	}

	@Override
	protected void initRootView(Context context, ViewGroup parent) {
		super.initRootView(context, parent);
		 hueSaturationView=(RelativeLayout)rootView.findViewById(R.id.additional_content);
		 hueSaturationView.setBackgroundColor(context.getResources().getColor(R.color.tile_background));
		 hueView=new ColorCircleView(context);
		 hueView.setTitle(R.string.Color);
		 hueView.setOnClickListener(this);
		 hueSaturationView.addView(hueView);

		 View shimView=new View(context);
		 // The shim needs an id so the LEFT_OF and RIGHT_OF rules below can refer to it.
		 shimView.setId(View.generateViewId());
		 hueSaturationView.addView(shimView);

		 saturationView=new ColorCircleView(context);
		 saturationView.setTitle(R.string.Light);
		 saturationView.setOnClickListener(this);
		 hueSaturationView.addView(saturationView);
		 // addView without parameters gives each child default RelativeLayout params, which is why
		 // these casts hold. The one-pixel, full-height shim sits in the centre and splits the
		 // panel into two halves, one for each circle.
		 RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)shimView.getLayoutParams();
		 p.addRule(RelativeLayout.CENTER_IN_PARENT);
		 p.width=1;p.height=RelativeLayout.LayoutParams.MATCH_PARENT;
		 shimView.setLayoutParams(p);

		 p=(RelativeLayout.LayoutParams)hueView.getLayoutParams();
		 p.addRule(RelativeLayout.LEFT_OF,shimView.getId());
		 p.width=RelativeLayout.LayoutParams.MATCH_PARENT;

		 p.height=RelativeLayout.LayoutParams.MATCH_PARENT;
		 hueView.setLayoutParams(p);

		 p=(RelativeLayout.LayoutParams)saturationView.getLayoutParams();
		 p.addRule(RelativeLayout.RIGHT_OF,shimView.getId());
		 p.width=RelativeLayout.LayoutParams.MATCH_PARENT;
		 p.height=RelativeLayout.LayoutParams.MATCH_PARENT;
		 saturationView.setLayoutParams(p);
	}
}

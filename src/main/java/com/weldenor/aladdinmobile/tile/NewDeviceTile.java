/*
 * Shows a placeholder tile for a discovered device that has not been added yet, alternating
 * between a "new" badge and a type icon while its label alternates between a device name and a
 * tap-to-add prompt. initRootView picks the icon and label from the device's class name and hooks
 * attach and detach so the sendData loop runs only while the view is in a window. Each tick fades
 * the label to its next text and rotates the current icon through applyRotation. A tap opens
 * NewDeviceForm only with both internet and a local connection; otherwise a dialog explains why
 * not. Colour setters, copying and JSON matching do nothing for this tile.
 */
package com.weldenor.aladdinmobile.tile;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.NewDevice;
import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.activity.NewDeviceForm;
import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.view.DisplayNextView;
import com.weldenor.aladdinmobile.view.FlipAndSwapAnimation;
import com.weldenor.aladdinmobile.view.TileBackground;

import org.json.JSONObject;

public class NewDeviceTile  extends BasicDeviceTile {

    private NewDevice newDevice;
    private ImageView device_icon, device_icon_back;
    private int imgSrc;
    /**
     * True means the next flip rotates device_icon_back and the label shows labelText; flip
     * inverts it after each rotation starts.
     */
    private boolean isBackVisible = true;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the tile, so sendData
     * runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * A rotation lasts 500 ms; each label fade takes half of that, 250 ms out and 250 ms back in.
     */
    private static final long ANIMATION_DURATION = 500;
    private String labelText;
    private TextView label_tv;

    public NewDeviceTile(AladdinApplication app, Device device, Context context, ViewGroup rootViewGroup) {
        super(device, app, context, rootViewGroup, false);
        type = TileType.NEWDEVICE;
        initRootView(context, rootViewGroup);
    }

    @Override
    public void updateStatus() {
        /* NOT USED IN THIS TILE */

    }

    @Override
    protected void initRootView(Context context, ViewGroup rootViewGroup) {
        // Cast before the class-name checks below, which need it; a device that is not a NewDevice
        // throws ClassCastException here.
        newDevice = (NewDevice) device;
        super.initRootView(context, rootViewGroup);
        rootView.setBackgroundColor(0xffEDEDED);
        rootView.setTag(id);
        rootView.setOnLongClickListener(this);
        device_icon = (ImageView) rootView.findViewById(R.id.icon);
        label_tv = (TextView) rootView.findViewById(R.id.label);

        // Any other class name keeps the generic label, and imgSrc stays 0 (no front icon).
        int labelTextId = R.string.NewDevice;

        // Matching is exact and case-sensitive, for example "Camera" falls through to the generic
        // label; a null class name throws NullPointerException.
        if(newDevice.getClassName().equals("camera")){
            imgSrc = R.drawable.ticon_camwebcam;
            labelTextId = R.string.NewCamera;
        }
        else if(newDevice.getClassName().equals("light")){
            imgSrc = R.drawable.ticon_bulb;
            labelTextId = R.string.NewHueBulb;
        }
        else if(newDevice.getClassName().equals("switch")){
            imgSrc = R.drawable.ticon_switch;
            labelTextId = R.string.NewSwitch;
        }

        // Resolved once here; getLabel and the animation loop both reuse this text.
        labelText = context.getString(labelTextId);

        device_icon.setImageResource(imgSrc);

        device_icon_back = (ImageView) rootView.findViewById(R.id.icon_back);
        // The back image is always the "new" badge, whatever the device class.
        device_icon_back.setImageResource(R.drawable.ticon_new);

        tileBackground = new TileBackground(context, theme);
        rootView.setBackground(tileBackground);

        rootView.setOnClickListener(new NewDeviceClickListener());

        // Ties the loop to the view's window: attaching starts it and detaching removes pending
        // posts so a tile off screen stops reposting.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View arg0) {
                stopAnimation();
            }

            @Override
            public void onViewAttachedToWindow(View arg0) {
                startAnimation();
            }
        });
    }

    /**
     * Each run picks the text from isBackVisible before flip inverts it, so text and icon stay in
     * step: the first run shows labelText and rotates the badge, the run 5 s later shows the
     * TapToAdd text and rotates the front icon. A throw before postDelayed skips the repost, so
     * the loop stops.
     */
    private final Runnable sendData = new Runnable() {
        public void run(){
            try {
                String finalLabelText = isBackVisible ? labelText : context.getString(R.string.TapToAdd);
                animateLabel(finalLabelText);
                flip();
                handler.postDelayed(this, 5000);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void startAnimation(){
        // Resets to the badge-side state and posts at once, so the first change happens without
        // waiting 5 s.
        isBackVisible = true;
        device_icon.setVisibility(View.VISIBLE);
        handler.post(sendData);
    }

    public void stopAnimation() {
        // Only drops queued runs of sendData; a rotation or fade already in progress is left to
        // finish.
        handler.removeCallbacks(sendData);
    }

    private void flip() {

        // Always 0 to 90 degrees; the listener built in applyRotation receives both icons and the
        // current side.
        applyRotation(0, 90);

        if(!isBackVisible)
            isBackVisible = true;
        else
            isBackVisible = false;

    }

    private void showLabelAgain() {

        // Fades the label back to full opacity over 250 ms; on cancel alpha is set to 1 so the
        // label never stays half faded.
        label_tv.animate().alpha(1f).setDuration(ANIMATION_DURATION/2).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator anim) {}

            @Override
            public void onAnimationEnd(Animator anim) {}

            @Override
            public void onAnimationCancel(Animator anim) {
                label_tv.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animator anim) {}
        });
    }

    protected void animateLabel(final String finalString) {

        // Fades out over 250 ms, then sets the new text and calls showLabelAgain; the cancel
        // branch does the same so the text still changes if the fade is interrupted.
        label_tv.animate().alpha(0f).setDuration(ANIMATION_DURATION/2).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator anim) {}

            @Override
            public void onAnimationEnd(Animator anim) {
                label_tv.setText(finalString);
                showLabelAgain();
            }

            @Override
            public void onAnimationCancel(Animator anim) {
                label_tv.setText(finalString);
                showLabelAgain();
            }

            @Override
            public void onAnimationRepeat(Animator anim) {}

        });
    }

    private void applyRotation(float start, float end) {

        // Find the center of image
        final float centerX = device_icon.getWidth() / 2.0f;
        final float centerY = device_icon.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final FlipAndSwapAnimation rotation = new FlipAndSwapAnimation(start, end, centerX, centerY);
        rotation.setDuration(ANIMATION_DURATION);
        // Keeps the end transform, the icon turned edge-on at 90 degrees, after the animation
        // finishes.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        // Gets the inverse of isBackVisible as read now, before flip changes it.
        rotation.setAnimationListener(new DisplayNextView(!isBackVisible, device_icon, device_icon_back));

        // Rotates the front icon when isBackVisible is false and the badge when it is true.
        if (!isBackVisible)
            device_icon.startAnimation(rotation);
        else
            device_icon_back.startAnimation(rotation);
    }

    public class NewDeviceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View vi) {

            // Checked in order: with no internet the local-mode message shows; with internet but
            // no local connection the remote warning shows; only with both does the form open. The
            // OK handlers add nothing to the default dismiss.
            if(!app.hasInternetConnection()){
                new AlertDialog.Builder(context)
                        .setMessage(R.string.AccessLocalModeMessage)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        })
                        .show();
            } else if (!app.isLocalConnection()) {
                new AlertDialog.Builder(context)
                    .setMessage(R.string.RemoteNetworkWarning)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    })
                    .show();
            } else {
                Intent intent = new Intent(context, NewDeviceForm.class);
                NewDevice nd = (NewDevice) device;
                intent.putExtra("Device", nd);

                // pass tile's width and height
                intent.putExtra("tile_width", rootView.getWidth());
                intent.putExtra("tile_height", rootView.getHeight());

                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Left empty so theme colour changes do not repaint this fixed-look tile.
     */
    @Override
    public void setBackgroundColor(int color) {

    }

    @Override
    public void setForegroundColor(int color) {

    }

    @Override
    public String getLabel() {
        return labelText;
    }

    @Override
    public View getRootViewCopy(RelativeLayout rootViewGroup) {
        // No copy is made for this tile; callers get null.
        return null;
    }

    @Override
    public int getRootViewLayoutId() {
        return R.layout.new_device_tile;
    }

    public boolean isNewTypeTile() {
        return true;
    }

    @Override
    public boolean equalsToJSON(JSONObject compareTo) {
        // Never equal to any saved entry, so this tile is not matched back from JSON.
        return false;
    }

}

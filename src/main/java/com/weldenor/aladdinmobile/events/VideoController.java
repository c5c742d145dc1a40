/*
 * Extends the platform MediaController so that, when anchored to a video view, it adds a
 * right-aligned button labelled Search over the standard controls. A second helper builds an image
 * button that shows a toast when tapped and keeps it in mCCBtn.
 */
package com.weldenor.aladdinmobile.events;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.Toast;

import com.weldenor.aladdinmobile.R;

/**
 * Customized videoView controller
 */
public class VideoController extends MediaController{

	AlertDialog mLangDialog;
	ImageButton mCCBtn;
	Context mContext;
	
	public VideoController(Context context) {
		super(context);
		mContext = context;
	}

	@SuppressLint("ResourceAsColor")
	@Override 
	  public void setAnchorView(View view) {

	     // The superclass sets up its own controls first; the extra button is added afterwards so
	     // that it sits on top of them.
	     super.setAnchorView(view);
	      //Add view to the layout
	      Button b = new Button(mContext);
	      b.setText("Search");
	      b.setTextColor(R.color.white);
	      FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
	              FrameLayout.LayoutParams.WRAP_CONTENT);
	      ll.gravity=Gravity.RIGHT; 
	      addView(b,ll);
	      // Brought to the front so that the standard controls drawn in the same frame do not
	      // cover it.
	      b.bringToFront();
	  }
	
	private View makeCCView() {
	    mCCBtn = new ImageButton(mContext);
	    mCCBtn.setImageResource(R.drawable.speaker_off);
	    mCCBtn.setOnClickListener(new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	            Toast.makeText(mContext, "Which ::: ", Toast.LENGTH_LONG).show();       
	        }
	    });
	    
	    return mCCBtn;

	}

}

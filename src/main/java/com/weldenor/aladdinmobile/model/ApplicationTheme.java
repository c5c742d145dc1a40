/*
 * Holds the colours the app draws with: a tile theme with a white background and dark grey
 * foreground, and a separate screen background colour. All are read from the Context's resources
 * when the object is built, and setters can replace them later.
 */
package com.weldenor.aladdinmobile.model;

import android.content.Context;

import com.weldenor.aladdincore.model.TileTheme;
import com.weldenor.aladdinmobile.R;

public class ApplicationTheme {

	TileTheme tileTheme = new TileTheme();
	private int backgroundColor;
	
	
	
	public ApplicationTheme(Context context) {
		tileTheme.setBackgroundColor(context.getResources().getColor(R.color.white));
		tileTheme.setForegroundColor(context.getResources().getColor(R.color.grey_dark_background));
		
		// This is the same resource as the tile foreground, so the screen background and the tile
		// text start out as one colour.
		backgroundColor = context.getResources().getColor(R.color.grey_dark_background);
	}



	public  TileTheme getTileTheme() {
		return tileTheme;
	}

	public void setTileTheme(TileTheme tileTheme) {
		this.tileTheme = tileTheme;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @param backgroundColor the backgroundColor to set
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	
	
}

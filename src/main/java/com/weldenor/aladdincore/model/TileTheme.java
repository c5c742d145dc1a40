package com.weldenor.aladdincore.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple container for the background and foreground colors of the Aladdin tiles.
 * */

public class TileTheme {

    /** The constant default colors for the Aladdin tiles */
    public static final int DEFAULT_BACKGROUND_COLOR = -1184275;
    public static final int DEFAULT_FOREGROUND_COLOR = -11711155;

    /** Color of the foreground elements */
    private int foregroundColor;

    /** Color of the tile background */
    private int backgroundColor;

    /** Key strings for JSON objects */
    private final static String BACKGROUND_COLOR = "background_color";
    private final static String FOREGROUND_COLOR = "foreground_color";

    /** Tag */
    private static final String TAG = "TileTheme";

    /**
     * Constructor
     * */
    public TileTheme (int backgroundColor, int foregroundColor) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
    }


    /**
     * Constructor. Prepares the TileTheme object from a JSON string.
     * */
    public TileTheme (String jsonString) {

        // Get the default value when necessary
        if (jsonString == null) {
            setDefaultTileTheme();
            return;
        }

        try {
            JSONObject json = new JSONObject(jsonString);
            // getInt throws if the key is missing, so one missing color stops the other from being
            // read as well.
            backgroundColor = json.getInt(BACKGROUND_COLOR);
            foregroundColor = json.getInt(FOREGROUND_COLOR);
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

    }


    private void setDefaultTileTheme() {
        backgroundColor = DEFAULT_BACKGROUND_COLOR;
        foregroundColor = DEFAULT_FOREGROUND_COLOR;
    }


    public TileTheme () {}


    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     * This output can be read back by TileTheme(String), which restores both colors.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put(BACKGROUND_COLOR, backgroundColor);
            json.put(FOREGROUND_COLOR, foregroundColor);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return json.toString();
    }

    public TileTheme copy () {
        TileTheme result = new TileTheme();
        result.foregroundColor = foregroundColor;
        result.backgroundColor = backgroundColor;
        return result;
    }


    /**
     *
     * Returns true if both colors of the themes are the same.
     *
     * */

    @Override
    public boolean equals (Object o) {
        if (o == null || !(o instanceof TileTheme))
            return false;

        return  (foregroundColor == ((TileTheme) o).foregroundColor &&
                backgroundColor == ((TileTheme) o).backgroundColor);
    }
}

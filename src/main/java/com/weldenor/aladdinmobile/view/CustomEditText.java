/*
 * An EditText that draws with a font loaded from assets, whose name comes from a string resource,
 * uses a Done IME action, and requests focus when clicked. Both setTypeface overrides substitute
 * that font for whatever is passed, except in the layout editor, where the passed typeface is
 * used.
 */
package com.weldenor.aladdinmobile.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.weldenor.aladdinmobile.R;

public class CustomEditText extends EditText {
    private static final String TAG = CustomEditText.class.getSimpleName();

    private Typeface customFont;
    private Context context;

    public CustomEditText(Context context) {
        super(context);
        prepare(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepare(context);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        prepare(context);
    }

    /**
     * Any setTypeface call made before this method assigns customFont receives null outside edit
     * mode; the call here applies the loaded font afterwards.
     */
    private void prepare(Context context) {
        this.context = context;
        customFont = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_name));
        setTypeface(customFont);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFocus();
                setFocusableInTouchMode(true);
            }
        });
    }

    @Override
    public void setTypeface(Typeface tf) {
        // The argument is ignored at run time, so callers cannot change this view's font through
        // either overload.
        super.setTypeface(isInEditMode() ? tf : customFont);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(isInEditMode() ? tf : customFont, style);
    }

    /**
     * Returning false from onCreateActionMode stops the action mode from being created, so
     * wherever this callback is installed no text-selection action bar appears, and the other
     * methods are not reached.
     */
    private class ActionModeCallbackInterceptor implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }

        @Override
        public void onDestroyActionMode(ActionMode mode) { }
    }
}

package com.weldenor.aladdinmobile.fragment;

import android.view.Menu;
import android.view.MenuItem;

import com.weldenor.aladdinmobile.R;

/**
 * A fragment whose step shows the activity's Save item; choosing it calls {@link #onSave()}.
 */
public abstract class SaveMenuFragment extends BaseFragment {

    /** What Save does on this step. */
    protected abstract void onSave();

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        showSave(menu);
        super.onPrepareOptionsMenu(menu);
    }

    /** Makes the Save item visible; the menu must have one unless a subclass says otherwise. */
    protected void showSave(Menu menu) {
        // Throws NullPointerException when the menu has no Save item; such menus need an
        // overriding showSave.
        menu.findItem(R.id.item_save).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks Save as handled, so it is not passed on further.
        if (item.getItemId() == R.id.item_save) {
            onSave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

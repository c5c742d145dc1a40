/*
 * Builds in code, without a layout, a grid of icons whose set depends on the host activity, and
 * passes the name at the tapped position back to that host. The host must implement
 * IconSettingInterface, because the cast happens when the view is created.
 */
package com.weldenor.aladdinmobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.weldenor.aladdinmobile.activity.IconSettingInterface;
import com.weldenor.aladdinmobile.adapter.IconAdapter;

/**
 * Grid of the icons a tile can take; the host activity says which set (scenes or switches) and
 * receives the chosen icon's name.
 */
public class IconsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final IconSettingInterface host = (IconSettingInterface) getActivity();
        final IconAdapter adapter = new IconAdapter(getActivity(), host.isScenes());
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(GridView.AUTO_FIT);
        // A width of 96 dp is converted to pixels through the display density; for example,
        // density 2 gives 192 px. AUTO_FIT fits as many columns as the width allows, and
        // stretching spreads the space left over.
        grid.setColumnWidth((int) (96 * getResources().getDisplayMetrics().density));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter built above maps the tapped position to an icon name.
                host.onIconSet(adapter.getName(position));
            }
        });
        return grid;
    }

    @Override
    public String getName() {
        return "IconsFragment";
    }
}

/*
 * Adapts a list of AddActionItem entries into rows built from one layout, each showing either a
 * section title or a named entry with a disclosure image. Each row's views sit in a ViewHolder
 * stored as its tag, so recycled rows are rebound without new lookups.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.model.AddActionItem;

import java.util.List;

public class AddActionAdaper extends BaseAdapter {

    private LayoutInflater inflater;
    private List<AddActionItem> items;

    public AddActionAdaper(Context context, List<AddActionItem> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AddActionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        // An out-of-range position returns null instead of a row.
        if ((position >= 0) && (position < items.size())) {
            if (convertView == null) {
                row = prepareView();
            } else {
                row = convertView;
            }
            ViewHolder holder = (ViewHolder) row.getTag();

            AddActionItem item = items.get(position);

            // Both branches set the visibility of all three views, so a recycled row never keeps a
            // previous row's state. Title rows show only the section text; entry rows hide it and
            // show the name and the disclosure image.
            if (item.isSectionTitle()) {
                holder.sectionTitle.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.GONE);
                holder.disclosure.setVisibility(View.GONE);
                holder.sectionTitle.setText(item.getName());
            } else {
                holder.sectionTitle.setVisibility(View.GONE);
                holder.name.setVisibility(View.VISIBLE);
                holder.disclosure.setVisibility(View.VISIBLE);
                holder.name.setText(item.getName());
            }
        }
        return row;
    }

    private View prepareView() {
        // Inflated with no parent; the tag set here is what getView reads back for recycled rows.
        View result = inflater.inflate(R.layout.scene_device_list_item, null);
        AddActionAdaper.ViewHolder holder = new AddActionAdaper.ViewHolder(result);
        result.setTag(holder);
        return result;
    }

    protected class ViewHolder {
        protected TextView sectionTitle;
        protected TextView name;
        protected ImageView disclosure;

        public ViewHolder(View row) {
            sectionTitle = (TextView) row.findViewById(R.id.section);
            name = (TextView) row.findViewById(R.id.label);
            disclosure = (ImageView) row.findViewById(R.id.action_prev);
        }
    }
}

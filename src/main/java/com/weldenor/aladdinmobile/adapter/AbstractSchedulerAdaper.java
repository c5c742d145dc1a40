/*
 * Provides the shared row handling for scheduler lists: it inflates or recycles rows, keeps their
 * views in a ViewHolder stored as the row's tag, and hands each row to the subclass's updateView.
 * Subclasses also supply item names, adding and listing schedulers, and may report grouping.
 * updateSingleSchedulerView is the shared helper that fills one row from a Scheduler, with
 * formatNext and formatRepeatDays turning its times and repeat flags into text.
 */
package com.weldenor.aladdinmobile.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.model.Icon;
import com.weldenor.aladdinmobile.model.Scheduler;
import com.weldenor.aladdinmobile.view.ActivityCircleView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class AbstractSchedulerAdaper<T> extends ArrayAdapter<T> {
    protected Context context;
    protected LayoutInflater inflater;

    public AbstractSchedulerAdaper(Context context, List<T> items) {
        // getView is overridden, so rows built here come from scheduler_list_item; getView does
        // not use the layout given to the super constructor.
        super(context, R.layout.scheduler_list, items);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;

        // An out-of-range position returns null instead of a row.
        if ((position >= 0) && (position < getCount())) {
            if (convertView == null) {
                row = prepareView();
            } else {
                row = convertView;
            }

            // Rows created by this adapter carry the ViewHolder tag set in prepareView, which this
            // cast reads back.
            ViewHolder holder = (ViewHolder) row.getTag();

            updateView(holder, position);
        }

        return row;
    }

    public abstract CharSequence getItemName(int position);

    public boolean isGrouped() {
        return false;
    }

    public abstract void add(Scheduler scheduler);

    public abstract List<Scheduler> getAllSchedulerItems();

    public abstract void updateView(AbstractSchedulerAdaper<T>.ViewHolder holder, int position);

    protected void updateSingleSchedulerView(AbstractSchedulerAdaper<T>.ViewHolder holder, Scheduler scheduler) {
        holder.title.setText(scheduler.getName());
        String when = scheduler.getWhen();
        String next = formatNext(scheduler.getNextInMillis(), scheduler.getRepeatDays());
        String repeatDays = formatRepeatDays(scheduler.getRepeatDays());
        String iconName = scheduler.getIconName();
        String name = scheduler.getTargetName();
        // Target names of 15 or more characters are cut to their first 15, e.g. a 20-character
        // name keeps characters 0 to 14; getTargetName must not return null.
        int end = 15;
        if (end <= name.length()) {
            name = name.substring(0, end);
        }
        // The description format receives five values. Scenes pass the Scene label and then the
        // target name, devices pass the target name and then the command label, and both are
        // followed by the next run, the time and the repeat days.
        if (scheduler.isScene()) {
            holder.description.setText(context.getString(R.string.SchedulerItemDescription,
                    context.getString(R.string.Scene), name, next, when, repeatDays));
        } else {
            holder.description.setText(context.getString(R.string.SchedulerItemDescription,
                    name, scheduler.getCommand().getLabel(), next, when, repeatDays));
        }
        Icon iconObject = null;
        int icon = 0;

        if (scheduler.isScene()) {
            iconObject = IconAdapter.SCENE_ICONS.get(iconName);
        } else {
            iconObject = IconAdapter.SWITCH_ICONS.get(iconName);
        }

        if (iconObject != null) {
            icon = iconObject.getResId();
        }

        // A missing or unknown icon name leaves icon at 0, so the image is cleared rather than
        // left showing a recycled row's icon.
        if (icon > 0) {
            holder.icon.setImageResource(icon);
        } else {
            holder.icon.setImageBitmap(null);
        }

        holder.activityCircle.setState(scheduler.isActive() ? ActivityCircleView.ActivityState.ACTIVE : ActivityCircleView.ActivityState.INACTIVE);
    }

    /**
     * Returns the Today label when nextInMillis falls on today. Otherwise it returns the Tomorrow
     * label if the repeat flag at the current weekday's index is set, or else the full US weekday
     * name of nextInMillis, e.g. "Friday". The index is DAY_OF_WEEK minus one, kept in 0..6 by the
     * +7 and modulo: Sunday (1) gives 0 and Saturday (7) gives 6. repeatDays needs at least seven
     * entries.
     */
    private String formatNext(long nextInMillis, boolean[] repeatDays) {
        String next;
        if (DateUtils.isToday(nextInMillis)) {
            next = context.getString(R.string.Today);
        } else {
            int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + 7) % 7;
            if (repeatDays[(today)]) {
                next = context.getString(R.string.Tomorrow);
            } else {
                next = new SimpleDateFormat("EEEE", Locale.US).format(new Date(nextInMillis));
            }
        }
        return next;
    }

    /**
     * Lists the abbreviated US names of the flagged days, separated by commas, using the i+2 day
     * mapping: flags at 0 and 2 give "Mon, Wed". No flags give an empty string, and all seven give
     * the EveryDay label instead of the list.
     */
    private String formatRepeatDays(boolean[] repeatDays) {
        SimpleDateFormat formatter = new SimpleDateFormat("E", Locale.US);

        StringBuilder repeatDaysStringBuilder = new StringBuilder("");
        int numberOfDaysPrinted = 0;
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            if (repeatDays[i]) {
                if (numberOfDaysPrinted > 0) {
                    repeatDaysStringBuilder.append(", ");
                }
                cal.set(Calendar.DAY_OF_WEEK, i + 2);// S-M-T-W-T-F-S -> 1-2-3-4-5-6-7
                repeatDaysStringBuilder.append(formatter.format(cal.getTime()));
                numberOfDaysPrinted++;
            }
        }
        return (numberOfDaysPrinted == 7) ? context.getString(R.string.EveryDay) : repeatDaysStringBuilder.toString();
    }

    private View prepareView() {
        // Inflated with no parent, so the root's layout attributes from the XML are not applied at
        // inflation.
        View result = inflater.inflate(R.layout.scheduler_list_item, null);
        AbstractSchedulerAdaper<T>.ViewHolder holder = new ViewHolder(result);
        result.setTag(holder);
        return result;
    }

    protected class ViewHolder {
        protected ImageView icon;
        protected TextView title;
        protected TextView description;
        protected ActivityCircleView activityCircle;
        protected View content;

        public ViewHolder(View row) {
            icon = (ImageView) row.findViewById(R.id.icon);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            activityCircle = (ActivityCircleView) row.findViewById(R.id.activity_circle);
            content = row.findViewById(R.id.content);
        }
    }

    public enum SortType {
        DEVICE_SCENE, NAME, TIME
    }

}

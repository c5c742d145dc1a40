/*
 * List adapter that keeps an unfiltered master list and a visible list, which may be a filtered
 * subset, and serves rows only from the visible list. A search goes through getFilter: it stores
 * the text, filters the master list by case-insensitive substring, and swaps the result in as the
 * visible list. Appended batches go through the same stored filter. When showSections is on, each
 * change rebuilds or extends a first-character section index used for fast scrolling and row
 * headers. Subclasses supply getView and onSelectEntry, and must set showSections before setList
 * for an index to be built.
 */
package com.weldenor.commoninterface.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import com.andraskindler.quickscroll.Scrollable;
import com.weldenor.commonandroidinterface.R;
import com.weldenor.commoninterface.interfaces.SectionViewHolder;
import com.weldenor.commoninterface.models.Position;
import com.weldenor.commoninterface.utils.BaseTextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class SimpleListAdapter<T> extends ArrayAdapter<T> implements Comparator<T>, SectionIndexer, Scrollable {
	/**
	 * Last search text. applyFilter reads it for filter runs and for appended batches alike, and
	 * null or empty means every item passes.
	 */
	protected CharSequence constraint;

    /**
     * Unfiltered master copy that every filter run starts from; it stays null until setList is
     * called with reload.
     */
    protected List<T> all;
	protected List<T> list;

	protected List<T> selected = new ArrayList<T>();

    protected Activity activity;

    /** group header fields */
    protected ArrayList<String> sections;
    /**
     * Maps each section label to the first visible position that carries it; the LinkedHashMap
     * keeps labels in insertion order.
     */
    protected HashMap<String, Integer> indexer;
    /**
     * Parallel to the visible list: entry i holds the index in sections of row i's section.
     */
    protected ArrayList<Integer> itemSections;

    /**
     * When false, createIndexer and updateIndexer do nothing, so the three index fields keep
     * whatever they held before.
     */
    protected boolean showSections;

	public SimpleListAdapter(Activity activity, int list_layout) {
		super(activity, list_layout);

        this.activity = activity;
	}

    public void setList(List<T> list) {
	    setList(list, true);
	}
	
	/**
	 * With reload, both lists become fresh copies and the selection is dropped. Without it, the
	 * caller's list is adopted as the visible list as is, while the master list and selection are
	 * kept; the filter uses this path.
	 */
	public synchronized void setList(List<T> list, boolean reload) {
        if (reload) {
            this.all = new ArrayList<T>(list);
            this.list = new ArrayList<T>(list);
            selected.clear();
        } else {
            this.list = list;
        }

        // The argument only fixes the row count for the index; labels are read from the field list
        // through prepareSectionLabel.
        createIndexer(list);
    }

    /**
     * Incoming items pass through the current filter before being added. Putting them at the front
     * shifts every row, so the section index is rebuilt for the whole visible list.
     */
    public void appendReverseList(List<T> appendList) {
        List<T> filtered = applyFilter(appendList);

        // The whole unfiltered batch goes to the master list, so a later search can still find
        // items the current filter hides.
        if (all != null) all.addAll(0, appendList);
        list.addAll(0, filtered);
        createIndexer(list);
    }

    public void appendList(List<T> appendList) {
        List<T> filtered = applyFilter(appendList);

        if (all != null) all.addAll(appendList);
        list.addAll(filtered);
        // Only the new tail is indexed. For example, with 10 rows and 3 new items passing the
        // filter, this indexes positions 10 to 12, and the earlier entries stay valid.
        updateIndexer(list.size() - filtered.size(), list.size());
    }

    protected void createIndexer(List<T> list) {
        if (showSections) {
            indexer = new LinkedHashMap<String, Integer>();
            sections = new ArrayList<String>();
            itemSections = new ArrayList<Integer>();

            updateIndexer(0, list.size());
        }
    }

    /**
     * Assumes rows with the same label are next to each other, as they are once sorted with
     * compare. For labels A, A, B this gives indexer {A:0, B:2}, sections [A, B] and itemSections
     * [0, 0, 1].
     */
    protected void updateIndexer(int fromIndex, int toIndex) {
        if (showSections) {
            for (int i = fromIndex; i < toIndex; ++i) {
                String label = prepareSectionLabel(i);

                // A label is recorded on first sight, or when it turns up at an earlier position
                // than the one stored.
                if (!indexer.containsKey(label) || indexer.get(label) > i) {
                    indexer.put(label, i);

                    if (!sections.contains(label))
                        sections.add(label);
                }

                // Takes the index of the most recently added section, which is this row's own
                // section only when equal labels are contiguous.
                itemSections.add(indexer.size() - 1);
            }
        }
    }
    
    @Override
    public int getCount() {
        // Guards against calls made before any list has been set.
        return list != null ? list.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return position >= 0 && position < getCount() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);

        // The id is the row position itself, so ids change when filtering moves rows; a missing
        // item gets 0.
        return item != null ? position : 0;
    }

    private String getSectionLabel(int position) {
        // A position or section index out of range yields an empty label instead of an exception.
        return position < itemSections.size() && itemSections.get(position) < sections.size() ? sections.get(itemSections.get(position)) : "";
    }

    /**
     * Shows a header on the first row and on each row whose label differs from the row above;
     * other rows hide it.
     */
    protected void setSectionLabel(int position, SectionViewHolder sectionViewHolder) {
        String label = getSectionLabel(position);
        int section_margin = (int) activity.getResources().getDimension(R.dimen.section_margin);
        LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) sectionViewHolder.sectionLine.getLayoutParams();
        if (position == 0) {
            parameters.setMargins(parameters.leftMargin, section_margin, parameters.rightMargin, parameters.bottomMargin);
            setSection(label, sectionViewHolder);
        } else {
            parameters.setMargins(parameters.leftMargin, section_margin, parameters.rightMargin, parameters.bottomMargin);
            String labelBefore = getSectionLabel(position - 1);
            if (!label.equals(labelBefore)) {
                setSection(label, sectionViewHolder);
            } else {
                sectionViewHolder.sectionLine.setVisibility(View.GONE);
            }
        }
    }

    protected void setSection(String label, SectionViewHolder sectionViewHolder) {
        sectionViewHolder.sectionLine.setVisibility(View.VISIBLE);
        // The empty listener makes the header clickable, so taps on it are taken by this handler.
        sectionViewHolder.sectionLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  nothing happens here.
            }
        });
        sectionViewHolder.section.setText(label);
    }
    
    @Override
    public int getPositionForSection(String section) {
        // For an unknown label: below the first section it returns row 0, above the last it
        // returns the final row, and otherwise it uses the last section that sorts before it. With
        // sections [A, C, F], the label D resolves to C. This relies on sections being in
        // ascending order.
        if (!indexer.containsKey(section)) {
        	if (section.compareTo(sections.get(0)) < 0) {
        		return 0;
        	}
        	if (section.compareTo(sections.get(sections.size() - 1)) > 0) {
        		return getCount() - 1;
        	}
            for (int i = 0; i < sections.size(); i++) {
                if (i + 1 >= sections.size() || section.compareTo(sections.get(i + 1)) < 0) {
                    section = sections.get(i);
                    break;
                }
            }
        }
        return indexer.get(section);
    }
    
    @Override
    public int getPositionForSection(int section) {
        // Returns 0 when no index exists yet; otherwise the first row of the section at that
        // index.
        return (indexer == null || sections == null || sections.size() == 0) ? 0 : indexer.get(sections.get(section));
    }

    @Override
    public int getSectionForPosition(int position) {
        return itemSections.get(position);
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    @Override
    public String[] getAllSections() {
        // Returns the fixed alphabet from BaseTextUtils, not only the sections present in the
        // list.
        return BaseTextUtils.getAlphabet();
    }

    @Override
    public String getIndicatorForPosition(int childposition, int groupposition) {
        String name = null;

        if (list != null) {
            // The base getTranslatedPosition always reports view type 1, so the index is a row.
            // Other view types treat the index directly as a section index.
            Position position = getTranslatedPosition(childposition);
            String label;
            if (position.getViewType() == 1) {
                label = sections.get(itemSections.get(position.getIndex()));
            } else {
                label = sections.get(position.getIndex());
            }
            name = Character.toString(BaseTextUtils.getAlphabetTrackItem(label));
        }

        return name;
    }

    @Override
    public int getScrollPosition(int childposition, int groupposition) {
        // The group position is ignored; the child position is used unchanged.
        return childposition;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * Identity mapping that marks every position as an item row; subclasses that add extra rows
     * can override it together with translatePositionBack.
     */
    public Position getTranslatedPosition(int position) {
        return new Position(1, position);
    }

    public int translatePositionBack(int position) {
        return position;
    }

    /**
     * Null input gives null. The order of items is preserved. For example, the text "ca" matches
     * an item whose toString is "Front Camera".
     */
    protected ArrayList<T> applyFilter(List<T> list) {
        ArrayList<T> filtered = null;

        if (list != null) {
            if (constraint == null || constraint.length() == 0) {
                filtered = new ArrayList<T>(list);
            } else {
                filtered = new ArrayList<T>();

                String lowerCaseConstraint = constraint.toString().toLowerCase();
                for (int i = 0, l = list.size(); i < l; i++) {
                    T filterItem = list.get(i);
                    String valueText = filterItem.toString().toLowerCase();

                    // Match against the whole value
                    if (valueText.contains(lowerCaseConstraint)) {
                        filtered.add(filterItem);
                    }
                }
            }
        }

        return filtered;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // The constraint is stored on the adapter so later appends are filtered the same
                // way.
                SimpleListAdapter.this.constraint = constraint;

                // Filtering always starts from the master list, so a shorter search text after a
                // longer one brings hidden items back.
                filterResults.values = applyFilter(all);

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Uses the no-reload path, so the master list and selection survive and only the
                // visible list and index are replaced.
                setList((ArrayList<T>) results.values, false);
                notifyDataSetChanged();
            }
        };
    }
    
    public void onCheckBoxClick(T entry, boolean select) {
		boolean alreadySelected = selected.contains(entry);
		// Acts only when the requested state differs from the current one, so an entry is never
		// added twice and onSelectEntry fires once per real change.
		if ((select && !alreadySelected) || (!select && alreadySelected)) {
			if (select) {
				selected.add(entry);
			} else {
				selected.remove(entry);
			}
            onSelectEntry();
		}
	}
	
	/**
	 * Returns the live list, so changes made by callers affect the adapter's selection.
	 */
	public List<T> getSelected() {
		return selected;
	}

    @Override
    public void onSectionChangeFinish() {
    }

    protected String prepareSectionLabel(int position) {
        String label = list.get(position).toString();

        // A row's section is the single character that BaseTextUtils derives from its toString.
        return Character.toString(BaseTextUtils.getAlphabetTrackItem(label));
    }

    /**
     * Orders items by their section character first, then by the full text ignoring case, which
     * keeps rows of one section together as updateIndexer needs.
     */
    @Override
    public int compare(T lhs, T rhs) {
        String leftString = lhs.toString();
        String rightString = rhs.toString();

        Character leftAlphabet = BaseTextUtils.getAlphabetTrackItem(leftString);
        Character rightAlphabet = BaseTextUtils.getAlphabetTrackItem(rightString);

        int result = leftAlphabet.compareTo(rightAlphabet);

        if (result == 0 && leftString != null) {
            result = leftString.compareToIgnoreCase(rightString);
        }

        return result;
    }

    protected abstract void onSelectEntry();
}

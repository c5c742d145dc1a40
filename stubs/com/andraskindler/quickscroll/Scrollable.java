// Stand-in for QuickScroll's Scrollable (a changed copy of com.andraskindler.quickscroll, not served): what the scroller asks the adapter.
package com.andraskindler.quickscroll;

public interface Scrollable {

    /** Text shown in the popup while the list is at this position. */
    String getIndicatorForPosition(int childposition, int groupposition);

    /** List position to jump to for this scroller position. */
    int getScrollPosition(int childposition, int groupposition);

    /** List position of the first entry under this section label. */
    int getPositionForSection(String section);

    /** Every section label the scroller's track can show. */
    String[] getAllSections();

    /** Called when a drag on the scroller ends. */
    void onSectionChangeFinish();
}

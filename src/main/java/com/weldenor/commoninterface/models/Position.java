package com.weldenor.commoninterface.models;

/**
 * Class for getting position of viewType and object index for listAdapter item with index 'pos'
 * 'viewType' is the same as in 'getItemViewType' of listAdapter
 * 'index' is index of object in listAdapter.
 */
public class Position {
    /**
     * View type codes; HEADER, ITEM and EMPTY must stay distinct because they are compared against
     * the adapter's view types.
     */
    public static final int HEADER = 0;
    public static final int ITEM = 1;
    public static final int EMPTY = 2;
    int viewType;
    int index;

    public Position(int viewType, int index) {
        this.viewType = viewType;
        this.index = index;
    }

    public int getViewType() {
        return viewType;
    }

    public int getIndex() {
        return index;
    }
}

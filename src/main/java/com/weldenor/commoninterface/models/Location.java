/*
 * Holds a browsing location made of a path string, a directory string and a scroll index. It has a
 * copy constructor and value equality over all three fields.
 */
package com.weldenor.commoninterface.models;

public class Location {
    /**
     * Sentinel meaning no scroll position is stored. Locations built from a path and dir start
     * with it.
     */
    public static final int NO_SCROLL_INDEX = -1;
    private String path;
    private String dir;
    private int scrollIndex;

    public Location(String path, String dir) {
        this.path = path;
        this.dir = dir;
        scrollIndex = NO_SCROLL_INDEX;
    }

    /**
     * Copies all three fields, so changing the copy's scroll index leaves the source unchanged.
     * The strings are shared references.
     */
    public Location(Location l) {
        this.path = l.path;
        this.dir = l.dir;
        this.scrollIndex = l.scrollIndex;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public int getScrollIndex() {
        return scrollIndex;
    }

    public void setScrollIndex(int scrollIndex) {
        this.scrollIndex = scrollIndex;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (this == obj) {
            ret = true;
        } else if (obj != null && getClass() == obj.getClass()) {
            Location other = (Location) obj;
            // Null-safe comparison: two null dirs or two null paths count as equal. The scroll
            // index must also match, so the same path at a different scroll is a different
            // location.
            ret = (dir != null ? dir.equals(other.dir) : other.dir == null) &&
                    (path != null ? path.equals(other.path) : other.path == null) &&
                    scrollIndex == other.scrollIndex;
        }
        return ret;
    }
}

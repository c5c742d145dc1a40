package com.weldenor.aladdinmobile.view;

/**
 * Notified when the dashboard content starts and stops scrolling.
 */
public interface OnDashboardScrollListener {

    /**
     * Called when scrolling starts.
     */
    void startScrolling();

    /**
     * Called when scrolling stops.
     */
    void stopScrolling();
}

/*
 * Contract for cameras exposing a settable int through getHMId and setHMId.
 */
package com.weldenor.aladdincore.model;

public interface HomeMonitorCamera {

	int getHMId ();
	void setHMId (int hmid);
}

/*
 * Contract for a readable and settable double power consumption value.
 */
package com.weldenor.aladdincore.model;

public interface PowerMonitor {


	double  getPowerConsumption ();
	void setPowerConsumption (double powerConsumption);

}

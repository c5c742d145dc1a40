/*
 * Getters and setters for temperature, humidity and light-intensity readings, plus a flag for
 * whether temperature is available.
 */
package com.weldenor.aladdincore.model;

public interface ClimateMonitor {
	public double getTemperature();
	
	public double getHumidity();
	
	public void setTemperature(double value);
	
	public void setHumidity(double value);

	public void setLightIntensity(double value);

	public double getLightIntensity();

	public boolean hasTemperature();
}

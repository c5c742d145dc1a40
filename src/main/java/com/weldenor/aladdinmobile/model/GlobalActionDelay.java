package com.weldenor.aladdinmobile.model;

/**
 * {@link GlobalAction} to wait a delay time between some actions
 */
public class GlobalActionDelay extends GlobalAction {

	public GlobalActionDelay(String id) {
		super(id);
		
		// The slider runs from 1 to 300 seconds in steps of 1 with a default of 1, and the
		// sublabels mark 1 sec, 2.5 min and 5 min.
		this.command = "{\"params\":[{\"type\":\"slider\",\"label\":\"Delay in seconds\",\"max\":\"300\",\"sublabel3\":\"5 min\",\"step\":\"1\",\"min\":\"1\",\"name\":\"delay\",\"suffix\":\"\",\"default\":\"1\",\"sublabel2\":\"2.5 min\",\"sublabel1\":\"1 sec\"}],\"name\":\"delay\",\"label\":\"Delay\"}";
		this.name = "Delay";
	}

}

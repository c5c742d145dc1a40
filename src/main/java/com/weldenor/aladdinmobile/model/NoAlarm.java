/*
 * Holds one quiet period as start and end strings plus a weekday flag array, stored by reference.
 * Each instance takes the next id from a static counter starting at 1. Equality and hash use only
 * that id.
 */
package com.weldenor.aladdinmobile.model;

public class NoAlarm {

	private static int idGen = 1;
	public int id;
	public String start;
	public String end;
	public boolean[] weekdays;

	private static int nextId()
	{
		return NoAlarm.idGen++;
	}

	public NoAlarm(String startTime, String endTime, boolean[] weekdays)
	{
		this.id = NoAlarm.nextId();
		this.start = startTime;
		this.end = endTime;
		this.weekdays = weekdays;
	}

	public NoAlarm() {
		this.id = NoAlarm.nextId();
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NoAlarm other = (NoAlarm) obj;
		if (id != other.id)
			return false;
		return true;
	}

}

package com.weldenor.aladdinmobile.model;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.Scene;
import com.weldenor.commoninterface.utils.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Scheduler to make an specific action at fixed time and at specific days.
 */
public class Scheduler implements Serializable {
	
	private final static String WHEN_FORMAT = "HH:mm";

	private static final long serialVersionUID = -3602441692836614291L;

	/**
	 * Scheduler name
	 */
	private String name;
	
	/**
	 * Is the scheduler active?
	 */
	private boolean active;
	
	/**
	 * Time in WHEN_FORMAT to fire it
	 */
	private String when;
	
	/**
	 * Represent the days of the week to fire the action: MONDAY - TUESDAY - WEDNESDAY - THURSDAY - FRIDAY - SATURDAY - SUNDAY
	 */
	private boolean[] repeatDays;
	
	/**
	 * Object to link with scene/device
	 */
	private Command command;

	/**
	 * {@link Command} associated
	 * @return
	 */
	public Command getCommand() {
		return command;
	}

	/**
	 * Set {@link Command} associated
	 * @param command
	 */
	public void setCommand(Command command) {
		this.command = command;
	}
	
	/**
	 * Get name of the scheduler
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set name of the scheduler
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Is a scene?
	 * @return
	 */
	public boolean isScene() {
		return command != null && command.getTarget().equals("scene");
	}

	/**
	 * Get firing time in WHEN_FORMAT format
	 * @return
	 */
	public String getWhen() {
		return when;
	}

	/**
	 * Set firing time in WHEN_FORMAT format
	 * @param when
	 */
	public void setWhen(String when) {
		this.when = when;
	}

	/**
	 * Get repeat days of the week: MONDAY at 0 - TUESDAY at 1 - WEDNESDAY at 2 - THURSDAY at 3
	 * - FRIDAY at 4 - SATURDAY at 5 - SUNDAY at 6
	 * @return
	 */
	public boolean[] getRepeatDays() {
		return repeatDays;
	}

	/**
	 * Set repeat days of the week: true if is repeating on this day
	 * (MONDAY at 0 - TUESDAY at 1 - WEDNESDAY at 2 - THURSDAY at 3
	 * - FRIDAY at 4 - SATURDAY at 5 - SUNDAY at 6)
	 * @param repeatDays
	 */
	public void setRepeatDays(boolean[] repeatDays) {
		this.repeatDays = repeatDays;
	}

	/**
	 * Set scheduler as active/inactive
	 * @param active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Is the scheduler active?
	 * @return
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Time when will fire again in millis (long unix-timestamp)
	 * @return
	 */
	public long getNextInMillis() {
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		int today = cal.get(Calendar.DAY_OF_WEEK);
		
		// 0 for monday - 6 for sunday
		today = (today - 2 + 7) % 7;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(WHEN_FORMAT,
				Locale.US);
		try {
			Date when = simpleDateFormat.parse(this.when);

			Calendar whenCal = Calendar.getInstance();
			whenCal.setTime(when);

			// Only the times of day are compared; now is reformatted through HH:mm so both dates
			// sit on the same epoch day. A time equal to the current minute counts as already
			// passed.
			if (repeatDays[today] && when.after(simpleDateFormat.parse(simpleDateFormat.format(now)))) {
				// This is this period
			} else {
				boolean search = true;

				int tomorrow = today;

				// The array must have seven entries. When only today is set, or no day at all, it
				// lands on the same weekday next week, seven days ahead.
				while (search) {
					tomorrow++;
					search = !repeatDays[tomorrow % 7] && tomorrow < today + 7;
				}

				cal.add(Calendar.DATE, tomorrow - today);
			}

			// Seconds and milliseconds are left at their current values.
			cal.set(Calendar.HOUR_OF_DAY,
					whenCal.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, whenCal.get(Calendar.MINUTE));
		} catch (ParseException e) {
			// On a parse error the returned time is the current time.
			Log.w("Scheduler", e.getLocalizedMessage());
		}

		return cal.getTime().getTime();
	}
	
	/**
	 * Get scene associated
	 * @return
	 */
	public Scene getScene() {
		return this.command.getScene();
	}

	/**
	 * Get device associated
	 * @return
	 */
	public Device getDevice() {
		return this.command.getDevice();
	}

	/**
	 * Get name of the target. Scene or device name.
	 * @return
	 */
	public String getTargetName() {
		if (isScene()) {
			return getCommand().getLabel();
		} else {
			Device device = getDevice();
			if(device != null) {
				return device.getName();
			} else {
				return "";
			}
		}
	}

	/**
	 * Get icon name of the target. Scene or device icon name.
	 * @return
	 */
	public String getIconName() {
		if (isScene()) {
			Scene scene = getScene();
			if(scene != null) {
				return scene.getIconName();
			} else {
				return "";
			}
		} else {
			Device device = getDevice();
			if(device != null) {
				if(device.getDeviceClass().equals("camera")) {
					return "camera";
				} else {
					return "switch_eu";
				}
			} else {
				return "";
			}
		}
	}

	/**
	 * Remove action and program of this scheduler
	 */
	public void clearAction() {
		command.setParams(null);
		command.setArgs(null);
		command.setScene(null);
		command.setLabel(null);
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Scheduler) {
			Scheduler s2 = (Scheduler) o;
			// Every field must be non-null; the repeat days are compared over the length of the
			// other array.
			return this.name.equals(s2.name) && this.active == s2.active && this.when.equals(s2.when)
					&& this.command.equals(s2.command) && hasRepeatDays(s2.repeatDays);
		}

		return false;
	}

	/**
	 * Has the days repeated?
	 * @param repeatDays days repeated to check
	 * @return
	 */
	private boolean hasRepeatDays(boolean[] repeatDays) {
		for (int i = 0; i < repeatDays.length; i++) {
			if (this.repeatDays[i] != repeatDays[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copy this scheduler
	 * @return
	 */
	public Scheduler copy() {
		Scheduler scheduler = new Scheduler();

		scheduler.name = this.name;
		scheduler.active = this.active;
		scheduler.repeatDays = new boolean[this.repeatDays.length];
		for (int i = 0; i < this.repeatDays.length; i++) {
			scheduler.repeatDays[i] = this.repeatDays[i];
		}
		scheduler.when = this.when;
		// command must be non-null; the command is copied deeply, through its copy method.
		scheduler.command = this.command.copy();

		return scheduler;
	}

	/**
	 * Is this scheduler has the same target?
	 * @param targetID id of scene or device to check
	 * @return
	 */
	public boolean isSameTarget(String targetID) {
		return this.command.getTargetId().equals(targetID);
	}

}

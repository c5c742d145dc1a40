package com.weldenor.aladdinmobile.model;

import com.weldenor.aladdinmobile.view.ActivityCircleView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Group schedulers by scene or device related
 */
public class SchedulerGroup implements Serializable {

	private static final long serialVersionUID = -3602441692836614292L;

	/**
	 * Target id
	 */
	private String targetId;

	/**
	 * Target type: scene or device
	 */
	private String target;

	/**
	 * Schedulers associated
	 */
	private List<Scheduler> schedulers;

	/**
	 * Constructor
	 */
	public SchedulerGroup() {
	}

	/**
	 * Constructor
	 * @param scheduler {@link Scheduler} first scheduler
	 */
	public SchedulerGroup(Scheduler scheduler) {
		// The group takes its target from the first scheduler; its command must be non-null.
		this.targetId = scheduler.getCommand().getTargetId();
		this.target = scheduler.getCommand().getTarget();
		schedulers = new ArrayList<Scheduler>();
		schedulers.add(scheduler);
	}

	/**
	 * Get scene or device id
	 * @return
	 */
	public String getTargetId() {
		return targetId;
	}

	/**
	 * Set scene of device id
	 * @param targetId
	 */
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	/**
	 * Get scene or device
	 * @return
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * Set scene or device
	 * @param target
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Get schedulers associated
	 * @return
	 */
	public List<Scheduler> getSchedulers() {
		return schedulers;
	}

	/**
	 * Set schedulers associated
	 * @param schedulers
	 */
	public void setSchedulers(List<Scheduler> schedulers) {
		this.schedulers = schedulers;
	}

	/**
	 * Check if is a scene or a devices group
	 * @return true if is a scene, false if it is a device
	 */
	public boolean isScene() {
		// target must be non-null; groups made by the empty constructor need setTarget first.
		return target.equals("scene");
	}

	/**
	 * Has just one Scheduler?
	 * @return
	 */
	public boolean isSingle() {
		return schedulers != null && schedulers.size() == 1;
	}

	/**
	 * Get group state activity: Active / Inactive / Partially Active
	 * @return State of activity
	 */
	public ActivityCircleView.ActivityState getState() {
		int active = 0;
		int inactive = 0;

		// This stops at the first mix of active and inactive; an empty list gives INACTIVE.
		for (Scheduler scheduler : schedulers) {
			if (scheduler.isActive()) {
				active++;
			} else {
				inactive++;
			}

			if (active > 0 && inactive > 0) {
				return ActivityCircleView.ActivityState.PARTIALLY_ACTIVE;
			}
		}

		return active > 0 ? ActivityCircleView.ActivityState.ACTIVE : ActivityCircleView.ActivityState.INACTIVE;
	}

	/**
	 * Get name of the group: scheduler name if it is a single group, target name otherwise.
	 * @return
	 */
	public String getName() {
		if (schedulers.size() > 0) {
			Scheduler scheduler = schedulers.get(0);

			// A single scheduler shows its own name, while several show the shared target name.
			return isSingle() ? scheduler.getName() : scheduler.getTargetName();
		} else {
			return "";
		}
	}

	/**
	 * Get target name
	 * @return
	 */
	public String getTargetName() {
		if (schedulers.size() > 0) {
			Scheduler scheduler = schedulers.get(0);

			return scheduler.getTargetName();
		} else {
			return "";
		}
	}
	
	/**
	 * Return icon name of associated device or scene
	 * @return
	 */
	public String getIconName() {
		if (schedulers.size() > 0) {
			Scheduler scheduler = schedulers.get(0);

			return scheduler.getIconName();
		} else {
			return "";
		}
	}

}

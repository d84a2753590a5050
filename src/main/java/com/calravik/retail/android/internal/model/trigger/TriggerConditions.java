/*
 * Holds a trigger's conditions: a list of geofences plus an optional priority, beacon rules,
 * timestamp, description, minimum and maximum counts and active flag. The constructor sets them
 * once and the getters return them unchanged.
 */
package com.calravik.retail.android.internal.model.trigger;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

public class TriggerConditions {
	private final List<Geofence> items;

	private final Optional<Integer> priority;
	private final Optional<List<Beacon>> rules;
	private final Optional<Long> timestamp;
	private final Optional<String> description;
	private final Optional<Integer> minCount;
	private final Optional<Integer> maxCount;

	private final Optional<Boolean> active;

	/**
	 * Keeps the references as given, with no null checks or copies, so the geofence list stays
	 * shared with the caller.
	 */
	public TriggerConditions(final List<Geofence> items, final Optional<Integer> priority, final Optional<List<Beacon>> rules, final Optional<Long> timestamp,
			 final Optional<String> description, final Optional<Integer> minCount, final Optional<Integer> maxCount, final Optional<Boolean> active) {
		this.items = items;
		this.priority = priority;
		this.rules = rules;
		this.timestamp = timestamp;
		this.description = description;
		this.minCount = minCount;
		this.maxCount = maxCount;
		this.active = active;
	}

	public final List<Geofence> getItems() {
		return this.items;
	}

	public final Optional<Integer> getPriority() {
		return this.priority;
	}

	public final Optional<List<Beacon>> getRules() {
		return this.rules;
	}

	public final Optional<Long> getTimestamp() {
		return this.timestamp;
	}

	public final Optional<String> getDescription() {
		return this.description;
	}

	/**
	 * Returns the description, the same object as getDescription.
	 */
	public final Optional<String> description() {
		return this.description;
	}

	public final Optional<Integer> getMinCount() {
		return this.minCount;
	}

	public final Optional<Integer> getMaxCount() {
		return this.maxCount;
	}

	public final Optional<Boolean> getActive() {
		return this.active;
	}

	/**
	 * Returns the active flag, the same object as getActive.
	 */
	public final Optional<Boolean> active() {
		return this.active;
	}
}

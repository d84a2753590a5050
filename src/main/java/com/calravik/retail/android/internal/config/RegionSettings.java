/*
 * Holds one region's settings: a label, trigger events, a coordinate, a radius, an optional
 * timeout, message and enabled flag, string extras and tags. The constructor sets them once and
 * the getters return them unchanged. The class also publishes a fixed list of ten setting key
 * names.
 */
package com.calravik.retail.android.internal.config;

import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class RegionSettings {
	/**
	 * Ten key names wrapped as unmodifiable, so add or remove on this list throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> REGION_KEYS;

	static {
		final List<String> tmp = new ArrayList<String>(6);
		tmp.add("version2response");
		tmp.add("regionExit");
		tmp.add("cooldownGroups");
		tmp.add("cooldownOverride");
		tmp.add("landingPage");
		tmp.add("resendability");
		tmp.add("geotrigger");
		tmp.add("suspend");
		tmp.add("applink");
		tmp.add("segmentationIds");
		REGION_KEYS = Collections.unmodifiableList(tmp);
	}

	/**
	 * The same list instance as REGION_KEYS, not a copy, so both names always hold the same ten
	 * entries.
	 */
	public static final List<String> TRIGGER_TYPES = REGION_KEYS;

	private final String label;
	private final Collection<Event> triggers;
	private final Coordinate config;
	private final float radius;
	private final Optional<Long> timeout;
	private final Optional<String> message;
	private final Optional<Boolean> enabled;
	private final Map<String, String> extras;
	private final Collection<String> tags;

	/**
	 * Stores each reference as given, with no null checks or copies, so later changes a caller
	 * makes to the passed collections or map show through the getters.
	 */
	public RegionSettings(final String label, final Collection<Event> triggers, final Coordinate config, final float radius, final Optional<Long> timeout, final Optional<String> message,
			  final Optional<Boolean> enabled, final Map<String, String> extras, final Collection<String> tags) {
		this.label = label;
		this.triggers = triggers;
		this.config = config;
		this.radius = radius;
		this.message = message;
		this.timeout = timeout;
		this.enabled = enabled;
		this.extras = extras;
		this.tags = tags;
	}

	public final String getLabel() {
		return this.label;
	}

	public final Collection<Event> getTriggers() {
		return this.triggers;
	}

	public final Coordinate getConfig() {
		return this.config;
	}

	public final float getRadius() {
		return this.radius;
	}

	/**
	 * Returns the radius, the same value as getRadius.
	 */
	public final float config() {
		return this.radius;
	}

	public final Optional<Long> getTimeout() {
		return this.timeout;
	}

	public final Optional<String> getMessage() {
		return this.message;
	}

	public final Optional<Boolean> getEnabled() {
		return this.enabled;
	}

	public final Map<String, String> getExtras() {
		return this.extras;
	}

	/**
	 * Returns the extras map, the same object as getExtras.
	 */
	public final Map<String, String> enabled() {
		return this.extras;
	}

	/**
	 * Returns the tags collection, the same object as getTags.
	 */
	public final Collection<String> extras() {
		return this.tags;
	}

	public final Collection<String> getTags() {
		return this.tags;
	}
}

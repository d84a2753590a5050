/*
 * Adds an optional value of any type to a ValueFilter and includes it in equality and hashing on
 * top of the parent's flag, pattern and fallback.
 */
package com.calravik.retail.android.internal.model.trigger;

import com.calravik.retail.android.internal.util.Optional;

public final class TypedFilter<T> extends ValueFilter {
	private final Optional<T> value;

	public TypedFilter(final boolean negated, final Optional<T> value, final Optional<String> pattern, final Optional<String> fallback) {
		super(negated, pattern, fallback);
		this.value = value;
	}

	public final Optional<T> getValue() {
		return this.value;
	}

	@Override
	public final boolean equals(final Object o) {
		if(this==o) {
			return true;
		}
		// Because getClass must match exactly, a TypedFilter never equals a plain ValueFilter,
		// even when all shared fields match.
		if(o == null || getClass()!=o.getClass()) {
			return false;
		}
		if(!super.equals(o)) {
			return false;
		}

		final TypedFilter<?> that = (TypedFilter<?>) o;

		if(this.value != null ? !this.value.equals(that.value) : that.value != null) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		int result = super.hashCode();
		// For example, a parent hash of 961 and a null value give 31*961 = 29791.
		result = 31*result+(this.value != null ? this.value.hashCode() : 0);
		return result;
	}
}

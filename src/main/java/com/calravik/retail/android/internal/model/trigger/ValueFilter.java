/*
 * Holds a negation flag together with an optional pattern and an optional fallback string, and
 * compares filters field by field through equals and hashCode.
 */
package com.calravik.retail.android.internal.model.trigger;

import com.calravik.retail.android.internal.util.Optional;

public class ValueFilter {
	private final boolean negated;
	private final Optional<String> pattern;
	private final Optional<String> fallback;

	public ValueFilter(final boolean negated, final Optional<String> pattern, final Optional<String> fallback) {
		this.negated = negated;
		this.pattern = pattern;
		this.fallback = fallback;
	}

	public final boolean isNegated() {
		return this.negated;
	}

	public final Optional<String> getPattern() {
		return this.pattern;
	}

	public final Optional<String> getFallback() {
		return this.fallback;
	}

	@Override
	public boolean equals(final Object o) {
		if(this==o) {
			return true;
		}
		// The exact class match keeps subclasses such as TypedFilter from equalling a ValueFilter.
		if(o == null || getClass()!=o.getClass()) {
			return false;
		}

		final ValueFilter that = (ValueFilter) o;

		if(this.negated != that.negated) {
			return false;
		}
		// Null fields are allowed here: two nulls compare equal, but null against a non-null
		// Optional does not.
		if(this.fallback != null ? !this.fallback.equals(that.fallback) : that.fallback != null) {
			return false;
		}
		if(this.pattern != null ? !this.pattern.equals(that.pattern) : that.pattern != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// For example, a negated filter with null pattern and fallback starts at 1, then 31*1+0 =
		// 31, then 31*31+0 = 961.
		int result = (this.negated ? 1 : 0);
		result = 31*result+(this.pattern != null ? this.pattern.hashCode() : 0);
		result = 31*result+(this.fallback != null ? this.fallback.hashCode() : 0);
		return result;
	}
}

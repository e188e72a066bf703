package biz.brarorex.pcng.domain;

import java.util.Objects;

/**
 * Base of two-part embedded keys: holds the two components and compares keys by both of them.
 * Subclasses map the components through their own named getters and setters.
 *
 * @param <A> type of the first component
 * @param <B> type of the second component
 */
public abstract class CompositeKey<A, B> {

	private A _first;
	private B _second;

	protected A getFirst() {
		return _first;
	}

	protected void setFirst(final A first) {
		_first = first;
	}

	protected B getSecond() {
		return _second;
	}

	protected void setSecond(final B second) {
		_second = second;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final CompositeKey<?, ?> other = (CompositeKey<?, ?>) obj;
		return Objects.equals(_first, other._first) && Objects.equals(_second, other._second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_first, _second);
	}
}

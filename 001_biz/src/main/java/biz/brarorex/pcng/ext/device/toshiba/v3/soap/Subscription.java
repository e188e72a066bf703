/*
 * Immutable, serializable value holding the three identifiers of an event subscription. Two
 * instances are equal when all three fields match, with null matching null, and hashCode uses the
 * same fields so equal instances hash alike.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import java.io.Serializable;
import java.util.Objects;

public final class Subscription implements Serializable {
	private static final long serialVersionUID = 6024172673388667949L;

	final String fromId;
	final String operationId;
	final String subscriptionId;

	public Subscription(final String fromId, final String operationId, final String subscriptionId) {
		this.fromId = fromId;
		this.operationId = operationId;
		this.subscriptionId = subscriptionId;
	}

	@Override
	public String toString() {
		return "Subscription{"
				+ "fromId=" + fromId
				+ ", operationId=" + operationId
				+ ", subscriptionId=" + subscriptionId
				+ '}';
	}

	@Override
	public int hashCode() {
		// Folds each field's hash with multiplier 37 from seed 7, using exactly the fields equals
		// compares.
		int hash = 7;
		hash = 37 * hash + Objects.hashCode(this.fromId);
		hash = 37 * hash + Objects.hashCode(this.operationId);
		hash = 37 * hash + Objects.hashCode(this.subscriptionId);
		return hash;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, which is sufficient since the class is final.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Subscription other = (Subscription) obj;
		if (!Objects.equals(this.fromId, other.fromId)) {
			return false;
		}
		if (!Objects.equals(this.operationId, other.operationId)) {
			return false;
		}
		return Objects.equals(this.subscriptionId, other.subscriptionId);
	}
}

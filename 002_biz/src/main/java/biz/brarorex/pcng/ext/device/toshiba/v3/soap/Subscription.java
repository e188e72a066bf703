/*
 * Immutable, serializable value holding three subscription identifiers. Equality and hashing use
 * all three fields, so the object can serve as a map key or set member.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import java.io.Serializable;
import java.util.Objects;

public final class Subscription implements Serializable {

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
        return "Subscription{" +
                "fromId=" + fromId +
                ", operationId=" + operationId +
                ", subscriptionId=" + subscriptionId +
                '}';
    }

    @Override
    public int hashCode() {
        // Starts from 7 and multiplies by 37 per field; a null field contributes 0 through
        // Objects.hashCode.
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.fromId);
        hash = 37 * hash + Objects.hashCode(this.operationId);
        hash = 37 * hash + Objects.hashCode(this.subscriptionId);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Subscription other = (Subscription) obj;
        // Fields are compared null-safely, so two subscriptions with the same null fields are
        // equal, matching hashCode.
        if (!Objects.equals(this.fromId, other.fromId)) {
            return false;
        }
        if (!Objects.equals(this.operationId, other.operationId)) {
            return false;
        }
        if (!Objects.equals(this.subscriptionId, other.subscriptionId)) {
            return false;
        }
        return true;
    }
}

/*
 * Declares an attribute type contract that adds modification ticks and a propagate flag to
 * timestamp auditing.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.util.TimestampAuditable;

public interface AttributeType extends TimestampAuditable {

    public long getModifiedTicks();

    public void setModifiedTicks(long ticks);

    public boolean isPropagate();

    public void setPropagate(boolean propagate);
}

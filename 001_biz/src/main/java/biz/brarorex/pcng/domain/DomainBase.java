/*
 * Holds the numeric id behind the Domain accessors for serializable domain objects and builds
 * toString helpers.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class DomainBase implements Serializable, Domain {
  private static final long serialVersionUID = -8672227274581710661L;

  private long _id;

  @Override
  public long getId() {
    return _id;
  }

  @Override
  public void setId(long id) {
    _id = id;
  }

  @Override
  public boolean isPersistent() {
    // Id 0, the field default, means not persistent; any other value, negative ones included,
    // counts as persistent.
    return getId() != 0;
  }

  protected final ToStringBuilder createToStringBuilder() {
    return ObjectUtils.createToStringBuilder(this);
  }

  protected static String getTypeName(final Class<?> cl) {
    return cl.getSimpleName();
  }
}

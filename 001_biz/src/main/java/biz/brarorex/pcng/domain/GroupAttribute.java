/*
 * Holds one group attribute row in tbl_group_attribute as an embeddable value, created by
 * Group.create with its key, value and propagate flag. Its getters override AttributeBase only to
 * add mappings: the value goes in attrib_value, the modification ticks are required, and the
 * propagate flag is stored as Y/N and indexed together with the ticks.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.hibernate.type.YesNoConverter;

@Embeddable
@Table(name = "tbl_group_attribute", indexes = {
    @Index(name = "ix_group_attribute_modified", columnList = "modified_ticks,propagate") })
public class GroupAttribute extends AttributeBase {

  private static final long serialVersionUID = 2119072239798808973L;

  // No-argument constructor used by JPA when it loads embedded values.
  public GroupAttribute() {
    // empty
  }

  public GroupAttribute(String key, String value, boolean isPropagate) {
    super(key, value, isPropagate);
  }

  @Column(name = "attrib_value")
  @Override
  public String getValue() {
    return super.getValue();
  }

  @Column(nullable = false)
  @Override
  public long getModifiedTicks() {
    return super.getModifiedTicks();
  }

  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  @Override
  public boolean isPropagate() {
    return super.isPropagate();
  }
}

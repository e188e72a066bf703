/*
 * One entry of a scan action's attribute map, embedded in tbl_scan_action_attribute; it adds
 * column mappings to the base getters, with values up to 1000 characters, a required modified
 * tick, and a propagate flag stored as Y/N, indexed together with modified_ticks.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import org.hibernate.type.YesNoConverter;

@Table(name = "tbl_scan_action_attribute", indexes = {
        @Index(name = "ix_scan_action_attribute_modified", columnList = "modified_ticks,propagate") })
@Embeddable
public class ScanActionAttribute extends AttributeBase {

    private static final long serialVersionUID = -3432339615505192858L;

    public ScanActionAttribute() {
    }

    public ScanActionAttribute(String key, String value, boolean isPropagate) {
        super(key, value, isPropagate);
    }

    @Override
    @Column(name = "attrib_value", length = 1000)
    public String getValue() {
        return super.getValue();
    }

    @Override
    @Column(nullable = false)
    public long getModifiedTicks() {
        return super.getModifiedTicks();
    }

    @Override
    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isPropagate() {
        return super.isPropagate();
    }
}

/*
 * JPA entity for one row of tbl_application_property, with the name as primary key and a value
 * column that may be null. The mapping annotations sit on the getters, so JPA uses property access
 * and reads and writes through these getters and setters.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One named internal application value (e.g. subscription data segments), kept apart from the
 * user-editable config.
 */
@Entity
@Table(name = "tbl_application_property")
public class ApplicationProperty {

    private String propertyName;
    private String propertyValue;

    /**
     * No-argument constructor that JPA needs to create instances when it loads rows.
     */
    public ApplicationProperty() {
    }

    public ApplicationProperty(final String propertyName, final String propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    @Id
    @Column(name = "property_name", nullable = false)
    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(final String propertyName) {
        this.propertyName = propertyName;
    }

    @Column(name = "property_value")
    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(final String propertyValue) {
        this.propertyValue = propertyValue;
    }
}

/*
 * Maps a printer attribute as an embeddable value. Its key, value, modified time and propagate
 * flag come from AttributeBase, and the class overrides only the getters to attach column mappings
 * to them.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embeddable;

import org.hibernate.type.YesNoConverter;

@Embeddable
public class PrinterAttribute extends AttributeBase implements com.papercut.server.lang.PrinterAttribute {

    public static final int MAX_VALUE_LENGTH = 1000;

    private static final long serialVersionUID = -1024225760002138370L;

    /**
     * Constructor required by Hibernate
     */
    public PrinterAttribute() {
        // Default constructor required by Hibernate
    }

    public PrinterAttribute(String key, String value, boolean isPropagate) {
        super(key, value, isPropagate);
    }

    /**
     * Values are stored in the attrib_value column, capped at MAX_VALUE_LENGTH (1000) characters.
     */
    @Override
    @Column(name = "attrib_value", length = MAX_VALUE_LENGTH)
    public String getValue() {
        return super.getValue();
    }

    @Override
    @Column(nullable = false)
    public long getModifiedTicks() {
        return super.getModifiedTicks();
    }

    /**
     * YesNoConverter stores the flag as a Y or N character rather than as a boolean column.
     */
    @Override
    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isPropagate() {
        return super.isPropagate();
    }
}

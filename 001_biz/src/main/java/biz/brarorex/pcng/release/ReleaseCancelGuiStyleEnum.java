package biz.brarorex.pcng.release;

import java.util.List;

import org.apache.commons.lang.enums.Enum;

/**
 * Release Cancel GUI Style type-safe enumeration.
 */
public class ReleaseCancelGuiStyleEnum extends Enum {
    /**
     * Link style
     */
    public static final ReleaseCancelGuiStyleEnum LINK = new ReleaseCancelGuiStyleEnum("LINK"); //$NON-NLS-1$

    /**
     * Button style
     */
    public static final ReleaseCancelGuiStyleEnum BUTTON = new ReleaseCancelGuiStyleEnum("BUTTON"); //$NON-NLS-1$

    private static final long serialVersionUID = -1414080413460717871L;

    /**
     * Constructor
     */
    protected ReleaseCancelGuiStyleEnum(String name) {
        // The name registers this constant with the commons-lang Enum for this class; names must
        // be unique.
        super(name);
    }

    /**
     * @param name
     * @return the Enum represented by following string.
     */
    public static ReleaseCancelGuiStyleEnum getEnum(String name) {
        // Returns null when no constant has this name.
        return (ReleaseCancelGuiStyleEnum) getEnum(ReleaseCancelGuiStyleEnum.class, name);
    }

    /**
     * @return The list of enums
     */
    public static List<ReleaseCancelGuiStyleEnum> getEnumList() {
        // Constants come back in declaration order: LINK, then BUTTON.
        return getEnumList(ReleaseCancelGuiStyleEnum.class);
    }
}

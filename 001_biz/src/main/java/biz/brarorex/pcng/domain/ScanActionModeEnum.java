/*
 * Defines the three scan action modes as named commons-lang Enum constants, each flagged with
 * whether it needs extra device configuration. Only interactive and advanced set that flag.
 * Callers turn incoming text back into a constant through valueOf.
 */
package biz.brarorex.pcng.domain;

/**
 * Enumeration for {@link ScanAction} mode.
 * 
 * External device configuration is required for interactive or advanced modes.
 */

public class ScanActionModeEnum extends org.apache.commons.lang.enums.Enum {
    private static final long serialVersionUID = 3023754116719937811L;
    private final boolean isUseConfiguration;
    
    public static final String STANDARD_STRING = "standard";
    public static final String INTERACTIVE_STRING = "interactive";
    public static final String ADVANCED_STRING = "advanced";

    public static final ScanActionModeEnum STANDARD = new ScanActionModeEnum(STANDARD_STRING, false);
    public static final ScanActionModeEnum INTERACTIVE = new ScanActionModeEnum(INTERACTIVE_STRING, true);
    public static final ScanActionModeEnum ADVANCED = new ScanActionModeEnum(ADVANCED_STRING, true);

    /**
     * The commons-lang Enum base registers each name per class, so building another instance with
     * an existing name such as "standard" is rejected.
     */
    public ScanActionModeEnum(String name, boolean isUseConfiguration) {
        super(name);
        this.isUseConfiguration = isUseConfiguration;
    }

    public boolean isUseConfiguration() {
        return isUseConfiguration;
    }

    public boolean isStandard() {
        return STANDARD_STRING.equals(getName());
    }

    public boolean isInteractive() {
        return INTERACTIVE_STRING.equals(getName());
    }

    public boolean isAdvanced() {
        return ADVANCED_STRING.equals(getName());
    }
    
    /**
     * Matches case-insensitively and falls back to STANDARD for anything it does not recognise.
     * For example, "Interactive" gives INTERACTIVE and "scan" gives STANDARD. The name must not be
     * null, because toLowerCase is called on it.
     */
    public static ScanActionModeEnum valueOf(String name) {
        ScanActionModeEnum same;
        switch (name.toLowerCase()) {
            case ADVANCED_STRING:
                same = ADVANCED;
                break;
            case INTERACTIVE_STRING:
                same = INTERACTIVE;
                break;
            default:
                same = STANDARD;
                break;
        }
        return same;
    }

    @Override
    public String toString() {
        return getName();
    }
}

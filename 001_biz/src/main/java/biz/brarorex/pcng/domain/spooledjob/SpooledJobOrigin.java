package biz.brarorex.pcng.domain.spooledjob;

import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

/**
 * Origin of a print job submission.
 * 
 */
public enum SpooledJobOrigin {

    // ----------------------------------------------------------------------
    // Enum body
    // ----------------------------------------------------------------------

    GOOGLE_CLOUD_PRINT("GCP", PrintJobProtocol.GOOGLE_CLOUD_PRINT),
    EMAIL_PRINTING("EMAIL_PRINTING", PrintJobProtocol.EMAIL_PRINTING);

    /**
     * The code is what SpooledJob writes to the info file. Changing a code makes existing info
     * files unreadable.
     */
    private final String _code;
    private final PrintJobProtocol _protocol;

    /**
     * Construct a new enum constant
     * 
     * @param code
     *            code identifier
     * @param protocol
     *            print job protocol of this origin
     */
    private SpooledJobOrigin(String code, PrintJobProtocol protocol) {
        _code = code;
        _protocol = protocol;
    }

    public String getCode() {
        return _code;
    }

    /**
     * The comparison is exact and case-sensitive. Any code not matching a constant, including
     * null, throws IllegalArgumentException.
     */
    public static SpooledJobOrigin valueOfCode(String code) {
        for (final SpooledJobOrigin origin : values()) {
            if (origin.getCode().equals(code)) {
                return origin;
            }
        }
        throw new IllegalArgumentException("Unknown code: " + code);
    }

    /**
     * @param locale
     *            locale to use
     * @return localized name of this origin
     */
    public String getLocalizedName(Locale locale) {
        // The message key is built from the constant name, for example
        // "SpooledJobOrigin.Origin.EMAIL_PRINTING". Renaming a constant requires renaming its
        // message key.
        return Messages.getString(SpooledJobOrigin.class, locale, "SpooledJobOrigin.Origin." + name());
    }

    public PrintJobProtocol getProtocol() {
        return _protocol;
    }

}

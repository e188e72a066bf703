package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Represents the connection protocol used in the print job. For example, standard printing, or Google Cloud Print.
 */
public final class PrintJobProtocol extends LocalizedEnum {

    /**
     * The second argument marks spooled jobs. Among these constants, only GOOGLE_CLOUD_PRINT and
     * EMAIL_PRINTING are spooled.
     */
    public static final PrintJobProtocol GOOGLE_CLOUD_PRINT = new PrintJobProtocol("GOOGLE_CLOUD_PRINT", true);
    public static final PrintJobProtocol WEB_PRINT = new PrintJobProtocol("WEB_PRINT", false);
    public static final PrintJobProtocol EMAIL_PRINTING = new PrintJobProtocol("EMAIL_PRINTING", true);
    public static final PrintJobProtocol MOBILITY_PRINT = new PrintJobProtocol("MOBILITY_PRINT", false);

    public static final PrintJobProtocol STANDARD = new PrintJobProtocol("STANDARD", false);

    private static final long serialVersionUID = 1762003818122362643L;

    /**
     * Package-private and final, so it is set once in the constructor and readable within this
     * package.
     */
    final boolean _spooledJob;

    /**
     * Private constructor in a final class, so the five constants above are the only instances.
     */
    private PrintJobProtocol(String name, boolean spooledJob) {

        super(name);

        _spooledJob = spooledJob;

    }

    /**
     * @return true if jobs of this protocol are spooled jobs.
     */
    public boolean isSpooledJob() {
        return _spooledJob;
    }

    public static PrintJobProtocol getEnum(String name) {
        return (PrintJobProtocol) getEnum(PrintJobProtocol.class, name);
    }

    public static List<PrintJobProtocol> getEnumList() {
        return getEnumList(PrintJobProtocol.class);
    }
}

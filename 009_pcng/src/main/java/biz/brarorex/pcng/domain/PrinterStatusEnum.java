/*
 * Lists printer conditions from OK through faults to UNKNOWN and classifies each as an error or
 * not. It offers name lookup, a name-keyed map, a list and an iterator, all taken from the
 * LocalizedEnum base for this class. Lookup never returns null, because a null from the base
 * becomes UNKNOWN.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrinterStatusEnum extends LocalizedEnum
{
    public static final PrinterStatusEnum OK               = new PrinterStatusEnum("OK");
    public static final PrinterStatusEnum PAPER_JAM        = new PrinterStatusEnum("PAPER_JAM");
    public static final PrinterStatusEnum PAPER_OUT        = new PrinterStatusEnum("PAPER_OUT");
    public static final PrinterStatusEnum PAPER_PROBLEM    = new PrinterStatusEnum("PAPER_PROBLEM");
    public static final PrinterStatusEnum OUTPUT_BIN_FULL  = new PrinterStatusEnum("OUTPUT_BIN_FULL");
    public static final PrinterStatusEnum NOT_AVAILABLE    = new PrinterStatusEnum("NOT_AVAILABLE");
    public static final PrinterStatusEnum NO_TONER         = new PrinterStatusEnum("NO_TONER");
    public static final PrinterStatusEnum OUT_OF_MEMORY    = new PrinterStatusEnum("OUT_OF_MEMORY");
    public static final PrinterStatusEnum OFFLINE          = new PrinterStatusEnum("OFFLINE");
    public static final PrinterStatusEnum DOOR_OPEN        = new PrinterStatusEnum("DOOR_OPEN");
    public static final PrinterStatusEnum USER_INTERVENTION= new PrinterStatusEnum("USER_INTERVENTION");
    public static final PrinterStatusEnum ERROR            = new PrinterStatusEnum("ERROR");
    public static final PrinterStatusEnum UNKNOWN          = new PrinterStatusEnum("UNKNOWN");

    public PrinterStatusEnum(String name)
    {
        super(name);
    }

    /**
     * Compares names rather than identity, so even a separately built instance named "OK" counts
     * as no error. For example, PAPER_JAM gives true, while OK and UNKNOWN give false.
     */
    public boolean isErrorCode()
    {
        // Return true for any status that isn't OK or UNKNOWN
        return !getName().equals(OK.getName()) && !getName().equals(UNKNOWN.getName());
    }

    public static PrinterStatusEnum getEnum(String name)
    {
        PrinterStatusEnum e = (PrinterStatusEnum)getEnum(PrinterStatusEnum.class, name);

        // Callers can use the result without a null check. A null from the base reads as UNKNOWN,
        // which isErrorCode reports as no error.
        return (e == null) ? UNKNOWN : e;
    }

    public static Map<String, PrinterStatusEnum> getEnumMap()
    {
        return getEnumMap(PrinterStatusEnum.class);
    }

    public static List<PrinterStatusEnum> getEnumList()
    {
        return getEnumList(PrinterStatusEnum.class);
    }

    public static Iterator<PrinterStatusEnum> iterator()
    {
        return iterator(PrinterStatusEnum.class);
    }
}

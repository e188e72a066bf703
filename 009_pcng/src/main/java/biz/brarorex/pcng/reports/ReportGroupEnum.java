/*
 * Type-safe enumeration of ten named report grouping options, from NOTHING through single keys
 * such as USER or PRINTER to pairs such as GROUP_AND_USER. Each constant passes its name to
 * LocalizedEnum, and getEnum and getEnumList resolve codes and list constants through it with this
 * class.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 *
 * ReportGroupEnum.java<br>
 * <br>
 * This is the classic Joshua Bloch best-practice enum pattern.<br>
 *
 */
public class ReportGroupEnum extends LocalizedEnum
{
    public static final ReportGroupEnum GROUP                           = new ReportGroupEnum("GROUP");
    public static final ReportGroupEnum GROUP_AND_PRINTER               = new ReportGroupEnum("GROUP_AND_PRINTER");
    public static final ReportGroupEnum GROUP_AND_USER                  = new ReportGroupEnum("GROUP_AND_USER");
    public static final ReportGroupEnum NOTHING                         = new ReportGroupEnum("NOTHING");
    public static final ReportGroupEnum PRINTER                         = new ReportGroupEnum("PRINTER");
    public static final ReportGroupEnum SHARED_ACCOUNT                  = new ReportGroupEnum("SHARED_ACCOUNT");
    public static final ReportGroupEnum SHARED_ACCOUNT_AND_PARENT_ACCOUNT = new ReportGroupEnum("SHARED_ACCOUNT_AND_PARENT_ACCOUNT");
    public static final ReportGroupEnum SHARED_ACCOUNT_AND_PRINTER      = new ReportGroupEnum("SHARED_ACCOUNT_AND_PRINTER");
    public static final ReportGroupEnum SHARED_ACCOUNT_AND_USER         = new ReportGroupEnum("SHARED_ACCOUNT_AND_USER");
    public static final ReportGroupEnum USER                            = new ReportGroupEnum("USER");

    /**
     * Protected, so new constants can be created only in this class, its subclasses or this
     * package.
     */
    protected ReportGroupEnum(final String name)
    {
        super(name);
    }

    /**
     * Delegates to LocalizedEnum with this class and casts the result to ReportGroupEnum.
     */
    public static ReportGroupEnum getEnum(final String reportGroup)
    {
        return (ReportGroupEnum) LocalizedEnum.getEnum(ReportGroupEnum.class, reportGroup);
    }

    @SuppressWarnings("unchecked")
    public static List<ReportGroupEnum> getEnumList()
    {
        return LocalizedEnum.getEnumList(ReportGroupEnum.class);
    }
}

package biz.brarorex.pcng.domain.scan;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * List View As enum for the Scan Action Type for Scan Action List
 */
@SuppressWarnings("unused")
public class ScanActionListViewAsTypeEnum extends LocalizedEnum {

    /**
     * The name string passed here is the one getEnum(String) takes to return this member.
     */
    public static final ScanActionListViewAsTypeEnum USER = new ScanActionListViewAsTypeEnum("USER");
    public static final ScanActionListViewAsTypeEnum GROUP = new ScanActionListViewAsTypeEnum("GROUP");

    private static final long serialVersionUID = 3968552247078188010L;

    public ScanActionListViewAsTypeEnum(final String name) {
        super(name);
    }

    /**
     * Gets the member if found.
     *
     * @param name Name to use to look up member.
     * @return the {@link ScanActionListViewAsTypeEnum} found.
     */
    public static ScanActionListViewAsTypeEnum getEnum(final String name) {
        // The base lookup is given this class, and the cast relies on it returning a member of
        // this type.
        return (ScanActionListViewAsTypeEnum) getEnum(ScanActionListViewAsTypeEnum.class, name);
    }

    /**
     * Return a list of all the members of the enumerator.
     *
     * @return a list of enumeration members.
     */
    public static List<ScanActionListViewAsTypeEnum> getEnumList() {
        return getEnumList(ScanActionListViewAsTypeEnum.class);
    }

}

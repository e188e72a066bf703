/*
 * Localized enumeration of four offline credit policies: no credit, unrestricted, local balance,
 * and local balance with overdraft.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

public class OfflineCreditPolicy extends LocalizedEnum {

    public static final OfflineCreditPolicy NO_CREDIT = new OfflineCreditPolicy("NO_CREDIT");
    public static final OfflineCreditPolicy UNRESTRICTED = new OfflineCreditPolicy("UNRESTRICTED");
    public static final OfflineCreditPolicy USE_LOCAL_BALANCE = new OfflineCreditPolicy("USE_LOCAL_BALANCE");
    public static final OfflineCreditPolicy USE_LOCAL_BALANCE_WITH_OVERDRAFT = new OfflineCreditPolicy("USE_LOCAL_BALANCE_WITH_OVERDRAFT");
    
    private static final long serialVersionUID = -4136034818229723179L;

    /**
     * The private constructor keeps the set of instances to these four constants.
     */
    private OfflineCreditPolicy(String policy) {
        super(policy);
    }

    /**
     * Supplies UNRESTRICTED as the lookup's default, which is not the first constant declared.
     */
    public static OfflineCreditPolicy fromString(String name) {
        return LocalizedEnum.getEnum(OfflineCreditPolicy.class, name, UNRESTRICTED);
    }

}

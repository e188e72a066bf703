/*
 * Localized enumeration of three ways to handle a required account selection while offline: use
 * the offline account, use the personal account, or cancel the job.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

public class OfflineAccountSelectionPolicy extends LocalizedEnum {

    public static final OfflineAccountSelectionPolicy USE_OFFLINE_ACCOUNT_IF_SELECTION_REQUIRED = new OfflineAccountSelectionPolicy("USE_OFFLINE_ACCOUNT_IF_SELECTION_REQUIRED");
    public static final OfflineAccountSelectionPolicy USE_PERSONAL_ACCOUNT_IF_SELECTION_REQUIRED = new OfflineAccountSelectionPolicy("USE_PERSONAL_ACCOUNT_IF_SELECTION_REQUIRED");
    public static final OfflineAccountSelectionPolicy CANCEL_JOB_IF_SELECTION_REQUIRED = new OfflineAccountSelectionPolicy("CANCEL_JOB_IF_SELECTION_REQUIRED");

    private static final long serialVersionUID = 714760315099032233L;

    /**
     * The private constructor keeps the set of instances to the three constants declared above.
     */
    private OfflineAccountSelectionPolicy(String policy) {
        super(policy);
    }

    /**
     * Resolves a name through the three-argument lookup and supplies
     * USE_OFFLINE_ACCOUNT_IF_SELECTION_REQUIRED as its default argument.
     */
    public static OfflineAccountSelectionPolicy fromString(String name) {
        return LocalizedEnum.getEnum(OfflineAccountSelectionPolicy.class, name, USE_OFFLINE_ACCOUNT_IF_SELECTION_REQUIRED);
    }

}

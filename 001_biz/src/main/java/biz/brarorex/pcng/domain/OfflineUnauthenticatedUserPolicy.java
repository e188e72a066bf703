/*
 * Localized enumeration of three policies for an unauthenticated user while offline: use the
 * offline user, cancel, or leave unmanaged.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

public class OfflineUnauthenticatedUserPolicy extends LocalizedEnum {

    public static final OfflineUnauthenticatedUserPolicy USE_OFFLINE_USER = new OfflineUnauthenticatedUserPolicy("USE_OFFLINE_USER");
    public static final OfflineUnauthenticatedUserPolicy CANCEL = new OfflineUnauthenticatedUserPolicy("CANCEL");
    public static final OfflineUnauthenticatedUserPolicy UNMANAGED = new OfflineUnauthenticatedUserPolicy("UNMANAGED");

    private static final long serialVersionUID = 2629714947206772217L;

    /**
     * Private, so only the three constants above exist.
     */
    private OfflineUnauthenticatedUserPolicy(String policy) {
        super(policy);
    }

    /**
     * Resolves a name through the three-argument lookup, with USE_OFFLINE_USER given as the
     * default.
     */
    public static OfflineUnauthenticatedUserPolicy fromString(String name) {
        return LocalizedEnum.getEnum(OfflineUnauthenticatedUserPolicy.class, name, USE_OFFLINE_USER);
    }

}

/*
 * Describes, for each generation of the device, which server-side features apply. Each constant
 * carries seven fixed flags, passed by position to the constructor. Four more capabilities are not
 * stored as flags; they are derived from where the constant sits in the declaration order. That
 * order is compared through the enum's built-in compareTo, which drives both isEqualOrGreaterThan
 * and before.
 */
package biz.brarorex.pcng.ext.device.toshiba;

/**
 * Contains a number of features which need to be handled differently depending on the version of the device.
 */
public enum ToshibaDeviceVersion {

    // Implementation per version, from lower to higher.
    //
    // DO NOT MOVE THE ORDER: isEqualOrGreaterThan AND the "before" METHOD DEPEND ON IT
    //
    V1(/* ldapServerNeeded                */ true,
            /* ldapRequestOnRemoteJob           */ true,
            /* snmpTrapNeeded                   */ true,

            /* balanceOnSessionSupported        */ false,
            /* onlyPersonalAccountSupported     */ true,
            /* quotaSupported                   */ false,
            /* screenLockSupported              */ false),

    /**
     * Against V1, V2 no longer needs the LDAP request on remote jobs or the SNMP trap. It adds
     * balance on session, quota and screen lock, and lifts the personal-account-only limit.
     */
    V2(/* ldapServerNeeded                */ true,
            /* ldapRequestOnRemoteJob           */ false,
            /* snmpTrapNeeded                   */ false,

            /* balanceOnSessionSupported        */ true,
            /* onlyPersonalAccountSupported     */ false,
            /* quotaSupported                   */ true,
            /* screenLockSupported              */ true),

    /**
     * V3 differs from V2 only in not needing an LDAP server. V3 and V4 carry identical flags, so
     * they differ only through the order-based methods below.
     */
    V3(/* ldapServerNeeded                */ false,
            /* ldapRequestOnRemoteJob           */ false,
            /* snmpTrapNeeded                   */ false,

            /* balanceOnSessionSupported        */ true,
            /* onlyPersonalAccountSupported     */ false,
            /* quotaSupported                   */ true,
            /* screenLockSupported              */ true),

    V4(/* ldapServerNeeded                */ false,
            /* ldapRequestOnRemoteJob           */ false,
            /* snmpTrapNeeded                   */ false,

            /* balanceOnSessionSupported        */ true,
            /* onlyPersonalAccountSupported     */ false,
            /* quotaSupported                   */ true,
            /* screenLockSupported              */ true);

    private final boolean ldapServerNeeded;
    private final boolean ldapRequestOnRemoteJob;
    private final boolean snmpTrapNeeded;

    private final boolean balanceOnSessionSupported;
    private final boolean onlyPersonalAccountSupported;
    private final boolean quotaSupported;
    private final boolean screenLockSupported;

    /**
     * Arguments are positional and all of type boolean, so swapping two values in a constant still
     * compiles. The inline labels in each constant must keep matching this parameter order.
     */
    ToshibaDeviceVersion(boolean ldapServerNeeded,
                         boolean ldapRequestOnRemoteJob,
                         boolean snmpTrapNeeded,
                         boolean balanceOnSessionSupported,
                         boolean onlyPersonalAccountSupported,
                         boolean quotaSupported,
                         boolean screenLockSupported) {

        this.ldapServerNeeded = ldapServerNeeded;
        this.ldapRequestOnRemoteJob = ldapRequestOnRemoteJob;
        this.snmpTrapNeeded = snmpTrapNeeded;
        this.balanceOnSessionSupported = balanceOnSessionSupported;
        this.onlyPersonalAccountSupported = onlyPersonalAccountSupported;
        this.quotaSupported = quotaSupported;
        this.screenLockSupported = screenLockSupported;
    }

    public boolean isLdapServerNeeded() {
        return ldapServerNeeded;
    }

    public boolean isSnmpTrapNeeded() {
        return snmpTrapNeeded;
    }

    public boolean isBalanceOnSessionSupported() {
        return balanceOnSessionSupported;
    }

    public boolean isOnlyPersonalAccountSupported() {
        return onlyPersonalAccountSupported;
    }

    public boolean isQuotaSupported() {
        return quotaSupported;
    }

    public boolean isLdapRequestOnRemoteJob() {
        return ldapRequestOnRemoteJob;
    }


    public boolean isScreenLockSupported() {
        return screenLockSupported;
    }

    /**
     * Derived from order rather than a flag, so it is true for V3 and V4 only.
     */
    public boolean isMdsLoginSupported() {
        return isEqualOrGreaterThan(V3);
    }

    public boolean isCardReaderEventSupported() {
        return isEqualOrGreaterThan(V3);
    }

    /**
     * True only for V4, the last constant.
     */
    public boolean isExternalAppAuthSupported() {
        return isEqualOrGreaterThan(V4);
    }

    public boolean isPanelManagementSupported() {
        return isEqualOrGreaterThan(V4);
    }

    /**
     * Enum compareTo subtracts ordinals, so only declaration position matters. For example, V2
     * against V3 gives 1 - 2 = -1, which is false, while V4 against V3 gives 1, which is true.
     */
    private boolean isEqualOrGreaterThan(ToshibaDeviceVersion version) {
        return compareTo(version) >= 0;
    }

    /**
     * This is a strict less-than. V1.before(V1) is false and V1.before(V2) is true.
     */
    public boolean before(ToshibaDeviceVersion version) {
        return !isEqualOrGreaterThan(version);
    }
}

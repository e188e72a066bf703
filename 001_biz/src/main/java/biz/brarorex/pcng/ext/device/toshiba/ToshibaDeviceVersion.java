/*
 * Records which features apply to each device generation. Seven flags are fixed per constant, and
 * four further checks come from declaration order through compareTo, so they answer true from V3
 * or from V4 onward. before is the inverse of that same order check.
 */
package biz.brarorex.pcng.ext.device.toshiba;

/**
 * A summary of differences between the main versions of the Toshiba printer type.
 */
public enum ToshibaDeviceVersion {
  /**
   * Flags follow the constructor order: LDAP server, LDAP request on remote job, SNMP trap,
   * balance on session, personal account only, quota, screen lock. So V1 needs LDAP and SNMP and
   * allows only personal accounts, while V2 keeps the LDAP server and adds balance, quota and
   * screen lock.
   */
  V1(true, true, true, false, true, false, false),
  V2(true, false, false, true, false, true, true),
  V3(false, false, false, true, false, true, true),
  // V3 and V4 share the same flags; they differ only in the version-based checks below.
  V4(false, false, false, true, false, true, true);
  private final boolean ldapServerNeeded;
  private final boolean ldapRequestOnRemoteJob;
  private final boolean snmpTrapNeeded;
  private final boolean balanceOnSessionSupported;
  private final boolean onlyPersonalAccountSupported;
  private final boolean quotaSupported;
  private final boolean screenLockSupported;

  ToshibaDeviceVersion(final boolean ldapServerNeeded,
                       final boolean ldapRequestOnRemoteJob,
                       final boolean snmpTrapNeeded,
                       final boolean balanceOnSessionSupported,
                       final boolean onlyPersonalAccountSupported,
                       final boolean quotaSupported,
                       final boolean screenLockSupported) {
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

  public boolean isMdsLoginSupported() {
    return isEqualOrGreaterThan(V3);
  }

  public boolean isCardReaderEventSupported() {
    return isEqualOrGreaterThan(V3);
  }

  public boolean isExternalAppAuthSupported() {
    return isEqualOrGreaterThan(V4);
  }

  public boolean isPanelManagementSupported() {
    return isEqualOrGreaterThan(V4);
  }
  /**
   * Relies on declaration order, so inserting a constant between existing ones shifts every
   * threshold. For example, V2.compareTo(V3) is negative, so V2.isMdsLoginSupported() returns
   * false while V3 and V4 return true.
   */
  private boolean isEqualOrGreaterThan(ToshibaDeviceVersion version) {
    return this.compareTo(version) >= 0;
  }

  public boolean before(final ToshibaDeviceVersion version) {
    return !isEqualOrGreaterThan(version);
  }
}

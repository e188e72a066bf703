package biz.brarorex.pcng.service.userSync;

/**
 * Config values are compared with these constant names without regard to case, so renaming a
 * constant changes which stored values match.
 */
public enum SyncMethod {

  /**
   * System should auto generate ID
   */
  AUTOGENERATE,
  /**
   * Data provided by external LDAP source
   */
  ADLDAPSYNC,
  /**
   * System should not modify ID
   */
  NONE
}

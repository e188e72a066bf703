package biz.brarorex.pcng.ldap;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The different "schemas" of LDAP servers that we know how to deal with.
 */
public class LdapSchemaType extends LocalizedEnum {

  /** Standard LDAP schema. */
  public static final LdapSchemaType STANDARD_UNIX = new LdapSchemaType("STANDARD_UNIX");

  /** Custom settings specific to Microsoft's Active Directory ldap server. */
  public static final LdapSchemaType ACTIVE_DIRECTORY = new LdapSchemaType("ACTIVE_DIRECTORY");

  /** Custom settings specific to Novell's eDirectory ldap server. */
  public static final LdapSchemaType NOVELL_EDIRECTORY = new LdapSchemaType("NOVELL_EDIRECTORY");

  /** Default schema type. */
  public static final LdapSchemaType DEFAULT_TYPE = LdapSchemaType.STANDARD_UNIX;

  /**
   * Create a new instance with the given name.
   */
  public LdapSchemaType(String name) {
    // Other code compares these by reference, so a new instance with an existing name does not
    // match the constant of that name.
    super(name);
  }

  /**
   * Looks up the schema type with the given name.
   * 
   * @param name the enum name
   * 
   * @return the Enum value matching the passed in name
   */
  public static LdapSchemaType getEnum(String name) {
    return (LdapSchemaType) getEnum(LdapSchemaType.class, name);
  }

  /**
   * Gets a list of all possible enumeration values for this class
   * 
   * @return list containing the enum values
   */
  public static List<LdapSchemaType> getEnumList() {
    // A new list is built on each call, so a caller may change it without affecting later calls.
    List<LdapSchemaType> l = new ArrayList<LdapSchemaType>(getEnumList(LdapSchemaType.class));
    return l;
  }

}

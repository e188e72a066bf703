package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Enumeration used in filtering allowed/denied properties of specific set of actions when searching database
 * 
 */
public class DeniedEnum extends LocalizedEnum {
  private static final long serialVersionUID = -5872269636191557825L;

  /**
   * ANY places no constraint, while ALLOWED and DENIED each pick one side of the allowed/denied
   * property when filtering.
   */
  public static final DeniedEnum ANY = new DeniedEnum("ANY");
  public static final DeniedEnum ALLOWED = new DeniedEnum("ALLOWED");
  public static final DeniedEnum DENIED = new DeniedEnum("DENIED");

  public DeniedEnum(String name) {
    super(name);
  }

  /**
   * Retrieves enumeration based on it's internal value
   * @param name enumeration value
   * @return enumeration
   */
  public static DeniedEnum getEnum(String name) {
    // The lookup is keyed by this class, so the value it returns can be cast to DeniedEnum.
    return (DeniedEnum) getEnum(DeniedEnum.class, name);
  }

  /**
   * @return all enumerations of this type
   */
  @SuppressWarnings("unchecked")
  public static List<DeniedEnum> getEnumList() {
    return getEnumList(DeniedEnum.class);
  }
}

/*
 * Provides a refunded filter with three choices, ANY beside REFUNDED and NOT_REFUNDED.
 * LocalizedEnum supplies lookup by name and the full list of values.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class RefundedEnum extends LocalizedEnum {
  public static final RefundedEnum ANY = new RefundedEnum("ANY");
  public static final RefundedEnum REFUNDED = new RefundedEnum("REFUNDED");
  public static final RefundedEnum NOT_REFUNDED = new RefundedEnum("NOT_REFUNDED");

  private static final long serialVersionUID = 4394532538708285221L;

  public RefundedEnum(String name) {
    super(name);
  }

  public static RefundedEnum getEnum(String name) {
    return (RefundedEnum) getEnum(RefundedEnum.class, name);
  }

  public static List<RefundedEnum> getEnumList() {
    return getEnumList(RefundedEnum.class);
  }
}

/*
 * Defines a yes/no restriction status as the two LocalizedEnum constants YES and NO, with lookup
 * by name and the full list. The protected constructor limits new values to subclasses and this
 * package.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class RestrictionStatusEnum extends LocalizedEnum {

  private static final long serialVersionUID = 7323255881491337256L;

  public static final RestrictionStatusEnum YES = new RestrictionStatusEnum("YES");
  public static final RestrictionStatusEnum NO = new RestrictionStatusEnum("NO");

  protected RestrictionStatusEnum(String name) {
    super(name);
  }

  public static RestrictionStatusEnum getEnum(String name) {
    return (RestrictionStatusEnum) getEnum(RestrictionStatusEnum.class, name);
  }

  public static List<RestrictionStatusEnum> getEnumList() {
    return getEnumList(RestrictionStatusEnum.class);
  }
}

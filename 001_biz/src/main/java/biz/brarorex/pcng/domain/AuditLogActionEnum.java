/*
 * Defines three fixed audit actions as commons-lang Enum constants, each identified by its name
 * string, and looks a constant up by that name.
 */
package biz.brarorex.pcng.domain;

import org.apache.commons.lang.enums.Enum;

public class AuditLogActionEnum extends Enum {
  public static final AuditLogActionEnum CREATE = new AuditLogActionEnum("CREATE");
  public static final AuditLogActionEnum UPDATE = new AuditLogActionEnum("UPDATE");
  public static final AuditLogActionEnum DELETE = new AuditLogActionEnum("DELETE");

  private static final long serialVersionUID = 3284968544758988398L;

  protected AuditLogActionEnum(final String entryAction) {
    super(entryAction);
  }

  /**
   * Returns the constant whose name equals action, or null when no constant has that name, as
   * Enum.getEnum does.
   */
  public static AuditLogActionEnum getEnum(String action) {
    return (AuditLogActionEnum)Enum.getEnum(AuditLogActionEnum.class, action);
  }
}

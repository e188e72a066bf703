/*
 * Type-safe set of six named print-event actions built on the commons-lang Enum base class, which
 * registers each constant by its name so that getEnum, getEnumList and iterator can find it. Two
 * predicates group the actions into a hold/cancel pair and a print/redirect pair.
 */
package biz.brarorex.pcng.domain.event;

import java.util.Iterator;
import java.util.List;

public class PrintEventActionEnum extends org.apache.commons.lang.enums.Enum {
  
  private static final long serialVersionUID = -1931840374801326425L;
  
  public static final PrintEventActionEnum PRINT = new PrintEventActionEnum("PRINT");
  public static final PrintEventActionEnum HOLD = new PrintEventActionEnum("HOLD");
  public static final PrintEventActionEnum CANCEL = new PrintEventActionEnum("CANCEL");
  public static final PrintEventActionEnum REDIRECT = new PrintEventActionEnum("REDIRECT");
  public static final PrintEventActionEnum DENIED = new PrintEventActionEnum("DENIED");
  public static final PrintEventActionEnum ERROR = new PrintEventActionEnum("ERROR");
  
  protected PrintEventActionEnum(String printEventAction) {
    super(printEventAction);
  }
  
  /**
   * Looks up a constant by its exact name; the base class returns null when no constant has that
   * name.
   */
  public static PrintEventActionEnum getEnum(final String printEventAction) {
    return (PrintEventActionEnum) getEnum(PrintEventActionEnum.class, printEventAction);
  }
  
  public static List<PrintEventActionEnum> getEnumList() {
    return getEnumList(PrintEventActionEnum.class);
  }
  
  public static Iterator<PrintEventActionEnum> iterator() {
    return iterator(PrintEventActionEnum.class);
  }
  
  /**
   * Compares by reference, relying on the base class keeping one instance per name.
   */
  public boolean isHoldOrCancel() {
    return this == HOLD || this == CANCEL;
  }

  public boolean isPrintOrRedirect() {
    return this == PRINT || this == REDIRECT;
  }

  @Override
  public String toString() {
    return getName();
  }
  
}

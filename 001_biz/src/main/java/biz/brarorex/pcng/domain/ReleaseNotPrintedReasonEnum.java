/*
 * Lists the reasons a release may not have been printed, TIMEOUT and CANCELLED, plus an ANY
 * choice. Each constant is a LocalizedEnum value, looked up by its name string through getEnum or
 * listed through getEnumList.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class ReleaseNotPrintedReasonEnum extends LocalizedEnum {
  public static final ReleaseNotPrintedReasonEnum ANY = new ReleaseNotPrintedReasonEnum("ANY");
  public static final ReleaseNotPrintedReasonEnum TIMEOUT = new ReleaseNotPrintedReasonEnum("TIMEOUT");
  public static final ReleaseNotPrintedReasonEnum CANCELLED =
      new ReleaseNotPrintedReasonEnum("CANCELLED");

  private static final long serialVersionUID = 1072090925902688957L;

  public ReleaseNotPrintedReasonEnum(String name) {
    super(name);
  }

  public static ReleaseNotPrintedReasonEnum getEnum(String name) {
    return (ReleaseNotPrintedReasonEnum) getEnum(ReleaseNotPrintedReasonEnum.class, name);
  }

  public static List<ReleaseNotPrintedReasonEnum> getEnumList() {
    return getEnumList(ReleaseNotPrintedReasonEnum.class);
  }
}

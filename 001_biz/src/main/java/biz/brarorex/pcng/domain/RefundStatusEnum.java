/*
 * Defines the fixed set of refund statuses as LocalizedEnum constants. Each constant pairs a short
 * code, passed to the superclass, with a separate label for CSV reports. Statuses are looked up by
 * code, and a test reports whether any money has been returned.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class RefundStatusEnum extends LocalizedEnum {
  public static final RefundStatusEnum NOT_CHARGED = new RefundStatusEnum("NC", "NOT_CHARGED");
  public static final RefundStatusEnum NOT_REFUNDED =
      new RefundStatusEnum("N", "NOT_REFUNDED");
  public static final RefundStatusEnum REFUNDED_MANUAL_FULL =
      new RefundStatusEnum("RMF", "MANUAL_REFUND_FULL");
  public static final RefundStatusEnum REFUNDED_MANUAL_PARTIAL =
      new RefundStatusEnum("RMP", "MANUAL_REFUND_PARTIAL");
  public static final RefundStatusEnum REFUNDED_AUTO_FULL =
      new RefundStatusEnum("RAF", "AUTOMATIC_REFUND_FULL");
  public static final RefundStatusEnum REFUNDED_AUTO_PARTIAL =
      new RefundStatusEnum("RAP", "AUTOMATIC_REFUND_PARTIAL");
  public static final RefundStatusEnum REFUND_REQUEST_PENDING =
      new RefundStatusEnum("RRP", "PENDING_REFUND");
  public static final RefundStatusEnum REFUND_REQUEST_REJECTED =
      new RefundStatusEnum("RRR", "REJECTED_REFUND");

  private static final long serialVersionUID = -9135866531338640767L;
  /**
   * A label for CSV report output, kept apart from the code. For example, REFUNDED_AUTO_PARTIAL
   * has the code "RAP" and the label "AUTOMATIC_REFUND_PARTIAL".
   */
  private final String _csvReportRefundStatusName;

  protected RefundStatusEnum(String status, String csvReportRefundStatusName) {
    super(status);
    _csvReportRefundStatusName = csvReportRefundStatusName;
  }
  
  public String getCsvReportRefundStatusName() {
    return _csvReportRefundStatusName;
  }

  public static RefundStatusEnum getEnum(String status) {
    // Looks up by the short code, such as "RRP", not by the CSV label.
    return (RefundStatusEnum) getEnum(RefundStatusEnum.class, status);
  }

  public static List<RefundStatusEnum> getEnumList() {
    return getEnumList(RefundStatusEnum.class);
  }
  
  public boolean isAnyAmountRefunded() {
    // True only for the four manual or automatic, full or partial refund statuses. NOT_CHARGED,
    // NOT_REFUNDED and the pending and rejected requests return false. The comparison is by
    // identity against the shared constants.
    return this == REFUNDED_MANUAL_FULL
        || this == REFUNDED_MANUAL_PARTIAL
        || this == REFUNDED_AUTO_FULL
        || this == REFUNDED_AUTO_PARTIAL;
  }
}

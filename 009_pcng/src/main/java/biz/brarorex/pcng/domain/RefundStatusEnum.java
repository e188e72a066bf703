/*
 * Defines a fixed set of refund status constants on top of LocalizedEnum. Each constant carries a
 * short code passed to the superclass and a separate name kept for CSV report output. getEnum and
 * getEnumList defer to LocalizedEnum's class-based lookup. isAnyAmountRefunded treats the four
 * full or partial refund states, manual or automatic, as refunded.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class RefundStatusEnum extends LocalizedEnum {

    public static final RefundStatusEnum NOT_CHARGED = new RefundStatusEnum("NC", "NOT_CHARGED");
    public static final RefundStatusEnum NOT_REFUNDED = new RefundStatusEnum("N", "NOT_REFUNDED");

    public static final RefundStatusEnum REFUNDED_MANUAL_FULL = new RefundStatusEnum(
            "RMF", "MANUAL_REFUND_FULL");

    public static final RefundStatusEnum REFUNDED_MANUAL_PARTIAL = new RefundStatusEnum(
            "RMP", "MANUAL_REFUND_PARTIAL");

    public static final RefundStatusEnum REFUNDED_AUTO_FULL = new RefundStatusEnum(
            "RAF", "AUTOMATIC_REFUND_FULL");

    public static final RefundStatusEnum REFUNDED_AUTO_PARTIAL = new RefundStatusEnum(
            "RAP", "AUTOMATIC_REFUND_PARTIAL");

    public static final RefundStatusEnum REFUND_REQUEST_PENDING = new RefundStatusEnum(
            "RRP", "PENDING_REFUND");

    public static final RefundStatusEnum REFUND_REQUEST_REJECTED = new RefundStatusEnum(
            "RRR", "REJECTED_REFUND");

    /**
     * Differs from the code passed to the superclass: REFUNDED_MANUAL_FULL, for example, has code
     * RMF and CSV name MANUAL_REFUND_FULL.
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
        return (RefundStatusEnum) getEnum(RefundStatusEnum.class, status);
    }

    public static List<RefundStatusEnum> getEnumList() {
        return LocalizedEnum.getEnumList(RefundStatusEnum.class);
    }

    /**
     * Compares by identity against the four REFUNDED_ constants, so it is true only for those
     * shared instances. NOT_CHARGED, NOT_REFUNDED, REFUND_REQUEST_PENDING and
     * REFUND_REQUEST_REJECTED all give false.
     */
    public boolean isAnyAmountRefunded() {
        boolean refunded = false;
        if (this == REFUNDED_MANUAL_FULL ||
                this == REFUNDED_MANUAL_PARTIAL ||
                this == REFUNDED_AUTO_FULL ||
                this == REFUNDED_AUTO_PARTIAL) {

            refunded = true;
        }
        return refunded;
    }

}

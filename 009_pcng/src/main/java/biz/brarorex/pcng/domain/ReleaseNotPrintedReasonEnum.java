/*
 * Defines three LocalizedEnum values, ANY, TIMEOUT and CANCELLED, and is the type of
 * PrinterUsageLogFilter's releaseNotPrintedReason criterion, which that filter's toString writes
 * when it is set. getEnum casts the LocalizedEnum lookup result for a name back to this type, and
 * getEnumList returns the class's values.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class ReleaseNotPrintedReasonEnum extends LocalizedEnum {

    /**
     * ANY sits beside the two reasons as a third selectable value of the same type.
     */
    public static final ReleaseNotPrintedReasonEnum ANY =
            new ReleaseNotPrintedReasonEnum("ANY");

    public static final ReleaseNotPrintedReasonEnum TIMEOUT =
            new ReleaseNotPrintedReasonEnum("TIMEOUT");

    public static final ReleaseNotPrintedReasonEnum CANCELLED =
            new ReleaseNotPrintedReasonEnum("CANCELLED");

    public ReleaseNotPrintedReasonEnum(String name) {
        super(name);
    }

    public static ReleaseNotPrintedReasonEnum getEnum(String name) {
        return (ReleaseNotPrintedReasonEnum) LocalizedEnum.getEnum(ReleaseNotPrintedReasonEnum.class, name);
    }

    public static List<ReleaseNotPrintedReasonEnum> getEnumList() {
        return LocalizedEnum.getEnumList(ReleaseNotPrintedReasonEnum.class);
    }
}

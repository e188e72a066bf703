package com.papercut.server.lang.scan;

import org.apache.commons.lang.enums.Enum;

/**
 * Status of a scan job, and of each of its files.
 */
public class ScanStatusEnum extends Enum {

    private static final long serialVersionUID = 1L;

    public static final ScanStatusEnum NEW = new ScanStatusEnum("NEW");
    public static final ScanStatusEnum IN_PROGRESS = new ScanStatusEnum("IN_PROGRESS");
    public static final ScanStatusEnum COMPLETED = new ScanStatusEnum("COMPLETED");
    public static final ScanStatusEnum FAILED = new ScanStatusEnum("FAILED");
    public static final ScanStatusEnum CANCELLED = new ScanStatusEnum("CANCELLED");

    protected ScanStatusEnum(String name) {
        super(name);
    }

    public static ScanStatusEnum getEnum(String name) {
        return (ScanStatusEnum) getEnum(ScanStatusEnum.class, name);
    }

    /**
     * @return true for the final statuses COMPLETED, FAILED and CANCELLED
     */
    public boolean isDone() {
        return this == COMPLETED || this == FAILED || this == CANCELLED;
    }

    @Override
    public String toString() {
        return getName();
    }
}

/*
 * Fixed set of three outcomes a device can report when a scan job ends, built on the commons-lang
 * Enum so each name maps to one shared instance.
 */
package com.papercut.server.lang.scan;

import org.apache.commons.lang.enums.Enum;

/**
 * Why a device reports a scan job as finished.
 */
public class CompleteReason extends Enum {

    private static final long serialVersionUID = 1L;

    public static final CompleteReason SUCCESS = new CompleteReason("SUCCESS");
    public static final CompleteReason CANCELLED = new CompleteReason("CANCELLED");
    public static final CompleteReason ERROR = new CompleteReason("ERROR");

    protected CompleteReason(String name) {
        super(name);
    }

    public static CompleteReason getEnum(String name) {
        return (CompleteReason) getEnum(CompleteReason.class, name);
    }

    @Override
    public String toString() {
        return getName();
    }
}

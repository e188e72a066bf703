package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

/**
 * Printer status reported when jobs could not be released to a printer. The constants carry the same names as the
 * server's printer status values, which map onto them by name.
 */
public enum JobReleasePrinterStatus {
    OK,
    PAPER_JAM,
    PAPER_OUT,
    PAPER_LOW,
    PAPER_PROBLEM,
    OUTPUT_BIN_FULL,
    NOT_AVAILABLE,
    NO_TONER,
    OUT_OF_MEMORY,
    OFFLINE,
    DOOR_OPEN,
    USER_INTERVENTION,
    ERROR,
    UNKNOWN;

    /**
     * The message is looked up under "JobReleasePrinterStatus." plus the constant name.
     */
    public String getLocalizedMessage(Locale locale) {
        return Messages.getString(JobReleasePrinterStatus.class, locale, "JobReleasePrinterStatus." + name());
    }

    /**
     * As {@link #getLocalizedMessage(Locale)}, with the number of affected jobs as message argument.
     */
    public String getLocalizedMessage(Locale locale, int jobCount) {
        return Messages.getString(JobReleasePrinterStatus.class, locale, "JobReleasePrinterStatus." + name(),
                String.valueOf(jobCount));
    }

    /**
     * A short form of the message for small device screens, looked up under
     * "JobReleasePrinterStatus.short." plus the constant name.
     */
    public String getLocalizedShortMessage(Locale locale) {
        return Messages.getString(JobReleasePrinterStatus.class, locale, "JobReleasePrinterStatus.short." + name());
    }
}

package com.papercut.server.lang.scan;

/**
 * How a batch scan is split into documents.
 */
public enum BatchSplitModeEnum {
    NONE,
    ON_BLANK,
    BY_PAGE
}

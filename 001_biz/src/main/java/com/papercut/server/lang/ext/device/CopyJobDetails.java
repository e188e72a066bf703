/*
 * Immutable value for one copy job, set once in the constructor and read through getters. Nothing
 * is validated: paper size may be null and pages may be any int. toString labels the fields with
 * short keys ("size", "grayscale") rather than the field names, using the project's shared builder
 * style.
 */
package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

/**
 * Copy job details: pages of one paper size, colour mode and duplex setting.
 */
public final class CopyJobDetails extends JobDetails {
    private final String _paperSize;
    private final boolean _grayScale;
    private final boolean _duplex;
    private final int _pages;

    /**
     * The argument order is grayScale before duplex.
     */
    public CopyJobDetails(String paperSize, boolean grayScale, boolean duplex, int pages) {
        _paperSize = paperSize;
        _grayScale = grayScale;
        _duplex = duplex;
        _pages = pages;
    }

    public String getPaperSize() {
        return _paperSize;
    }

    public boolean isGrayScale() {
        return _grayScale;
    }

    public boolean isDuplex() {
        return _duplex;
    }

    public int getPages() {
        return _pages;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("size", _paperSize)
                .append("grayscale", _grayScale)
                .append("duplex", _duplex)
                .append("pages", _pages)
                .toString();
    }
}

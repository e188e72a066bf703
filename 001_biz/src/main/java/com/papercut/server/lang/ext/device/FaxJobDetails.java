package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.PaperSizeEnum;

import javax.annotation.Nullable;

/**
 * Fax job details.
 */
public final class FaxJobDetails extends JobDetails {
    private final String _destination;
    private final int _pages;
    @Nullable
    private final String _paperSizeName;

    public FaxJobDetails(String destination, int pages) {
        this(destination, pages, null);
    }

    public FaxJobDetails(String destination, int pages, @Nullable String paperSizeName) {
        _destination = destination;
        _pages = pages;
        _paperSizeName = paperSizeName;
    }

    public String getDestination() {
        return _destination;
    }

    public int getPages() {
        return _pages;
    }

    /**
     * @return the paper size name, or null if not known.
     */
    @Nullable
    public String getPaperSizeName() {
        return _paperSizeName;
    }

    /**
     * @return the paper size with the name given, or CUSTOM (no dimensions) if none was given or it is unknown.
     */
    public PaperSizeEnum getPaperSizeEnum() {
        PaperSizeEnum size = _paperSizeName == null ? null : PaperSizeEnum.getEnum(_paperSizeName);
        return size != null ? size : PaperSizeEnum.CUSTOM;
    }

    public double getPaperSizeHeightMM() {
        return getPaperSizeEnum().getHeightMM();
    }

    public double getPaperSizeWidthMM() {
        return getPaperSizeEnum().getWidthMM();
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("destination", _destination)
                .append("pages", _pages)
                .append("paperSize", _paperSizeName)
                .toString();
    }
}

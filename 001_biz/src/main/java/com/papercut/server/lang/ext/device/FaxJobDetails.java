package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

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

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("destination", _destination)
                .append("pages", _pages)
                .append("paperSize", _paperSizeName)
                .toString();
    }
}

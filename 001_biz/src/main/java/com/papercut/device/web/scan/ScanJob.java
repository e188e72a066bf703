/*
 * Holds a scan job's identifying values, which a subclass fixes when it constructs the job, and a
 * page count that can change afterwards. Each interface getter returns its stored field unchanged.
 */
package com.papercut.device.web.scan;

import com.papercut.server.lang.scan.FileTypeEnum;

import java.io.Serializable;

/**
 * A scan job with the common values set at construction and a running page count.
 *
 * @param <ID> the type of the device's job id
 */
public abstract class ScanJob<ID> implements CommonScanJob<ID>, Serializable {

    private static final long serialVersionUID = 1L;

    protected final long deviceId;
    protected final ID id;
    protected final String username;
    protected final String serverJobId;
    protected final ScanInputSource inputSource;
    protected final FileTypeEnum fileType;
    /**
     * The only field that is not final; it is zero after construction because the constructor
     * never sets it.
     */
    protected int pagesCompleted;

    /**
     * Stores each argument as given, without null checks; being protected, it is reachable only
     * from subclasses and this package.
     */
    protected ScanJob(final long deviceId, final ID id, final String username, final String serverJobId,
            final ScanInputSource inputSource, final FileTypeEnum fileType) {
        this.deviceId = deviceId;
        this.id = id;
        this.username = username;
        this.serverJobId = serverJobId;
        this.inputSource = inputSource;
        this.fileType = fileType;
    }

    @Override
    public ID getId() {
        return id;
    }

    @Override
    public String getServerJobId() {
        return serverJobId;
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public int getPagesCompleted() {
        return pagesCompleted;
    }

    /**
     * Replaces the stored count rather than adding to it, so callers pass the running total.
     */
    public void setPagesCompleted(final int pagesCompleted) {
        this.pagesCompleted = pagesCompleted;
    }

    @Override
    public ScanInputSource getInputSource() {
        return inputSource;
    }

    @Override
    public FileTypeEnum getFileType() {
        return fileType;
    }
}

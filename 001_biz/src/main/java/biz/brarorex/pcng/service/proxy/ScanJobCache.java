/*
 * Holds the state of one scan job across calls: its id, the scan action it belongs to, its current
 * settings and a running size in kilobytes. The id, action id and action type are fixed at
 * construction, while the settings can be replaced and the size only grows through amendJobSize.
 * It implements Serializable.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.ScanActionTypeEnum;

import com.papercut.server.lang.scan.ScanJobSettings;

import java.io.Serializable;

public class ScanJobCache implements Serializable {
    private final String scanJobId;

    private final Long scanActionId;

    private final ScanActionTypeEnum scanActionTypeEnum;

    /**
     * Starts at zero, since the constructor never sets it, and changes only through amendJobSize.
     */
    private long scanJobSizeKb;

    private ScanJobSettings<String> jobSettings;

    public ScanJobCache(final String scanJobId, final ScanJobSettings<String> jobSettings, final Long scanActionId,
                        final ScanActionTypeEnum scanActionTypeEnum) {
        this.scanJobId = scanJobId;
        this.scanActionId = scanActionId;
        this.scanActionTypeEnum = scanActionTypeEnum;
        this.jobSettings = jobSettings;
    }

    public String getScanJobId() {
        return this.scanJobId;
    }

    public Long getScanActionId() {
        return this.scanActionId;
    }

    public long getScanJobSizeKb() {
        return this.scanJobSizeKb;
    }

    public ScanJobSettings<String> getJobSettings() {
        return this.jobSettings;
    }

    public ScanActionTypeEnum getScanActionTypeEnum() {
        return this.scanActionTypeEnum;
    }

    public void amendJobSize(final long scanJobSizeByte) {
        // Each chunk is converted to KB with integer division before it is added, so remainders
        // are lost per call. For example, two 600-byte chunks leave the total at 0 KB, though 1200
        // bytes is over 1 KB.
        this.scanJobSizeKb = getScanJobSizeKb() + (scanJobSizeByte / 1024);
    }

    public void setJobSettings(final ScanJobSettings<String> jobSettings) {
        this.jobSettings = jobSettings;
    }
}

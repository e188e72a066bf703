package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.PrinterUsageLog;

import javax.annotation.Nullable;

/**
 * Manages the custom scripts that can modify job behaviour on an external device.
 *
 */
public interface ExtDeviceJobScriptManager {

    /**
     * Initialises the job scripts for the given device and usage log
     */
    void initialiseDeviceJobScripts(final long deviceId, final long usageLogId, final PrinterUsageLog deviceAnalyseJobLog);

    /**
     * Runs the script hooks for the given device and usage log
     */
    void runDeviceJobScriptHooks(final long deviceId, final long usageLogId, final PrinterUsageLog deviceAnalyseJobLog);

    /** @return the cost to use for the job, or null if cost is not overridden */
    @Nullable
    Double getJobCostOverride(final long deviceId, final long usageLogId, final PrinterUsageLog deviceAnalyseJobLog);

    /** @return the comment to apply to the job, or null if not to be overridden */
    @Nullable
    String getJobComment(final long deviceId, final long usageLogId, final PrinterUsageLog deviceAnalyseJobLog);
}

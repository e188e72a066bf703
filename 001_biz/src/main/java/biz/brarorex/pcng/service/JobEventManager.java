package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.UsageLog;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Service used to process print job events.
 */
public interface JobEventManager {

    String HARDWARE_CHECK_METHOD_SNMP = "SNMP";

    String HARDWARE_CHECK_METHOD_DEVICE_API = "DEVICE-API";

    /**
     * Record a deleted, cancelled or denied print job.
     *
     * @param deletedCancelledOrDeniedPrint
     */
    void recordDeniedOrCancelledJob(PrinterUsageLog deletedCancelledOrDeniedPrint);

    void chargeForUsage(List<Account> accounts, UsageLog usage);

    /**
     * Processes the hardware check for a print job
     */
    void processPrintJobHardwareCheck(String jobId, String deviceName, String deviceId, int delayMSec, int retry, @Nullable Boolean blocked, String userName, String type, String key);

    void processPrintJobHardwareCheck(String jobId, int delayMSec, int retry, @Nullable Boolean blocked, String userName, String type, String key);

    /**
     * Process a cancelled print job.
     *
     * @param jobId        The job id
     */
    void processCancelledPrintJob(String jobId, String jobTime, String userName, boolean cancelled, int hasException);

    /**
     * Processes a Device Capabilities snapshot
     */
    void processDeviceCapabilitiesUpdate(long deviceId, Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities);
}

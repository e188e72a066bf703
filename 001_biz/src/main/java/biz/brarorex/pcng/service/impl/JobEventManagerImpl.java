/*
 * Routes job and device events to collaborators: usage charges go to a credit source manager,
 * hardware-check and cancellation events go to a print event manager, and capability updates go to
 * an external device state manager. The class keeps no state beyond these three references. They
 * are supplied through setters and must be set before the methods that use them are called, since
 * each call uses its field without a null check.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.PrintEventManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class JobEventManagerImpl implements JobEventManager {

    /**
     * Receives usage charges for the given accounts and is set through setCreditSourceManager.
     */
    private CreditSourceManager creditSourceManager;
    /**
     * Handles both hardware-check overloads and job cancellations.
     */
    private PrintEventManager printEventManager;
    private ExtDeviceStateManager extDeviceStateManager;

    @Override
    public void recordDeniedOrCancelledJob(PrinterUsageLog usage) {
        // Intentionally does nothing
    }

    @Override
    public void chargeForUsage(List<Account> accounts, UsageLog usage) {
        creditSourceManager.chargeForUsage(accounts, usage);
    }

    @Override
    public void processPrintJobHardwareCheck(String serverName, String printerName, String jobId, int pages, int colorPages, @Nullable Boolean duplex, String checkMethod, String status, String statusMsg) {
        printEventManager.processPrintJobHardwareCheck(serverName, printerName, jobId, pages, colorPages, duplex, checkMethod, status, statusMsg);
    }

    @Override
    public void processPrintJobHardwareCheck(String jobUID, int pages, int colorPages, @Nullable Boolean duplex, String checkMethod, String status, String statusMsg) {
        printEventManager.processPrintJobHardwareCheck(jobUID, pages, colorPages, duplex, checkMethod, status, statusMsg);
    }

    @Override
    public void processCancelledPrintJob(String server, String printer, String jobId, boolean wasPrinting, int pagesPrinted) {
        printEventManager.processCancelledPrintJob(server, printer, jobId, wasPrinting, pagesPrinted);
    }

    @Override
    public void processDeviceCapabilitiesUpdate(long deviceId, Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities) {
        extDeviceStateManager.setDeviceCapabilities(deviceId, capabilities);
    }

    public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
        this.creditSourceManager = creditSourceManager;
    }

    public void setPrintEventManager(PrintEventManager printEventManager) {
        this.printEventManager = printEventManager;
    }

    public void setExtDeviceStateManager(ExtDeviceStateManager extDeviceStateManager) {
        this.extDeviceStateManager = extDeviceStateManager;
    }
}

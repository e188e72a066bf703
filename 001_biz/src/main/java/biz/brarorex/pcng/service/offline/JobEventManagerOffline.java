package biz.brarorex.pcng.service.offline;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.JobLogJournal;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.journaledevent.CancelledPrintJobEvent;
import biz.brarorex.pcng.domain.journaledevent.DeviceAPIHardwareCheckEvent;
import biz.brarorex.pcng.domain.journaledevent.DeviceCapabilitiesUpdateEvent;
import biz.brarorex.pcng.domain.journaledevent.HardwareCheckEvent;
import biz.brarorex.pcng.domain.journaledevent.UsageEvent;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.persistence.JobLogJournalDAO;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.JobEventManager;

import com.google.common.base.Preconditions;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * Records job events while offline as JSON payloads in the job log journal, each saved under an
 * event type name.
 */
@Profile("siteServer")
public class JobEventManagerOffline implements JobEventManager
{
    private static final Logger logger = LoggerFactory.getLogger(JobEventManagerOffline.class);

    private JobLogJournalDAO jobLogJournalDAO;

    private CreditSourceManager creditSourceManager;

    private ExtDeviceStateManager extDeviceStateManager;


    @Override
    public void recordDeniedOrCancelledJob(PrinterUsageLog usage)
    {
        // Only cancelled or denied usage is accepted. Anything else throws IllegalStateException
        // before anything is journaled.
        Preconditions.checkState(usage.isCancelled() || !usage.isUsageAllowed());
        // The flag is set before marshalling so that the journaled payload carries it.
        usage.setOfflineUsage(true);
        // The account list is empty because a denied or cancelled job charges no accounts.
        UsageEvent usageEvent = new UsageEvent(Collections.emptyList(), usage);
        String payload = DomainMarshaller.marshalAsJson(usageEvent);

        JobLogJournal journal = new JobLogJournal("recordDeniedOrCancelled", payload);
        jobLogJournalDAO.save(journal);
    }

    @Override
    public void chargeForUsage(List<Account> accounts, UsageLog usageLog)
    {
        logger.debug("Recording usage log whilst offline: {}", usageLog);

        // Only printer usage logs carry the offline flag. Other usage logs are journaled
        // unflagged.
        if (usageLog instanceof PrinterUsageLog)
        {
            ((PrinterUsageLog) usageLog).setOfflineUsage(true);
        }

        // Local charging runs first. The finally block still journals the usage if charging
        // throws, and the charging exception then propagates. If the save also throws, its
        // exception replaces the charging one.
        try
        {
            creditSourceManager.chargeForUsage(accounts, usageLog);
        }
        finally
        {
            UsageEvent usageEvent = new UsageEvent(accounts, usageLog);
            String payload = DomainMarshaller.marshalAsJson(usageEvent);

            JobLogJournal journal = new JobLogJournal("chargeForUsage", payload);
            jobLogJournalDAO.save(journal);
        }
    }

    @Override
    public void processPrintJobHardwareCheck(String serverName, String printerName, String jobId, int pages, int colorPages,
                                             @Nullable Boolean duplex, String checkMethod, String status, String statusMsg)
    {
        logger.debug("Recording hardware check whilst offline: serverName={}, printerName={}, jobId={}pages={}, colorPages={}, duplex={}, checkMethod={}, status={}, statusMsg={}",
                new Object[]{serverName, printerName, jobId, pages, colorPages, duplex, checkMethod, status, statusMsg});

        HardwareCheckEvent hwCheck = new HardwareCheckEvent(serverName, printerName, jobId, pages, colorPages,
                duplex, checkMethod, status, statusMsg);
        String payload = DomainMarshaller.marshalAsJson(hwCheck);

        JobLogJournal journal = new JobLogJournal("hardwareCheck", payload);
        jobLogJournalDAO.save(journal);
    }

    @Override
    public void processPrintJobHardwareCheck(String jobUID, int pages, int colorPages,
                                             @Nullable Boolean duplex, String checkMethod, String status, String statusMsg)
    {
        logger.debug("Recording hardware check whilst offline: jobUID={}, pages={}, colorPages={}, duplex={}, checkMethod={}, status={}, statusMsg={}",
                new Object[]{jobUID, pages, colorPages, duplex, checkMethod, status, statusMsg});

        DeviceAPIHardwareCheckEvent hwCheck = new DeviceAPIHardwareCheckEvent(jobUID, pages, colorPages, duplex,
                checkMethod, status, statusMsg);
        String payload = DomainMarshaller.marshalAsJson(hwCheck);

        JobLogJournal journal = new JobLogJournal("deviceAPIHardwareCheck", payload);
        jobLogJournalDAO.save(journal);
    }

    @Override
    public void processCancelledPrintJob(String server, String printer, String jobId, boolean wasPrinting, int pagesPrinted)
    {
        logger.debug("Recording job cancellation whilst offline: serverName={}, printerName={}, jobId={}" +
                        "wasPrinting={}, pagesPrinted={}",
                new Object[]{server, printer, jobId, wasPrinting, pagesPrinted});

        CancelledPrintJobEvent cancelEvent = new CancelledPrintJobEvent(server, printer, jobId, wasPrinting, pagesPrinted);
        String payload = DomainMarshaller.marshalAsJson(cancelEvent);

        JobLogJournal journal = new JobLogJournal("cancelPrintJob", payload);
        jobLogJournalDAO.save(journal);
    }

    @Override
    public void processDeviceCapabilitiesUpdate(long deviceId,
                                                Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities)
    {
        // Capabilities are applied locally first. If that throws, no journal entry is written.
        extDeviceStateManager.setDeviceCapabilities(deviceId, capabilities);

        DeviceCapabilitiesUpdateEvent event = new DeviceCapabilitiesUpdateEvent(deviceId, capabilities);
        String payload = DomainMarshaller.marshalAsJson(event);

        JobLogJournal journal = new JobLogJournal("deviceCapabilitiesUpdate", payload);
        jobLogJournalDAO.save(journal);
    }

    /**
     * Intentionally empty.
     */
    @PostConstruct
    public void init()
    {
        // Nothing to do here currently
    }

    public void setJobLogJournalDAO(final JobLogJournalDAO jobLogJournalDAO)
    {
        this.jobLogJournalDAO = jobLogJournalDAO;
    }

    public void setCreditSourceManager(CreditSourceManager creditSourceManager)
    {
        this.creditSourceManager = creditSourceManager;
    }

    public void setExtDeviceStateManager(ExtDeviceStateManager extDeviceStateManager)
    {
        this.extDeviceStateManager = extDeviceStateManager;
    }
}

package biz.brarorex.pcng.service.offline;

import biz.brarorex.pcng.domain.SiteEventStore;
import biz.brarorex.pcng.domain.SiteJobEventFactory;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ScanJobAddFileResult;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.service.proxy.ScanJobCache;
import biz.brarorex.pcng.service.proxy.ScanJobManagerProxy;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.ScanStatusEnum;
import com.papercut.server.lang.service.ServiceException;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * Implementation of {@link ScanJobManager} for the offline case, using the scan job cache held by
 * {@link ScanJobManagerProxy}.
 */
@Profile("siteServer")
public class ScanJobManagerOffline implements ScanJobManager
{
    private static final Logger logger = LoggerFactory.getLogger(ScanJobManagerOffline.class);

    /**
     * The event store is a process-wide singleton shared with other users of SiteEventStore.
     */
    private final SiteEventStore _eventStore = SiteEventStore.getInstance();

    private ConfigManager _configManager;

    private ScanJobManagerProxy _scanJobManagerProxy;


    /**
     * Unsupported when offline.
     *
     * {@inheritDoc}
     */
    @Override
    public String createJob(final String username, final Locale locale, final long deviceId, final long scanActionId,
                            final Set<ScanJobField> userParams, final ScanJobSettings<String> jobSettings, final String accountName)
    {
        // New scan jobs cannot start offline. The message key is resolved for the caller's locale.
        throw new OfflineServiceException("OfflineServiceException.failed-start-scan", locale);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateJob(String jobId, ScanJobSettings<String> jobSettings)
    {
        logger.debug("Storing updated job settings to be processed when primary is online. Job {}", jobId);

        // Update local cache
        ScanJobCache scanJobCache = getScanJobCache(jobId);
        // The cache is updated before the event is stored. If storing fails, the cache already
        // holds the new settings.
        scanJobCache.setJobSettings(jobSettings);

        // Update site event store
        SiteJobEventFactory.SiteJobEvent event = SiteJobEventFactory.newUpdateJobEvent(jobId, jobSettings);
        _eventStore.add(event);
        // Committed per event so that each change is persisted on its own.
        _eventStore.commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void completeJob(String jobId, CompleteReason reason)
    {
        // Update site event store
        SiteJobEventFactory.SiteJobEvent event = SiteJobEventFactory.newScanCompleteJobEvent(jobId, reason);
        _eventStore.add(event);
        _eventStore.commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String addFile(final String jobId, final InputStream stream) throws ServiceException
    {
        logger.debug("Adding scan data for job: {}", jobId);

        ScanJobCache scanJobCache = getScanJobCache(jobId);
        // The file is handled locally against the cached job.
        ScanJobAddFileResult scanJobAddFileResult = ScanJobUtils.addJobFileOffline(_configManager, stream, scanJobCache);

        // Sizes accumulate: two files of 100 and 250 bytes add 350 to the job size.
        scanJobCache.amendJobSize(scanJobAddFileResult.getFileSize());

        return scanJobAddFileResult.getFileName();
    }

    /**
     * Unsupported when offline.
     *
     * {@inheritDoc}
     */
    @Override
    public ScanStatusEnum getStatus(String jobId)
    {
        throw new ServiceException("Not supported in offline mode");
    }

    /**
     * Unsupported when offline.
     *
     * {@inheritDoc}
     */
    @Override
    public void updateJobStatus(String jobId, ScanStatusEnum to)
    {
        throw new ServiceException("Not supported in offline mode");
    }

    /**
     * Unsupported when offline.
     *
     * {@inheritDoc}
     */
    @Override
    public void updateJobDeliveryResults(String jobId, long taskId, @Nullable Map<String, Boolean> results,
                                         @Nullable List<String> filenamesInDestination)
    {
        throw new ServiceException("Not supported in offline mode");
    }

    /**
     * Unsupported when offline.
     *
     * {@inheritDoc}
     */
    @Override
    public String runTestScan(String username, long workflowId, long deviceId)
    {
        throw new ServiceException("Not supported in offline mode");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFileNamesForArchiving(String jobId, List<String> filenamesForArchiving)
    {
        // Also unsupported offline. Archiving file names are never accepted.
        throw new ServiceException("Not supported in offline mode");
    }

    public void setConfigManager(ConfigManager configManager)
    {
        _configManager = configManager;
    }

    public void setScanJobManagerProxy(ScanJobManagerProxy scanJobManagerProxy)
    {
        _scanJobManagerProxy = scanJobManagerProxy;
    }

    private ScanJobCache getScanJobCache(String jobId)
    {
        ScanJobCache scanJobCache = _scanJobManagerProxy.getScanJobCache(jobId);

        // A missing cache entry is a state error, not a ServiceException.
        Preconditions.checkState(scanJobCache != null, "Scan Job Cache for job id %s not found", jobId);
        return scanJobCache;
    }
}

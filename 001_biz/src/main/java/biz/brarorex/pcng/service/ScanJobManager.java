package biz.brarorex.pcng.service;

import biz.brarorex.pcng.delivery.ScanActionHandler;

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

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Lifecycle of a scan job: create it, add files, update settings and status, record delivery
 * results, then complete it. Job and file IDs are strings.
 */
public interface ScanJobManager {

    /**
     * Create a job for the specified device for the given user and scan action
     *
     * @param skey The physical device ID
     * @param locale The locale
     * @param userId The ID of the user that initiated the scan
     * @param saId The scan action to perform
     * @param fields values for type fields
     * @param settings  The advanced scan job settings to apply
     * @param username The name of the user that initiated the scan
     * @return The ID for the new scan job
     */
    String createJob(String skey,
                     Locale locale,
                     long userId,
                     long saId,
                     Set<ScanJobField> fields,
                     ScanJobSettings<String> settings,
                     String username);

    void updateJob(String scanJobId, ScanJobSettings<String> stringScanJobSettings);

    void completeJob(String jobId, CompleteReason completeReason);

    /**
     * Add a file to the scan job.
     *
     * @param jobId The ID for existing associated scan job
     * @param file Input stream containing file data.
     * @return The file ID
     */
    String addFile(String jobId, InputStream file) throws ServiceException;

    ScanStatusEnum getStatus(String scanJobId);

    void updateJobStatus(String scanJobId, ScanStatusEnum scanStatus);

    /**
     * retriesStats and completedFileNames may both be null.
     */
    void updateJobDeliveryResults(String scanJobId,
                                  long domainId,
                                  @Nullable Map<String, Boolean> retriesStats,
                                  @Nullable List<String> completedFileNames);

    String runTestScan(String skey, long qScanActionId, long userId);

    /**
     * Both arguments may be null.
     */
    void setFileNamesForArchiving(@Nullable String skey, @Nullable List<String> fileNames);

    /* Not scan job manager API */
    /**
     * <p>Holds information about a scan job and the handler that will execute it.</p>
     */
    final class TaskDefinition {
        /**
         * Immutable pairing of a task ID, its job definition and the handler class. Every field is
         * final and set once in the constructor.
         */
        private final long _taskId;
        private final JobDefinition _scanJobDefinition;
        private final Class<? extends ScanActionHandler> _handlerClass;
        private final boolean _completed;

        /**
         * Nothing is null-checked here. toString dereferences scanJobDefinition and handlerClass,
         * so both must be non-null for logging to work.
         */
        public TaskDefinition(
                final long taskId, final JobDefinition scanJobDefinition,
                final Class<? extends ScanActionHandler> handlerClass, final boolean completed) {
            _taskId = taskId;
            _scanJobDefinition = scanJobDefinition;
            _handlerClass = handlerClass;
            _completed = completed;
        }

        public long getTaskId() {
            return _taskId;
        }

        public Class<? extends ScanActionHandler> getHandlerClass() {
            return _handlerClass;
        }

        public boolean isCompleted() {
            return _completed;
        }

        @Override
        public String toString() {
            // The job ID is read from the job definition each time toString runs; it is not stored
            // on this object.
            return new ToStringBuilder(this)
                    .append("taskId", _taskId)
                    .append("_jobId", _scanJobDefinition.getJobId())
                    .append("_handlerClass", _handlerClass.getSimpleName())
                    .append("_completed", _completed)
                    .toString();
        }
    }


}

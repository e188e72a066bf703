/*
 * Holds the state of one scan job: who scanned, on which device, with which settings, and a set of
 * per-action delivery tasks that each track resource names and their statuses. Resource changes
 * (add, replace, split) are passed on to the tasks, and getResources treats one task's keys as the
 * job's resource list. A first-access timestamp and a match counter decide whether the job's
 * details may still be used for matching. The file type and the optional document-processing
 * settings decide whether document processing and splitting apply.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.service.ArchiveManager;
import biz.brarorex.pcng.service.scan.ProviderJobSettings;
import biz.brarorex.pcng.service.scan.ocr.DocProcJobSettings;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.ScanStatusEnum;

import java.io.Serializable;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScanJob implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(ScanJob.class);
    private static final long serialVersionUID = 1L;
    /**
     * Both constructors store this in _version, and getVersion exposes it.
     */
    private static final int INTERNAL_VERSION_ID = 2;

    // Time after the first access during which the job may still be matched (5 minutes).
    private static final long ALLOWED_PERIOD_IN_MILLISECONDS_AFTER_INITIAL_READING = 1000 * 60 * 5;

    /**
     * Task ids are derived from this set's size when a task is added, and nothing in this class
     * removes tasks.
     */
    private final Set<ScanJobTask> _tasks;
    private final int _version;
    private Set<ScanJobField> _jobFields;
    private String _username;
    private long _deviceId;
    private String _deviceName;
    private String _jobId;
    private long _scanActionId;
    private ScanStatusEnum _status;
    private Date _createdDate;
    private Date _modifiedDate;
    private Locale _locale;
    private long _jobSizeKb;
    private String _accountName;
    private ScanJobSettings<String> jobSettings;
    
    @Nullable
    private DocProcJobSettings docProcJobSettings;
    
    @Nullable
    private ProviderJobSettings providerJobSettings;

    @Nullable
    List<String> archivingFileNames;
    
    @Nullable
    ArchiveManager.ArchiveInfo archiveInfo;
    
    /**
     * -1 means the details have not been accessed yet, and isScanJobDetailsOKForMatching treats
     * any negative value as unused.
     */
    private long firstAccessForLogMatching;
    private int matchCounter;

    /**
     * Leaves settings, status, dates and _jobFields null; only archivingFileNames is filled in
     * later, lazily by its getter.
     */
    @VisibleForTesting
    public ScanJob() {
        this._tasks = new HashSet<>();
        this._version = INTERNAL_VERSION_ID;
        this.firstAccessForLogMatching = -1L;
        this.matchCounter = 0;
    }

    public ScanJob(
        final String username,
        final Locale locale,
        final long deviceId,
        final String deviceName,
        final long scanActionId,
        final String jobId,
        final ScanJobSettings<String> jobSettings,
        final String accountName,
        final Clock clock,
        @Nullable DocProcJobSettings docProcJobSettings,
        @Nullable ProviderJobSettings providerJobSettings
    ) {
        // Validation runs before any field is set, so an invalid type throws before anything is
        // assigned; a null file type is accepted.
        String scanJobFileType = jobSettings.getFileType();
        if (scanJobFileType != null && !FileTypeEnum.isValidFileType(scanJobFileType)) {
            throw new IllegalArgumentException("Invalid file type: " + scanJobFileType);
        }
        setUsername(username);
        setLocale(locale);
        setDeviceId(deviceId);
        setDeviceName(deviceName);
        setJobId(jobId);
        this._tasks = new HashSet<>();
        setScanJobFields(new HashSet<>());
        setScanActionId(scanActionId);
        setStatus(ScanStatusEnum.NEW);
        // The creation time comes from the supplied Clock rather than the system clock.
        setCreatedDate(new Date(clock.millis()));
        setAccountName(accountName);
        setJobSettings(jobSettings);
        this._version = INTERNAL_VERSION_ID;
        setDocProcJobSettings(docProcJobSettings);
        setProviderJobSettings(providerJobSettings);
        setArchivingFileNames(new ArrayList<>());
        this.firstAccessForLogMatching = -1L;
        this.matchCounter = 0;
    }

    public long getFirstAccessForLogMatching() {
        return firstAccessForLogMatching;
    }

    public void setFirstAccessForLogMatching(final long firstAccessForLogMatching) {
        this.firstAccessForLogMatching = firstAccessForLogMatching;
    }

    public int getMatchCounter() {
        return matchCounter;
    }

    public void incrementMatchCounter() {
        matchCounter++;
    }

    /**
     * There is no lower bound, so the counter can go negative, and any value of 0 or below fails
     * the matchCounter > 0 test in isScanJobDetailsOKForMatching.
     */
    public void decrementMatchCounter(final int decrementAmount) {
        matchCounter -= decrementAmount;
    }

    public void zeroMatchCounter() {
        matchCounter = 0;
    }

    @Nullable
    public ProviderJobSettings getProviderJobSettings() {
        return providerJobSettings;
    }

    public void setProviderJobSettings(ProviderJobSettings providerJobSettings) {
        this.providerJobSettings = providerJobSettings;
    }

    public void setArchivingFileNames(List<String> archivingFileNames) {
        this.archivingFileNames = archivingFileNames;
    }

    public void setArchiveInfo(ArchiveManager.ArchiveInfo archiveInfo) {
        this.archiveInfo = archiveInfo;
    }

    @Nullable
    public ArchiveManager.ArchiveInfo getArchiveInfo() {
        return archiveInfo;
    }

    /**
     * Creates the list when the field is null, as it is after the no-arg constructor, so callers
     * never receive null.
     */
    public List<String> getArchivingFileNames() {
        if (archivingFileNames == null) {
            archivingFileNames = new ArrayList<>();
        }
        return archivingFileNames;
    }

    public boolean isDocProcRequired() {
        // The file-type check comes first, so a non-PDF type returns false even when the DocProc
        // settings request processing.
        if(!FileTypeEnum.isPdfOnMfd(jobSettings.getFileType())) {
            logger.debug("File type {} not supported for Document processing, skipping.", jobSettings.getFileType());
            return false;
        }
        return (docProcJobSettings != null && docProcJobSettings.isDocProcRequired());
    }

    @Nullable
    public DocProcJobSettings getDocProcJobSettings() {
        return docProcJobSettings;
    }

    public void setDocProcJobSettings(@Nullable DocProcJobSettings docProcJobSettings) {
        this.docProcJobSettings = docProcJobSettings;
    }

    public int getVersion() {
        return _version;
    }

    public Set<ScanJobTask> getJobTasks() {
        // Only the set is copied: the returned tasks are the same objects, so status changes made
        // through them still reach this job.
        return ImmutableSet.copyOf(this._tasks);
    }

    public synchronized void addJobTask(ScanAction scanAction) {
        // The id is the current set size, so tasks added in turn get 0, 1, 2 and so on.
        int nextTaskId = _tasks.size();
        ScanJobTask jobTask = new ScanJobTask(this, nextTaskId, scanAction.getId(), scanAction.getType().getHandlerClass());
        _tasks.add(jobTask);
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        this._username = username;
    }

    public ScanStatusEnum getStatus() {
        return _status;
    }

    public void setStatus(ScanStatusEnum status) {
        this._status = status;
    }

    public long getDeviceId() {
        return _deviceId;
    }

    public void setDeviceId(long deviceId) {
        this._deviceId = deviceId;
    }

    public String getDeviceName() {
        return _deviceName;
    }

    public void setDeviceName(String deviceName) {
        this._deviceName = deviceName;
    }

    public String getJobId() {
        return _jobId;
    }

    public void setJobId(String jobId) {
        this._jobId = jobId;
    }

    public long getScanActionId() {
        return _scanActionId;
    }

    public void setScanActionId(long scanActionId) {
        this._scanActionId = scanActionId;
    }

    public void setScanJobFields(Set<ScanJobField> jobFields) {
        this._jobFields = jobFields;
    }

    public Set<ScanJobField> getScanJobFields() {
        return _jobFields;
    }

    public Locale getLocale() {
        return _locale;
    }

    public void setLocale(Locale locale) {
        this._locale = locale;
    }

    public Date getCreatedDate() {
        return _createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this._createdDate = createdDate;
    }

    public Date getModifiedDate() {
        return _modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this._modifiedDate = modifiedDate;
    }

    public String getAccountName() {
        return _accountName;
    }

    public void setAccountName(String accountName) {
        this._accountName = accountName;
    }

    public ScanJobSettings<String> getJobSettings() {
        return jobSettings;
    }

    public void setJobSettings(final ScanJobSettings<String> jobSettings) {
        this.jobSettings = jobSettings;
    }

    /**
     * @return whether these recorded job details may currently be used for matching, based on the
     * match counter, the job status or the time elapsed since the first access.
     */
    public boolean isScanJobDetailsOKForMatching() {
        synchronized (this) {
            logger.debug(
                  "Evaluating scan job of ID {}: used before? {}, match counter current value: {}",
                  getJobId(), firstAccessForLogMatching > 0, getMatchCounter());
            // Since && binds tighter than ||, this reads: never accessed, or (counter > 0 and
            // (status NEW or under 5 minutes since first access)); for example, counter 1, status
            // IN_PROGRESS and 6 minutes since first access gives false.
            return  (firstAccessForLogMatching < 0) ||
                    (matchCounter > 0) && (ScanStatusEnum.NEW.equals(_status) ||
                  (System.currentTimeMillis() - getFirstAccessForLogMatching() < ALLOWED_PERIOD_IN_MILLISECONDS_AFTER_INITIAL_READING));
        }
    }

    /**
     * Each existing task gets the name with status NEW; a task added later does not receive it.
     */
    public void addResource(final String name) {
        for (final ScanJobTask task : _tasks) {
            task.addNewResource(name);
        }
    }

    /**
     * Each task's previous resources and their statuses are discarded.
     */
    public void replaceWithSingleResource(final String name) {
        for (final ScanJobTask task : _tasks) {
            task.replaceWithSingleResource(name);
        }
    }

    /**
     * Only tasks that already hold the name are changed, and the new names take over that name's
     * status in each task.
     */
    public void splitResource(final String name, final Set<String> splitNames) {
        _tasks
            .stream()
            .filter(task -> task.getResourcesStatus().containsKey(name))
            .forEach(task -> task.replaceWithSplitResources(name, splitNames));
    }

    public Set<String> getResources() {
        // Uses whichever task the hash set's iterator returns first, and an empty set when there
        // are no tasks.
        return !_tasks.isEmpty()
             ? ImmutableSet.copyOf((_tasks.iterator().next().getResourcesStatus().keySet()))
             : ImmutableSet.of();
    }

    public long getJobSizeKb() {
        return _jobSizeKb;
    }

    public void amendJobSize(final long jobSizeByte) {
        // Integer division truncates on each call: 1500 bytes adds 1 KB, and two calls of 600
        // bytes add nothing.
        this._jobSizeKb += jobSizeByte / 1024;
    }

    /**
     * True when document processing applies and at least one split setting is active: a page count
     * above 0, any split-on-blank setting, or a size above 0 KB.
     */
    public boolean isJobSplit() {
        if (!isDocProcRequired()) {
            return false;
        }
        DocProcJobSettings docProcJobSettings = getDocProcJobSettings();
        if (docProcJobSettings.getSplitByPage() != null && docProcJobSettings.getSplitByPage().getPages() > 0) {
            return true;
        }
        if (docProcJobSettings.getSplitOnBlank() != null) {
            return true;
        }
        if (docProcJobSettings.getSplitBySize() != null && docProcJobSettings.getSplitBySize().getKb() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // The output leaves out device name, modified date, job fields, provider settings and
        // archive data.
        return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
            .append("jobId", _jobId)
            .append("scanActionId", _scanActionId)
            .append("jobSizeKb", _jobSizeKb)
            .append("jobTasks", _tasks)
            .append("createdDate", _createdDate)
            .append("username", _username)
            .append("accountName", _accountName)
            .append("deviceId", _deviceId)
            .append("locale", _locale)
            .append("status", _status)
            .append("jobSettings", jobSettings)
            .append("docProcJobSettings", docProcJobSettings)
            .toString();
    }

    /**
     * Returns "" when there are no settings and returns a null or blank file type unchanged;
     * otherwise the type is lowercased, and any type longer than 3 characters that contains "pdf"
     * becomes "pdf" (for example "PDFA" becomes "pdfa", then "pdf").
     */
    @Nullable
    public String getFileExtension() {
        ScanJobSettings<String> jobSettings = getJobSettings();
        if (jobSettings == null) {
            return "";
        }
        String fileType = jobSettings.getFileType();
        if (StringUtils.isNotBlank(fileType)) {
            fileType = fileType.toLowerCase();
            if (fileType.length() > 3 && fileType.contains("pdf")) {
                fileType = "pdf";
            }
        }
        return fileType;
    }

}

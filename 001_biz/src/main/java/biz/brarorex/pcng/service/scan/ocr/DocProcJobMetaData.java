/*
 * Holds one OCR job's settings together with the scheduling state used to order and retry it. The
 * constructor pulls DPI, output extension, source file paths and page count from the scan job and
 * its job definition, copies each optional processing step from the job's processing settings, and
 * reads the blank-page threshold from configuration. `getPriority` starts at a value that shrinks
 * as page count grows and switches to an age-based value once the job has waited long enough.
 * `compareTo` orders jobs by that priority, and the retry counter limits how many attempts are
 * made.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JobDefinition;
import biz.brarorex.pcng.service.scan.ocr.options.Deskew;
import biz.brarorex.pcng.service.scan.ocr.options.Despeckle;
import biz.brarorex.pcng.service.scan.ocr.options.Ocr;
import biz.brarorex.pcng.service.scan.ocr.options.PdfA;
import biz.brarorex.pcng.service.scan.ocr.options.RemoveBlankPages;
import biz.brarorex.pcng.service.scan.ocr.options.SplitByPage;
import biz.brarorex.pcng.service.scan.ocr.options.SplitBySize;
import biz.brarorex.pcng.service.scan.ocr.options.SplitOnBlank;

import com.lowagie.text.pdf.PdfReader;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.ScanJobSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains and computes relevant data to an OCR DocProc job. Provides utility to perform operations
 * such as retry, priority calculation. One instance of this class should be created for every
 * OCR DocProcJob.
 * @see DocProcWorkerPool
 */
public final class DocProcJobMetaData implements Comparable<DocProcJobMetaData> {
    private static final Logger logger = LoggerFactory.getLogger(DocProcJobMetaData.class);

    private ScanJob scanJob;
    private JobDefinition jobDefinition;
    private Set<String> languages;
    private long timeoutSecs;

    private ConfigManager configManager;

    /**
     * The initial priority is `ceil(50 * pages^-0.5)`. For example, 4 pages gives 25 and 1 page
     * gives 50.
     */
    private static final double PRIORITY_LINEAR_SENSITIVITY = 50d;
    private static final double PRIORITY_POWER_SENSITIVITY = -0.5;
    /**
     * The number of seconds per page a job keeps its initial priority before switching to the
     * age-based value.
     */
    private static final int JOB_WAITING_COEFFICIENT = 5;
    /**
     * `isRetryable` is true while fewer than this many increments have been made.
     */
    private static final int MAX_RETRY_TIMES = 5;

    /**
     * Stored as epoch milliseconds. It is the base for queue age and the tie-breaker in
     * `compareTo`.
     */
    private final long creationTime;

    private final String dpi;
    private final String outputFileExtension;
    private final Set<String> filePaths;
    /**
     * The sum of PDF page counts over all source files. It drives both the initial priority and
     * the queueing threshold.
     */
    private final int pages;

    @Nullable // via DocProcJobSettings
    private final Ocr ocr;
    @Nullable // via DocProcJobSettings
    private final RemoveBlankPages removeBlankPages;
    private final double blankPageThreshold;
    @Nullable // via DocProcJobSettings
    private final SplitByPage splitByPage;
    @Nullable // via DocProcJobSettings
    private final SplitOnBlank splitOnBlank;
    @Nullable // via DocProcJobSettings
    private final SplitBySize splitBySize;
    @Nullable // via DocProcJobSettings
    private final Despeckle despeckle;
    @Nullable // via DocProcJobSettings
    private final Deskew deskew;
    /**
     * Zero when no compression setting is present.
     */
    private final int pdfCompressionLevel;
    @Nullable // via DocProcJobSettings
    private final PdfA pdfA;

    private final AtomicInteger retryCount;
    // Priority is always set according to the initial document set
    private final int initPriority;
    /**
     * Seconds of waiting before the initial priority is dropped. Zero pages gives 0, so such a job
     * switches on its first second.
     */
    private final int queueingThreshold;
    /**
     * Equals `calculatePriority(1)`, which is 50. The age-based priority is this value plus the
     * seconds queued.
     */
    private final int priorityThreshold;
    private final int retryThreshold;

    public DocProcJobMetaData(ScanJob scanJob,
                                   JobDefinition jobDefinition,
                                   Set<String> languages,
                                   long timeoutSecs,
                                   ConfigManager configManager) {
        // Captured first so queue age includes the time spent counting pages below.
        this.creationTime = Instant.now().toEpochMilli();

        this.scanJob = scanJob;
        this.jobDefinition = jobDefinition;
        this.languages = languages;
        this.timeoutSecs = timeoutSecs;
        this.configManager = configManager;

        // `scanJob` must already be assigned, because `getOcrDpi` reads its settings.
        this.dpi = getOcrDpi();
        this.outputFileExtension = FileTypeEnum.getFileExtensionForType(scanJob.getJobSettings().getFileType());
        // Must be set before `countFilePages`, which streams over this set.
        this.filePaths = this.jobDefinition.getPathAndContentTypeSources().keySet();
        this.pages = countFilePages();

        final DocProcJobSettings jobSettings = this.scanJob.getDocProcJobSettings();

        this.ocr = jobSettings != null ? jobSettings.getOcr() : null;
        this.blankPageThreshold = this.configManager.getDoubleWithDefault("system.scan.docproc.blank-threshold", 0.9999995);
        // The following resources may well not be configured for any given DocProcJob
        this.removeBlankPages = jobSettings != null ? jobSettings.getRemoveBlankPages() : null;
        this.splitByPage = jobSettings != null ? jobSettings.getSplitByPage() : null;
        this.splitOnBlank = jobSettings != null ? jobSettings.getSplitOnBlank() : null;
        this.splitBySize = jobSettings != null ? jobSettings.getSplitBySize() : null;
        this.despeckle = jobSettings != null ? jobSettings.getDespeckle() : null;
        this.deskew = jobSettings != null ? jobSettings.getDeskew() : null;
        // Both the settings object and its compression entry may be absent, and either case yields
        // level 0.
        this.pdfCompressionLevel = (jobSettings != null && jobSettings.getPdfCompression() != null) ?
            jobSettings.getPdfCompression().getCompressionLevel() : 0;
        // Always constructed, even without settings. It is enabled only when a PdfA setting exists
        // and reports enabled.
        this.pdfA = new PdfA(jobSettings != null && jobSettings.getPdfA() != null && jobSettings.getPdfA().getEnabled());
        this.retryCount = new AtomicInteger(0);

        // With 0 pages, `Math.pow` returns infinity, and the cast of its ceiling yields
        // `Integer.MAX_VALUE`.
        this.initPriority = calculatePriority(this.pages);
        this.queueingThreshold = this.pages * JOB_WAITING_COEFFICIENT;
        this.priorityThreshold = calculatePriority(1);
        this.retryThreshold = MAX_RETRY_TIMES;
    }

    @Override
    public int compareTo(DocProcJobMetaData o) {
        // Ascending by current priority, then by creation time reversed, so on a tie the
        // later-created job compares smaller. Because priority depends on the clock, the result of
        // comparing the same two jobs can change over time.
        return Comparator.comparingInt(DocProcJobMetaData::getPriority)
            .thenComparing(
                Comparator.comparingLong(DocProcJobMetaData::getCreationTime).reversed())
            .compare(this, o);
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public String getDpi() {
        return dpi;
    }

    public String getOutputFileExtension() {
        return outputFileExtension;
    }

    public Set<String> getFilePaths() {
        return filePaths;
    }

    public int getPages() {
        return pages;
    }

    @Nullable
    public Ocr getOcr() {
        return this.ocr;
    }

    public double getBlankPageThreshold() {
        return this.blankPageThreshold;
    }

    @Nullable
    public RemoveBlankPages getRemoveBlankPages() {
        return this.removeBlankPages;
    }

    @Nullable
    public SplitByPage getSplitByPage() {
        return this.splitByPage;
    }

    @Nullable
    public SplitOnBlank getSplitOnBlank() {
        return this.splitOnBlank;
    }

    @Nullable
    public SplitBySize getSplitBySize() {
        return this.splitBySize;
    }

    @Nullable
    public Despeckle getDespeckle() {
        return this.despeckle;
    }

    @Nullable
    public Deskew getDeskew() {
        return this.deskew;
    }

    public int getPdfCompressionLevel() {
        return this.pdfCompressionLevel;
    }

    @Nullable
    public PdfA getPdfA() {
        return this.pdfA;
    }

    /**
     * Each path is opened as a PDF and its page count is added to the total. An `IOException` only
     * logs at debug level.
     */
    private int countFilePages() {
        // Files that cannot be read count as zero pages
        return this.filePaths.stream().mapToInt(path -> {
            try (FileInputStream inputStream = new FileInputStream(path)) {
                return new PdfReader(inputStream).getNumberOfPages();
            } catch (IOException ex) {
                logger.debug("Unable to open and read file: {}", path);
                return 0;
            }
        }).sum();
    }

    /**
     * Uses the scan settings' DPI string as given. A missing settings object, a null DPI or a
     * blank DPI all fall back to "300".
     */
    private String getOcrDpi() {
        final ScanJobSettings<String> jobSettings = this.scanJob.getJobSettings();
        String dpi = null;

        if (jobSettings != null && jobSettings.getDPI() != null) {
            dpi = jobSettings.getDPI();
        }

        if (StringUtils.isBlank(dpi)) {
            logger.debug("DPI unspecified, defaulting to 300");
            return "300";
        }

        return dpi;
    }

    private int calculatePriority(int pages) {
        // Decays with the inverse square root of the page count
        return (int) Math.ceil(PRIORITY_LINEAR_SENSITIVITY * Math.pow(pages, PRIORITY_POWER_SENSITIVITY));
    }

    /**
     * Integer division truncates, so 1999 ms counts as 1 second.
     */
    private long getQueuedSeconds() {
        return (Instant.now().toEpochMilli() - this.creationTime) / 1000L;
    }

    public int getPriority() {
        final long queuedSeconds = this.getQueuedSeconds();

        // Example: a 4-page job has a threshold of 20 seconds. At 20 seconds it still reports 25;
        // at 21 seconds it reports 50 + 21 = 71.
        return queuedSeconds <= this.queueingThreshold ? this.initPriority : (int) (this.priorityThreshold + queuedSeconds);
    }

    /**
     * The counter is atomic, so concurrent increments are not lost.
     */
    public boolean isRetryable() {
        return this.retryCount.get() < this.retryThreshold;
    }

    /**
     * Returns the count before incrementing. The first call returns 0.
     */
    public int incrementRetryCount() {
        return this.retryCount.getAndIncrement();
    }

    public ScanJob getScanJob() {
        return scanJob;
    }

    /**
     * Replacing the job or definition does not recompute DPI, paths, pages, options or priority,
     * which were fixed in the constructor.
     */
    public void setScanJob(ScanJob scanJob) {
        this.scanJob = scanJob;
    }

    public JobDefinition getJobDefinition() {
        return jobDefinition;
    }

    public void setJobDefinition(JobDefinition jobDefinition) {
        this.jobDefinition = jobDefinition;
    }

    public Set<String> getLanguages() {
        return languages;
    }

    public void setLanguages(Set<String> languages) {
        this.languages = languages;
    }

    public long getTimeoutSecs() {
        return timeoutSecs;
    }

    public void setTimeoutSecs(long timeoutSecs) {
        this.timeoutSecs = timeoutSecs;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }
}

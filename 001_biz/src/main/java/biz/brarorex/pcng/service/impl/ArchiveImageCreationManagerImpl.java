/*
 * Queues runs of an external PDL-to-image converter binary and reports which page description
 * languages that binary supports. submit builds a command line from the job, wraps it in an
 * ArchiveImageCreationTask and hands it to one of two lazily created priority pools, one
 * interactive and one non-interactive. A synchronized multimap keyed by job UID tracks jobs in
 * progress, so a request already covered by a queued job is dropped, and a completion listener
 * removes each job from that map whatever the outcome. getPdlTypeStatus runs the binary with -v
 * and parses its pipe-delimited output into a sorted status map. setConfigManager must be called
 * before submit, since pool sizing and timeout calculation both read configuration through it.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.archiving.PdlType;
import biz.brarorex.pcng.domain.archiving.PdlTypeStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ArchiveImageCreationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.concurrent.PriorityExecutor;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link biz.brarorex.pcng.service.ArchiveImageCreationManager}
 */
public class ArchiveImageCreationManagerImpl
        implements ArchiveImageCreationManager {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveImageCreationManagerImpl.class);

    /**
     * getPdlToImageBinPath picks one of these two names by operating system and resolves it
     * against the server bin directory.
     */
    private static final String PDL_TO_IMAGE_BIN_WIN = "pc-pdl-to-image.exe";
    private static final String PDL_TO_IMAGE_BIN_UNIX = "pc-pdl-to-image";

    private ConfigManager _configManager;
    /**
     * Null until the first interactive job arrives; the synchronized getter then creates it once,
     * sizing it from configuration read at that moment, so later configuration changes do not
     * resize it.
     */
    @Nullable private ListeningExecutorService _imageCreationServiceInteractive;
    @Nullable private ListeningExecutorService _imageCreationServiceNonInteractive;
    /**
     * Runs completion listeners directly on the thread that completes the future, so the map
     * cleanup needs no extra pool thread.
     */
    private final ExecutorService _imageCreationCompleteService = MoreExecutors.newDirectExecutorService();
    /**
     * Keyed by job UID, and one UID can hold several jobs when a later request asks for more pages
     * than every job already queued. Being a synchronized view, it lets the listener's remove and
     * size run without an explicit lock, while submit still locks on it so that check-then-put is
     * atomic.
     */
    private final ListMultimap<String, ArchiveImageCreationJob> _jobsInProgress;

    private static ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    public ArchiveImageCreationManagerImpl() {
        // Use a synchronized multi-map to manage our jobs in progress
        final ListMultimap<String, ArchiveImageCreationJob> m = ArrayListMultimap.create();
        _jobsInProgress = Multimaps.synchronizedListMultimap(m);
    }

    /**
     * Returns at once and does the work on a pool thread. The whole check-and-enqueue runs under
     * this map's own lock, which is also the mutex the synchronized multimap uses, so two
     * concurrent submits for one UID cannot both miss each other, and iterating the list view
     * returned by get is guarded.
     */
    @Override
    public void submit(final ArchiveImageCreationJob job) {

        // Guard whilst checking the list of jobs in progress
        synchronized (_jobsInProgress) {

            // Get the existing jobs with our job ID
            final List<ArchiveImageCreationJob> existingJobs = _jobsInProgress.get(job.getJobUid());

            // See if we can just return an existing job instead of
            // queueing a new one up..
            for (final ArchiveImageCreationJob existingJob : existingJobs) {
                // An existing job covers the new one when it asks for at least as many pages: an
                // existing 10-page job makes a 5-page or 10-page request return here, but a
                // 12-page request is queued alongside it. Only the page count is compared, not
                // format or output directory.
                if (job.getPages() <= existingJob.getPages()) {
                    logger.debug(
                            "[Archiving] Not creating pc-pdl-to-image job as an existing job will create the required images. jobUid={}",
                            job.getJobUid());
                    return;
                }
            }

            // Registered before the task is submitted, so a concurrent submit for the same UID
            // sees it even while the task is still waiting in the pool.
            _jobsInProgress.put(job.getJobUid(), job);

            logger.debug("[Archiving] Enqueuing new job: {}. Jobs in progress: {}", job, _jobsInProgress.size());

            final List<String> command = buildCommandForJob(job);
            final ArchiveImageCreationTask task = new ArchiveImageCreationTask(
                    job.getRedundancyCheck(), job.getOutputDirectory(), command, job.getPostRunTask());

            final ListenableFuture<Boolean> f;
            // Interactive and non-interactive jobs go to separate pools, so each kind has its own
            // concurrency cap and one kind cannot fill the other's workers.
            if (job.isInteractive()) {
                f = getImageCreationServiceInteractive().submit(task);
            }
            else {
                f = getImageCreationServiceNonInteractive().submit(task);
            }

            // The listener fires only once the future is done, so get() does not block. A null
            // result, an exception thrown by the task, or cancellation all count as failure.
            f.addListener(() -> {
                boolean success;
                try {
                    final Boolean b = f.get();
                    success = (b != null && b);
                }
                catch (final Exception e) {
                    success = false;
                }

                // remove(key, value) removes only this job instance, leaving in place any larger
                // job queued later under the same UID.
                _jobsInProgress.remove(job.getJobUid(), job);
                logger.debug("[Archiving] Job completed. Success: {} [jobUid={}]. Jobs in progress: {}", success, job.getJobUid(), _jobsInProgress.size());
            }, _imageCreationCompleteService);
        }
    }

    /**
     * Builds the argument list in a fixed order: binary path, input PDL file, image format
     * extension, output directory, page count, page size in millimetres, optional bounding box,
     * timeout in seconds, log directory, then the debug flags.
     */
    private List<String> buildCommandForJob(final ArchiveImageCreationJob job) {
        final List<String> cmd = Lists.newArrayList();

        cmd.add(getPdlToImageBinPath());
        cmd.add("-i");
        cmd.add(job.getPdlFile().getAbsolutePath());
        cmd.add("-f");
        cmd.add(job.getFormat().getExtension());
        cmd.add("-o");
        cmd.add(job.getOutputDirectory().getAbsolutePath());
        cmd.add("-n");
        cmd.add(String.valueOf(job.getPages()));
        cmd.add("-w");
        cmd.add(String.valueOf(job.getPageWidthMm()));
        cmd.add("-h");
        cmd.add(String.valueOf(job.getPageHeightMm()));

        // Bounding width and height are each passed only when positive, so a zero or negative
        // value leaves that flag off the command entirely.
        if (job.getBoundingWidth() > 0) {
            cmd.add("-x");
            cmd.add(String.valueOf(job.getBoundingWidth()));
        }
        if (job.getBoundingHeight() > 0) {
            cmd.add("-y");
            cmd.add(String.valueOf(job.getBoundingHeight()));
        }

        cmd.add("-t");
        cmd.add(String.valueOf(getTimeoutSecs(job)));

        cmd.add("-L");
        cmd.add(getPdlToImageLogPath());

        // -d follows this class's own debug logging level; -e appears only when the pcng.dev-debug
        // system property holds non-blank text.
        if (logger.isDebugEnabled()) {
            cmd.add("-d");
        }
        if (StringUtils.isNotBlank(System.getProperty("pcng.dev-debug"))) {
            cmd.add("-e");
        }

        return cmd;
    }

    /**
     * Uses the .exe name only on Windows; every other platform gets the name without an extension.
     */
    private static String getPdlToImageBinPath() {
        final String binPath = getServerConfig().getServerBinDirForPlatform();
        final String binaryName;
        if (SystemUtils.IS_OS_WINDOWS) {
            binaryName = PDL_TO_IMAGE_BIN_WIN;
        }
        else {
            binaryName = PDL_TO_IMAGE_BIN_UNIX;
        }

        final File pdlToImage = new File(binPath, binaryName);
        return pdlToImage.getAbsolutePath();
    }

    /**
     * The converter is given the archiving subdirectory of the server logs directory, not a file
     * path.
     */
    private static String getPdlToImageLogPath() {
        final File logPath = new File(getServerConfig().getServerLogsDir(), "archiving");
        return logPath.getAbsolutePath();
    }

    /**
     * Synchronized so the pool is created only once even when the first jobs arrive on several
     * threads. The configured size is clamped to at least 1, so a value of 0 or a negative value
     * still gives one worker.
     */
    private synchronized ListeningExecutorService getImageCreationServiceInteractive() {
        if (_imageCreationServiceInteractive == null) {
            final int maxPoolSize = Math.max(1, _configManager
                    .getInteger("archiving.images.creator.interactive.max-concurrent"));
            _imageCreationServiceInteractive =
                    MoreExecutors.listeningDecorator(
                            new PriorityExecutor(maxPoolSize, maxPoolSize, "archive-image-gen-i-"));
        }
        return _imageCreationServiceInteractive;
    }

    /**
     * Same lazy, single creation as the interactive pool, but sized from the non-interactive key
     * and using a different thread name prefix.
     */
    private synchronized ListeningExecutorService getImageCreationServiceNonInteractive() {
        if (_imageCreationServiceNonInteractive == null) {
            final int maxPoolSize = Math.max(1, _configManager
                    .getInteger("archiving.images.creator.non-interactive.max-concurrent"));
            _imageCreationServiceNonInteractive =
                    MoreExecutors.listeningDecorator(
                            new PriorityExecutor(maxPoolSize, maxPoolSize, "archive-image-gen-ni-"));
        }
        return _imageCreationServiceNonInteractive;
    }

    /**
     * Convenience method - get a double from config manager, or return a default if the config isn't set.
     * If the value in the config is less than minValue, minValue is returned (unless it is set to the "{@code DEFAULT}" indicator
     * string, in which case {@code defaultValue} will be returned).
     */
    private double getConfigDoubleWithDefault(final String name, final double defaultValue, final double minValue) {
        final String s = _configManager.getString(name);
        if (StringUtils.isBlank(s) || s.equalsIgnoreCase("DEFAULT")) {
            return defaultValue;
        }
        try {
            // With minValue 10, a configured "5" returns 10 and "90.5" returns 90.5, while "abc"
            // fails to parse and falls back to defaultValue.
            return Math.max(minValue, Double.parseDouble(s));
        }
        catch (final NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Calculate a timeout in seconds based on a job, using the equation:
     * <pre>
     *  timeout = base + (per page * pages) + (per MB * MB)
     *
     *  where:
     *   base = Initial timeout
     *   per page = base time for each page
     *   per MB = base time for each megabyte
     *   pages = number of pages rendered
     *   MB = approximate number of megabytes of the PDL being rendered
     * </pre>
     * Values for base, per page and per MB in the {@link ConfigManager} are in seconds. This method also applies minimum constraint
     * defaults to the config values so that they always make sense in this method:
     * <ul>
     *     <li>{@code "archiving.images.creator.timeout.base-secs"}: minimum 10 seconds.</li>
     *     <li>{@code "archiving.images.creator.timeout.per-page-secs"}: minimum 0.</li>
     *     <li>{@code "archiving.images.creator.timeout.per-mb-secs"}: minimum 0.</li>
     * </ul>
     * @param job the job (e.g. {@code ArchiveImageCreationJob})
     * @return the calculated timeout in seconds (result is truncated to integer)
     */
    private int getTimeoutSecs(final ArchiveImageCreationJob job) {

        // When none of the three keys is set, the defaults give 60 seconds base, 1 second per page
        // and 0.5 seconds per MB.
        final double base = getConfigDoubleWithDefault(
                "archiving.images.creator.timeout.base-secs", 60, 10);
        final double perPage = getConfigDoubleWithDefault(
                "archiving.images.creator.timeout.per-page-secs", 1, 0);
        final double perMB = getConfigDoubleWithDefault(
                "archiving.images.creator.timeout.per-mb-secs", 0.5, 0);

        // Size of the PDL file, in megabytes.
        final double pdlSizeMB = job.getPdlFile().length() / 1024.0 / 1024.0;

        // Work out the total pages per copy.
        final int viewablePages = job.getJobCopies() <= 1 ?
                                  job.getJobTotalPages() :
                                  job.getJobTotalPages() / job.getJobCopies();

        // Approx. fraction of the document we are actually rendering.
        final double pctOfDocToRender = Math.min(
                1.0, (double) job.getPages() / (double) viewablePages);
        // Scales the file size by the share of one copy being rendered. Example: a 20 MB file with
        // 40 total pages over 2 copies gives 20 viewable pages (integer division, so 41 pages
        // would also give 20); rendering 5 of them is 0.25 of the document, so 5 MB. If viewable
        // pages is 0 and pages is positive, the division gives infinity and min caps the fraction
        // at 1.0.
        final double mbToRender = pdlSizeMB * pctOfDocToRender;

        // Continuing the example with the default rates: 60 + 1 × 5 + 0.5 × 5 = 67.5, which the
        // cast truncates to 67 seconds rather than rounding.
        final int timeout = (int) (base + (perPage * (double) job.getPages()) + (perMB * mbToRender));

        logger.debug(
                "[Archiving] Archive timeout: {} secs. Base: {}, perPage: {}, perMB: {}, " +
                        "pagesRequested: {}, jobTotalPages: {}, jobCopies: {}, PDLSizeMB: {}, MBToRender: {}",
                timeout, base, perPage, perMB,
                job.getPages(), job.getJobTotalPages(), job.getJobCopies(), pdlSizeMB, mbToRender);

        return timeout;
    }

    /**
     * Returns an empty map only when the binary could not be run at all. A non-zero exit still
     * yields output, which is parsed, so a partial status map may be returned.
     */
    @Override
    public Map<PdlType, PdlTypeStatus> getPdlTypeStatus() {
        final String output = runPdlToImageCheck();
        if (output == null) {
            return Collections.emptyMap();
        }

        final Map<PdlType, PdlTypeStatus> status = parsePdlToImageCheckOutput(output);

        logger.debug("[Archiving] Updated pdl-to-image PDL support status: {}", status);
        return status;
    }

    @Nullable
    private static String runPdlToImageCheck() {
        logger.debug("[Archiving] Updating PDL converter status...");

        String output = null;
        final String[] command = {
                getPdlToImageBinPath(), "-v"
        };

        try {
            final StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();
            final StringBufferLineHandler stderrHandler = new StringBufferLineHandler();
            final int exitCode = ProcessUtils.exec(
                    command,
                    new ProcessUtils.LineStreamHandler(
                            null,
                            stdoutHandler,
                            stderrHandler,
                            Charsets.UTF_8));

            output = stdoutHandler.getStringBuffer().toString().trim();

            if (exitCode == 0) {
                logger.debug("[Archiving] PDL converter status output: {}", output);
            }
            else {
                logger.error("[Archiving] Error running `pdl-to-image -v`, exit code: {}, stdout: {}, stderr: {}",
                        exitCode, output, stderrHandler.getStringBuffer().toString().trim());
            }
        }
        catch (final InterruptedException ie) {
            logger.debug("[Archiving] pdl-to-image -v call interrupted, abandoning");
            // Restores the interrupt flag that the exception cleared, so callers further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
        }
        catch (final IOException ioe) {
            logger.debug("[Archiving] Error calling `pdl-to-image -v`: {}", ioe.getMessage());
        }
        return output;
    }

    private static Map<PdlType, PdlTypeStatus> parsePdlToImageCheckOutput(final String output) {
        final Map<PdlType, PdlTypeStatus> ret = Maps.newTreeMap();
        // Splits on CRLF, LF or a lone CR, so line endings from any platform parse the same way.
        final String[] lines = output.split("\r?\n|\r");
        for (final String line : lines) {
            // Each line is expected as NAME=flag|path|info. splitPreserveAllTokens keeps empty
            // fields, so "NAME=N||" still gives three fields, while lines with any other field
            // count are skipped silently.
            final String[] fields = StringUtils.splitPreserveAllTokens(line, "|");
            if (fields.length == 3) {
                final String typeDisplayName = StringUtils.substringBefore(fields[0], "=");
                final PdlType type = PdlType.valueOfDisplayName(typeDisplayName);
                if (type == null) {
                    logger.warn("Unknown PDL type: {} from: {}", typeDisplayName, line);
                }
                else {
                    // Found only when the text after the first '=' is exactly uppercase Y. "y",
                    // "N" or a line with no '=' at all all give false.
                    final boolean found = StringUtils.substringAfter(fields[0], "=").equals("Y");
                    final String path = fields[1];
                    final String info = fields[2];

                    final PdlTypeStatus status = new PdlTypeStatus(found, path, info);
                    // A later line for the same type overwrites the earlier entry.
                    ret.put(type, status);
                }
            }
        }

        return ret;
    }

    public void setConfigManager(final ConfigManager configManager) {
        _configManager = configManager;
    }

    /**
     * Encapsulates the logic for running {@code pdl-to-image}.
     *
     * Intended to be created by the submitting thread and queued for
     * execution so we can use a blocking exec.
     */
    protected static class ArchiveImageCreationTask implements Callable<Boolean> {

        /**
         * Captured on the submitting thread at construction, so its gap to startRunTime in call is
         * the time the task spent waiting in the pool queue.
         */
        private final long _createTime = System.currentTimeMillis();
        private final ArchiveImageCreationJob.RedundancyCheck _redundancyCheck;
        private final File _jobDir;
        private final String[] _command;
        @Nullable private final Runnable _postJobTask;

        ArchiveImageCreationTask(
                final ArchiveImageCreationJob.RedundancyCheck redundancyCheck,
                final File jobDir,
                final List<String> command,
                @Nullable final Runnable postJobTask) {

            _redundancyCheck = redundancyCheck;
            _jobDir = jobDir;
            // Copied into an array once, because exec takes an array and the same command is later
            // joined into error files.
            _command = command.toArray(new String[command.size()]);
            _postJobTask = postJobTask;
        }

        @Override
        public Boolean call() {
            // If the redundancy check reports the work as unnecessary by the time the task runs,
            // it reports success without starting the converter.
            if (_redundancyCheck.isRedundant()) {
                return Boolean.TRUE;
            }

            final File errorFile = new File(_jobDir, "error-generating-images.txt");
            final File lessImagesFile = new File(_jobDir, "generated-less-images");
            // Marker files left by an earlier run in the same directory are removed first, so
            // afterwards their presence reflects only this run. The delete results are ignored, so
            // a file that does not exist is fine.
            lessImagesFile.delete();
            errorFile.delete();

            final long startRunTime = System.currentTimeMillis();

            try {
                final StringBufferLineHandler stderrHandler = new StringBufferLineHandler();
                final StringBufferLineHandler stdoutHandler = new StringBufferLineHandler();
                // call pc-pdl-to-image to generate archiving images
                final int exitCode = ProcessUtils.exec(
                        _command,
                        new ProcessUtils.LineStreamHandler(
                                null,
                                stdoutHandler,
                                stderrHandler,
                                Charsets.UTF_8));

                // check exit code is 0 (image generation succeeded)
                if (exitCode != 0) {
                    //
                    // Unsuccessful image creation
                    //
                    // pc-pdl-to-image return:
                    // 0 -> success
                    // 1 -> no images produced.
                    // 2 -> timeout.
                    // 3 -> unsupported language.
                    // 4 -> image generator returned error status.
                    // 5 -> image generator not found (e.g. ghostscript).
                    final String errorDesc;
                    // Turns the exit code into text for the log and the error file; any code
                    // outside 1 to 5 becomes "Unknown error".
                    switch (exitCode) {
                        case 1:
                            errorDesc = "No images produced.";
                            break;
                        case 2:
                            errorDesc = "Timed-out generating images.";
                            break;
                        case 3:
                            errorDesc = "Unsupported language.";
                            break;
                        case 4:
                            errorDesc = "Image generator returned error status.";
                            break;
                        case 5:
                            errorDesc = "Image generator not found (e.g. ghostscript).";
                            break;
                        default:
                            errorDesc = "Unknown error";
                    }

                    final String stdErr = stderrHandler.getStringBuffer().toString().trim();
                    final String stdOut = stdoutHandler.getStringBuffer().toString().trim();

                    logger.error("[Archiving] Error running pc-pdl-to-image. Exit code: {} - {} StdErr: {}",
                            exitCode, errorDesc, stderrHandler.getStringBuffer());

                    // The error file records the full command, exit code, description and both
                    // output streams. Failing to write it is only logged, and the task still
                    // returns false.
                    try {
                        final String nl = SystemUtils.LINE_SEPARATOR;

                        // Write out an error file describing what happened
                        Files.asCharSink(errorFile, Charsets.UTF_8).write(
                                "command=" + Joiner.on(' ').join(_command) + nl +
                                        "error-code=" + exitCode + nl +
                                        "error-desc=" + errorDesc + nl +
                                        "std-out=" + stdOut + nl +
                                        "std-err=" + stdErr);
                    }
                    catch (final IOException e) {
                        logger.debug("Failed to write error file: {}. {}", errorFile, e.getMessage());
                    }

                    return Boolean.FALSE;
                }
                else {
                    // If we were successful but didn't generate the number of images we expected (according to the
                    // job's redundancy check), make a note of it in a special file.
                    if (!_redundancyCheck.isRedundant()) {
                        // Reaching here means the converter exited 0 but the redundancy check
                        // still reports work remaining. The empty generated-less-images marker
                        // records this while the run still counts as a success.
                        logger.debug("Image generation reported success, but we didn't generate all the images we expected.");
                        try {
                            // Just create the file; only its existence matters.
                            //noinspection ResultOfMethodCallIgnored
                            lessImagesFile.createNewFile();
                        }
                        catch (final IOException e) {
                            // Log this and try to move on.
                            logger.debug("Unable to create the '{}' file: {} {}", "generated-less-images", lessImagesFile.getAbsolutePath(), e.getMessage());
                        }
                    }

                    // Run the attached post-run task, if any
                    if (_postJobTask != null) {
                        // Runs on the pool thread only after a zero exit and before the future
                        // completes. Any runtime exception it throws escapes call, so the listener
                        // sees the task as failed.
                        _postJobTask.run();
                    }
                }
            }
            catch (final InterruptedException ie) {
                logger.debug("[Archiving] pc-pdl-to-image call interrupted, abandoning");

                // The interrupt path writes a shorter error file with only the command and the
                // exception message.
                try {
                    final String nl = SystemUtils.LINE_SEPARATOR;

                    Files.asCharSink(errorFile, Charsets.UTF_8).write(
                            "command=" + Joiner.on(' ').join(_command) + nl +
                                    "error=interrupted exeption:" + ie.getMessage());
                }
                catch (final IOException e) {
                    logger.debug("Failed to write error file: {}. {}", errorFile, e.getMessage());
                }

                // Restores the interrupt flag so the pool thread can see that it was interrupted.
                Thread.currentThread().interrupt();
                return Boolean.FALSE;
            }
            catch (final IOException ioe) {
                // Any IOException from exec is logged with its stack trace and then recorded in
                // the error file.
                logger.error("[Archiving] Error calling pc-pdl-to-image: {}", ioe.getMessage(), ioe);

                try {
                    final String nl = SystemUtils.LINE_SEPARATOR;

                    // Write out an error file describing what happened
                    Files.asCharSink(errorFile, Charsets.UTF_8).write(
                            "command=" + Joiner.on(' ').join(_command) + nl +
                                    "error=io exeption: " + ioe.getMessage());
                }
                catch (final IOException e) {
                    logger.debug("Failed to write error file: {}. {}", errorFile, e.getMessage());
                }

                return Boolean.FALSE;
            }

            // Timing is computed only at debug level: run time is now minus start, and queue wait
            // is start minus creation time.
            if (logger.isDebugEnabled()) {
                final long now = System.currentTimeMillis();

                logger.debug("[Archiving] Successfully completed image generation. Run time: {}ms, Time waiting in queue: {}ms, Command: {}",
                        now - startRunTime, startRunTime - _createTime, Joiner.on(' ').join(_command));
            }

            // Reached only after a zero exit; every failure path has already returned false.
            return Boolean.TRUE;
        }
    }
}

/*
 * Polls a DocProc job until its result carries either download links or an error, then downloads
 * each linked file to a path derived from the requested output path and records the written file
 * names on the scan job. The download loop fetches the job status through the regional client and
 * hands each successful body to downloadIfReady. Between polls it sleeps a fixed interval through
 * the injected sleeper, and it gives up once the time measured on the injected clock reaches the
 * timeout. After a download run, whether every file arrived or one failed, the job is marked
 * complete on the service; a failure to mark it complete is only logged.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.domain.ScanJob;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class DocProcDownloader {
    private static final Logger logger = LoggerFactory.getLogger(DocProcDownloader.class);
    /**
     * Fixed gap between polls, in seconds. The timeout is checked only before each sleep, so the
     * last poll can run up to one interval past the timeout: with a 25 s timeout, polls run at 0,
     * 10, 20 and 30 s before the error is raised.
     */
    private static final int pollingIntervalInSeconds = 10;

    private final RegionalDocProcClient docProcClient;
    private final FileDownloader fileDownloader;
    private final Clock clock;
    /**
     * Compared against whole elapsed seconds, truncated.
     */
    private final int downloadPollingTimeoutSecs;
    private final ThreadSleeper threadSleeper;

    DocProcDownloader(
        RegionalDocProcClient docProcClient, FileDownloader fileDownloader, Clock clock, ThreadSleeper threadSleeper,
        int downloadPollingTimeoutSecs)
    {
        this.docProcClient = docProcClient;
        this.fileDownloader = fileDownloader;
        this.clock = clock;
        this.downloadPollingTimeoutSecs = downloadPollingTimeoutSecs;
        this.threadSleeper = threadSleeper;
    }

    /**
     * Returns normally only after every file is downloaded. It throws DocProcException on an HTTP
     * status above 400, a failed job, a failed download, a timeout or any other unexpected runtime
     * exception.
     */
    public void download(ScanJob scanjob, String docProcJobID, String outputPath, String username, String deviceName)
        throws InterruptedException
    {
        // Wait for DocProc to complete the job.
        // Currently, polling repetitively is the only mechanism to get the status of the job.
        Instant then = clock.instant();
        while (true) {
            logger.debug("Waiting for download link to be ready for DocProc job '{}'", docProcJobID);
            try {
                Response<DocProcJob> resp = docProcClient.getJob(docProcJobID).execute();
                if (!resp.isSuccessful()) {
                    // Only codes above 400 end the wait. A 400 or any other non-2xx code below it
                    // is logged, and the next poll retries.
                    if (resp.code() > 400) {
                        logger.error(
                            "Failed to get DocProc job details with ID '{}', response status: '{}', message: '{}'",
                            docProcJobID,
                            resp.code(),
                            resp.message());
                        throw new DocProcException("Failed to get job details");
                    }
                    else {
                        logger.warn(
                            "Failed to get DocProc job details with ID '{}', response status: '{}', message: '{}'",
                            docProcJobID,
                            resp.code(),
                            resp.message());
                    }
                }
                else {
                    DocProcJob docProcJob = resp.body();
                    // A missing body here throws NullPointerException, and a mismatched id throws
                    // IllegalStateException. The first catch below treats both as transient, so
                    // polling continues.
                    Preconditions.checkNotNull(docProcJob, "Successful response without job body");
                    Preconditions.checkState(Objects.equals(docProcJob.getId(), docProcJobID), "Inconsistent job id");
                    if (downloadIfReady(docProcJob, scanjob, outputPath, username, deviceName)) {
                        return;
                    }
                }
            }
            catch (IOException | IllegalStateException | NullPointerException e) {
                logger.warn(
                    "Failed to get DocProc job details with ID '{}', exception: {}", docProcJobID, e.getMessage());
            }
            catch (DocProcException e) {
                throw e;
            }
            catch (RuntimeException e) {
                logger.error("Runtime exception occurred, with ID '{}'", docProcJobID);
                throw new DocProcException("Failed to get job details", e);
            }

            // Measured from before the first poll, so request and download time count toward the
            // timeout.
            long waitSoFar = Duration.between(then, clock.instant()).getSeconds();
            if (waitSoFar >= downloadPollingTimeoutSecs) {
                // Minutes come from integer division, so 125 s waited is reported as 2.
                throw new DocProcException(
                    Messages.getString(
                        biz.brarorex.pcng.service.scan.ocr.DocProcDownloader.class,
                        "OcrDownloader.ocr-process-timeout",
                        Long.toString(waitSoFar / 60),
                        username,
                        deviceName));
            }

            logger.debug(
                "Sleeping for {}s before downloading DocProc job '{}', waited so far: {}s, timeout: {}s",
                pollingIntervalInSeconds,
                docProcJobID,
                waitSoFar,
                downloadPollingTimeoutSecs);
            // An interrupt during the sleep leaves the loop through the InterruptedException this
            // method declares.
            threadSleeper.sleep(pollingIntervalInSeconds);
        }
    }

    /**
     * Returns false while the job has neither a download URL nor an error. Readiness is checked
     * first, so a result carrying both a URL and an error is downloaded, not failed.
     */
    private boolean downloadIfReady(
        DocProcJob docProcJob,
        ScanJob scanjob,
        String outputPath,
        String username,
        String deviceName)
    {
        String docProcJobId = docProcJob.getId();
        if (docProcJob.isDownloadReady()) {
            logger.debug(
                "Download link is now ready for DocProc job '{}'. Downloading to path: {}", docProcJobId, outputPath);
            Set<String> outputFileNames = new HashSet<>();
            List<String> downloadUrls = getDownloadUrls(docProcJob);
            int numOfDownloadFiles = downloadUrls.size();
            for (int idx = 0; idx < numOfDownloadFiles; ++idx) {
                try {
                    String indexedOutputPath;
                    // With several URLs, each path gets a 1-based index, left-padded to three
                    // digits, before the extension: "scan.pdf" with two URLs becomes
                    // "scan_001.pdf" and "scan_002.pdf". Indexes above 999 are not truncated. A
                    // single URL keeps outputPath unchanged.
                    if (numOfDownloadFiles > 1) {
                        indexedOutputPath = FilenameUtils.removeExtension(outputPath)
                                + MessageFormat.format("_{0}.{1}",
                                StringUtils.leftPad(String.valueOf(idx + 1), 3, "0"),
                                FilenameUtils.getExtension(outputPath));
                    } else {
                        indexedOutputPath = outputPath;
                    }
                    fileDownloader.download(downloadUrls.get(idx), indexedOutputPath, docProcClient);
                    logger.debug(
                            "Downloaded file {} of {} for job '{}' to: {}",
                            idx + 1,
                            numOfDownloadFiles,
                            docProcJobId,
                            indexedOutputPath);
                    // Only base names are collected, and the set holds each name once.
                    outputFileNames.add(FilenameUtils.getName(indexedOutputPath));
                }
                catch (Exception ex) {
                    // Any exception on any file stops the remaining downloads. The job is still
                    // marked complete before the failure is raised.
                    onDownloadFailed(docProcJobId);
                    throw new DocProcException(
                            Messages.getString(
                                    biz.brarorex.pcng.service.scan.ocr.DocProcDownloader.class,
                                    "OcrDownloader.ocr-download-failed",
                                    username,
                                    deviceName),
                            ex);
                }
            }
            onDownloadSucceeded(docProcJobId);
            // split the original resource into the downloaded output files
            scanjob.splitResource(FilenameUtils.getName(outputPath), outputFileNames);
            return true;
        }
        else if (docProcJob.hasFailed()) {
            // The job's error text is logged and then turned into the thrown exception, which
            // carries the localized message.
            DocProcErrorResponse errorResponse = new DocProcErrorResponse(docProcJob);
            logger.error("DocProc has failed for job '{}', error: {}", docProcJobId, errorResponse.getError());
            throw errorResponse.toDocProcException(
                    Messages.getString(
                            biz.brarorex.pcng.service.scan.ocr.DocProcDownloader.class,
                            "OcrDownloader.ocr-process-failed",
                            username,
                            deviceName));
        }
        return false;
    }

    private static List<String> getDownloadUrls(DocProcJob docProcJob) {
        String downloadURL = Objects.requireNonNull(docProcJob.getResult(), "Download URL missing").getDownloadURL();
        // The field holds one or more URLs separated by newlines, so "a\nb" gives two files.
        // String.split drops trailing empty entries, which means a trailing newline adds no extra
        // download.
        return Arrays.asList(downloadURL.split("\n"));
    }

    private void onDownloadFailed(String docProcJobID) {
        completeDocProc(docProcJobID);
    }

    private void onDownloadSucceeded(String docProcJobID) {
        completeDocProc(docProcJobID);
    }

    /**
     * Called on both the success and the failure path. Non-2xx responses and IOExceptions are only
     * logged, so they never replace the outcome of the download.
     */
    private void completeDocProc(String docProcJobID) {
        try {
            Response<ResponseBody> completeDownloadResp = docProcClient.completeDownload(docProcJobID).execute();
            if (completeDownloadResp.isSuccessful()) {
                logger.debug("Successfully complete DocProc job '{}'", docProcJobID);
            }
            else {
                logger.warn(
                    "Failed to complete DocProc job '{}', response code {}", docProcJobID, completeDownloadResp.code());
            }
        }
        catch (IOException e) {
            logger.warn("Failed to complete for DocProc job '{}'", docProcJobID, e);
        }
    }
}

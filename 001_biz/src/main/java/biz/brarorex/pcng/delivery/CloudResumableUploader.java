/*
 * Uploads a local file in pieces to a resumable upload session. The public entry point trades the
 * signed URL for a session URI taken from a Location header, asks that session how many bytes it
 * already holds, then sends the rest in chunks of at most 4 MiB, with each answer updating the
 * progress. A 308 answer means partial receipt and carries the last received byte index in its
 * Range header, while any 2xx answer means the whole file is stored. A bounded queue shared by
 * every caller of one instance limits how many chunk requests run at once.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.scan.CloudResumableUploadClient;
import biz.brarorex.pcng.service.scan.ScanCloudException;
import biz.brarorex.pcng.service.scan.ScanCloudFile;

import com.codahale.metrics.annotation.Timed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Retryable;

import retrofit2.Response;

public class CloudResumableUploader {
    private static final Logger logger = LoggerFactory.getLogger(CloudResumableUploader.class);
    /**
     * 4 * 1024 * 1024 bytes, the largest body a single chunk request carries.
     */
    private static final long DEFAULT_CHUNK_SIZE_BYTES = 4194304;
    private CloudResumableUploadClient resumableUploadClient;
    /**
     * Used only as a counting gate for concurrent chunk requests: each request holds one entry
     * while it runs.
     */
    private final LinkedBlockingQueue<String> uploadQueue;

    /**
     * Creates an uploader that helps with resumable uploading of large files.
     * @param resumableUploadClient generated retrofit client for the Upload Requests
     */
    public CloudResumableUploader(CloudResumableUploadClient resumableUploadClient, ConfigManager configManager) {
        this.resumableUploadClient = resumableUploadClient;
        // A configured capacity of zero or less makes the LinkedBlockingQueue constructor throw;
        // without configuration the gate is effectively unbounded.
        uploadQueue = new LinkedBlockingQueue<>(
                configManager.getInteger("system.scan.cloud.client-max-uploads", Integer.MAX_VALUE));
    }

    private void uploadFile(
            final String signedURL,
            final File file) throws ScanCloudException {

        logger.debug("Initiating upload to: {}", signedURL);

        // Every call, including a retried one, starts by asking for a session URI, and progress is
        // then queried against that session.
        final String sessionURI = getSessionURI(signedURL);

        final long fileSize = file.length();
        if (logger.isDebugEnabled()) {
            logger.debug("File: {} of size: {} ({})", file.getAbsolutePath(), humanReadableByteCount(fileSize), fileSize);
        }
        try {
            // Returns the index of the last byte the server holds, 0 if it reports none, or the
            // file size if the upload is already complete.
            long progressedTo = getUploadProgress(sessionURI, fileSize);
            if (logger.isDebugEnabled()) {
                logger.debug("Uploaded {} previously ({})",
                        humanReadableByteCount(progressedTo), progressedTo);
            }
            resumeUpload(progressedTo, sessionURI, file, fileSize);
        }
        catch (FileNotFoundException ex) {
            throw new ScanCloudException("The file could not be found at '" + file.getAbsolutePath() + "'", ex);
        }
        catch (IOException ex) {
            throw new ScanCloudException("Failed to upload file", ex);
        }
    }

    /**
     * Rounds down to whole units, so 10,000,000 bytes is shown as "9 MB".
     */
    private static String humanReadableByteCount(final long byteCount) {
        return FileUtils.byteCountToDisplaySize(byteCount);
    }

    private void resumeUpload(
            long progressedTo,
            String sessionURI,
            File file,
            final long fileSize) throws IOException, ScanCloudException {
        // Ceiling division: for 10,000,000 bytes, 10,000,000 / 4,194,304 is 2, and 2 * 4,194,304 =
        // 8,388,608 is short of the size, so the count becomes 3.
        long chunksInFile = fileSize / DEFAULT_CHUNK_SIZE_BYTES;
        if (chunksInFile * DEFAULT_CHUNK_SIZE_BYTES < fileSize) {
            chunksInFile += 1;
        }

        try (final FileInputStream fileInputStream = new FileInputStream(file);
             final BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream)) {
            // progressedTo is the last byte index held, so the next byte to send is one past it; 0
            // is treated as nothing received.
            final long startAt = progressedTo > 0 ? progressedTo + 1 : 0;

            // The loop also stops once a 2xx answer sets progressedTo to fileSize, even if chunks
            // remain by count.
            for (long i = startAt / DEFAULT_CHUNK_SIZE_BYTES; i < chunksInFile && progressedTo < fileSize; i += 1) {
                final long rangeStart = progressedTo > 0 ? progressedTo + 1 : 0;
                // With progressedTo 4,194,303 and size 10,000,000, the range is 4,194,304 to
                // 8,388,607; on the next pass from 8,388,608 fewer than 4 MiB remain, so the end
                // is clamped to 9,999,999.
                final long rangeEnd = (fileSize - rangeStart < DEFAULT_CHUNK_SIZE_BYTES ? fileSize : rangeStart + DEFAULT_CHUNK_SIZE_BYTES) - 1;
                // Inclusive range, hence the +1: 9,999,999 - 8,388,608 + 1 = 1,611,392 bytes for
                // the last chunk above.
                final long chunkSize = rangeEnd - rangeStart + 1;

                byte[] chunk = new byte[(int) chunkSize];
                // Reads at rangeStart so the bytes sent match the range the server expects.
                fileInputStream.getChannel().read(ByteBuffer.wrap(chunk), rangeStart);

                // The server's answer, not the bytes sent, decides where the next chunk starts.
                progressedTo = uploadFileChunk(sessionURI, chunkSize, rangeStart, rangeEnd, fileSize, chunk);
                if (logger.isDebugEnabled()) {
                    logger.debug("Upload progress: {} of {}", humanReadableByteCount(progressedTo), humanReadableByteCount(fileSize));
                }
            }
        }
    }

    /**
     * Fails unless the response is 2xx and carries a Location header, whose value becomes the
     * session URI for all later requests.
     */
    private String getSessionURI(final String signedURL) throws ScanCloudException {
        try {
            Response<ResponseBody> response = resumableUploadClient.getSessionURI(signedURL).execute();
            if (!response.isSuccessful()) {
                throw new ScanCloudException(String.format("Failed to get Session URI, response status %d, message %s",
                        response.code(),
                        response.message()));
            }
            return Optional.ofNullable(response.headers().get("Location"))
                    .orElseThrow(() -> new ScanCloudException("Location header expected on successful response"));
        }
        catch (IOException e) {
            logger.error("Failed to Initiate Resumable Upload", e);
            throw new ScanCloudException(String.format("Failed to get Session URI, error %s", e.getMessage()));
        }
    }

    private long getUploadProgress(String signedURL, long fileSize) throws ScanCloudException, IOException {
        // A range with "*" and zero content length sends no data; it asks the session how much it
        // has stored.
        final String rangeString = "bytes */" + fileSize;
        Response<ResponseBody> response = resumableUploadClient.uploadFileChunk(signedURL, 0L, rangeString).execute();
        // 308 is checked before isSuccessful because a 308 is not a 2xx code.
        if (response.code() == HttpStatus.PERMANENT_REDIRECT.value()) {
            return getProgressFromResponse(response);
        }
        else if (response.isSuccessful()){
            logger.debug("File fully uploaded with size {}", fileSize);
            return fileSize;
        }
        else {
            throw new ScanCloudException(String.format("Received unsuccessful response from get upload progress, status code %d, message %s",
                    response.code(),
                    response.errorBody().string()));
        }

    }

    /**
     * A missing Range header means no bytes are held, which resumeUpload reads as starting from
     * byte 0.
     */
    private long getProgressFromResponse(Response<ResponseBody> response) {
        final String uploadProgress = response.headers().get("Range");
        logger.debug("Upload query returned received bytes as: {}", uploadProgress);
        if (uploadProgress == null) {
            return 0;
        }
        else {
            return extractUploadProgress(uploadProgress);
        }
    }

    private long uploadFileChunk(final String signedURL, final long contentLength, final long rangeStart, final long rangeEnd, final long fileSize, final byte[] chunk) throws IOException, ScanCloudException {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), chunk);
        final String rangeString = "bytes " + rangeStart + "-" + rangeEnd + "/" + fileSize;
        logger.debug("Uploading range: {}", rangeString);

        final Response<ResponseBody> response = execUpload(signedURL, contentLength, rangeString, requestBody);
        // Any 2xx answer to a chunk means the whole file is stored, so the file size is returned
        // to end the loop.
        if (response.isSuccessful()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Upload complete: {}", humanReadableByteCount(fileSize));
            }
            return fileSize;
        }
        else if (response.code() == HttpStatus.PERMANENT_REDIRECT.value()) {  // normal successful behaviour for partial upload
            return getProgressFromResponse(response);
        }
        else {
            logger.warn("Upload resulted in unsuccessful response: {}", response);
            throw new ScanCloudException(String.format("Failed to upload file chunk, response code %d", response.code()));
        }
    }

    private Response<ResponseBody> execUpload(final String signedURL, final long contentLength, final String rangeString,
                                              RequestBody requestBody) throws ScanCloudException, IOException {
        try {
            // Capacity plus current size gives the configured limit; it is logged only when a real
            // limit was set.
            final int uploadCapacity = uploadQueue.remainingCapacity();
            final int uploadsInProgress = uploadQueue.size();
            final int uploadsMax = uploadCapacity + uploadsInProgress;
            if (uploadsMax < Integer.MAX_VALUE)
                logger.debug("There are {}/{} remaining slots for uploads, {} in progress", uploadCapacity, uploadsMax, uploadsInProgress);
            // The key is the session URI plus the range, so concurrent chunks from different
            // sessions or ranges give different entries.
            final String key = signedURL + "." + rangeString;
            try {
                // Waits up to 10 seconds for a free slot before giving up with an exception.
                if (!uploadQueue.offer(key, 10, TimeUnit.SECONDS)) {
                    logger.error("Maximum number of concurrent uploads reached: {}, retry later.", uploadsInProgress);
                    throw new ScanCloudException("Maximum number of concurrent uploads reached: " + uploadsInProgress);
                }
                return resumableUploadClient.uploadFileChunk(signedURL, contentLength, rangeString, requestBody).execute();
            }
            finally {
                // Frees the slot whether the request returned or threw.
                uploadQueue.remove(key);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the blocking offer so callers can still see
            // it.
            Thread.currentThread().interrupt();
            throw new ScanCloudException("Upload interrupted", e);
        }
    }

    /**
     * Replaces the client used by all later requests on this instance.
     */
    public void setResumableUploadClient(CloudResumableUploadClient resumableUploadClient) {
        this.resumableUploadClient = resumableUploadClient;
    }

    private long extractUploadProgress(String responseHeader) {
        // "bytes=0-524287" becomes "0-524287", whose part after the dash gives 524287, the last
        // byte index held.
        final String strippedBytes = responseHeader.replaceFirst("bytes=", "");
        final String noBytesReceived = strippedBytes.split("-")[1];
        return Long.parseLong(noBytesReceived);
    }

    /**
     * Retries are governed by the transferRetryInterceptor bean; each attempt runs the whole
     * sequence again, from a new session URI onward.
     */
    @Retryable(interceptor = "transferRetryInterceptor")
    @Timed
    public void upload(ScanCloudFile file, String uploadUrl) throws ScanCloudException {
        logger.info("Uploading scan file: {}", file);
        uploadFile(uploadUrl, file.getFile());
    }
}

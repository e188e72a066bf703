package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public interface WebPrintManager extends SystemStateSerializable {

	/**
	 * Create a new web print server job.
	 *
	 * @param printBinary the document that has been submitted for 'web printing'
	 * @param userName the user who submitted the document
	 * @param printerDisplayName the web print 'display name' of the printer
	 * @param documentName the name of the document
	 * @param mimeType the mime type of the document submitted
	 * @param clientHostName the client's host name (helps in diagnosing web print jobs)
	 * @param clientHostAddress the client's IP address (helps in diagnosing web print jobs)
	 * @param jobSizeInBytes the size of the job in bytes (if this figure is not known simply set to -1)
	 * @param pageCount the page count (if this figure is not known simply set to -1)
	 * @param copies the number of copies
	 *
	 * @return The error if the job was rejected, otherwise null
	 */
	@Nullable
	CreateWebPrintJobError createJob(
		File printBinary,
		String userName,
		String printerDisplayName,
		String documentName,
		String mimeType,
		String clientHostName,
		String clientHostAddress,
		long jobSizeInBytes,
		long pageCount,
		int copies
	);

	/**
	 * Submits a web print document conversion job to the web print document conversion service.
	 *
	 * @param userName the user who submitted the web print document.
	 * @param document the document to be converted.
	 * @param documentMimeType the document MIME type.
	 *
	 * @return the submitted job.
	 */
	ListenableFuture<File> submitDocumentConversionJob(final String userName, final File document, final String documentMimeType);

	/**
	 * The result is nullable, so callers must handle a job that is not found.
	 */
	@Nullable WebPrintJobData getJobStatus(String jobId);

	List<WebPrintJobData> getJobStatusesForUser(String user);

	int pendingJobCount();

	void updateQueuePositions();

	void performCleanUpIfRequired();

	/**
	 * Takes the full path of the job binary file as a string.
	 */
	void removeFiles(String jobBinaryFileFullPath);

	Set<WebPrintServerStatus> getWebPrintServerStatus();

	/**
	 * The result is a boxed Long rather than a primitive long.
	 */
	Long getMicrosoftSupportingServerCount();


	/**
	 * createJob returns one of these values when it rejects a job and null when it accepts one, so
	 * there is no success constant.
	 */
	enum CreateWebPrintJobError {
		WebPrintServerInError,
		UnknownMIMEType,
		MIMETypeDisabled
	}
}

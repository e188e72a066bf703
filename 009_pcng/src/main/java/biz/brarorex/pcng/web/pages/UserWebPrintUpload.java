package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.FileUploadManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.web.UserWebPrintData;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class UserWebPrintUpload extends BasePaperCutPage implements PageRenderListener {

	private static final Log logger = LogFactory.getLog(UserWebPrintUpload.class);

	public static final String PAGE_NAME = "UserWebPrintUpload";

	public abstract UserWebPrintData getData();

	public abstract void setData(UserWebPrintData data);

	public abstract FileUploadManager getFileUploadManager();

	public abstract WebPrintManager getWebPrintManager();

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.RegisteredUser);
	}

	public void pageBeginRender(PageEvent event) {
		// The UID is not replaced during a rewind. The value read in formSubmitNext must stay the
		// one the client uploaded against, and a new UID is registered on each normal render.
		if (!getRequestCycle().isRewinding()) {
			// prepare a new upload UID and save to transient data object
			String uploadUID = getFileUploadManager().registerNewUpload();
			getData().setUploadUID(uploadUID);
		}
	}

	/**
	 * Save the data returned by the prior wizard step in a transient property and jump to this page.
	 *
	 * @param data Data from the prior wizard step.
	 * @param cycle Request cycle.
	 */
	public void activate(UserWebPrintData data, IRequestCycle cycle) {
		// save user data from the prior page
		setData(data);

		if (logger.isDebugEnabled()) {
			String userName = getPaperCutVisit().getUserName();
			logger.debug("User " + userName + " at Web Print step 3, data: " + data);
		}

		cycle.activate(this);
	}

	/**
	 * Return a string of JS code that defines the "uploadUID" var used by JS.
	 *
	 * @return JS code.
	 */
	public String getUploadUIDJS() {
		String uploadUID = getData().getUploadUID();
		return "var uploadUID = '" + uploadUID + "'" + SystemUtils.LINE_SEPARATOR;
	}

	/**
	 * Return a string of JS code that defines the "uploadFormSubmitURL" var used by JS.
	 *
	 * @return JS code.
	 */
	public String getUploadFormSubmitURLJS() {
		String uploadUID = getData().getUploadUID();
		return "var uploadFormSubmitURL = '/upload/" + uploadUID + "'" + SystemUtils.LINE_SEPARATOR;
	}

	public void formSubmitBack(IRequestCycle cycle) {
		((UserWebPrintOptionsAndAccountSelection) cycle.getPage("UserWebPrintOptionsAndAccountSelection"))
				.activate(getData(), cycle);
	}

	public void formSubmitNext(IRequestCycle cycle) {
		UserWebPrintData d = getData();
		String uploadUID = getData().getUploadUID();

		// get upload file
		FileUploadManager.GetUploadFileResponse uploadResponse = getFileUploadManager().getUploadFile(uploadUID);

		// handle file response problems e.g. because the file is missing
		File uploadFile = uploadResponse.getFile();
		if (uploadFile == null) {
			// A missing file with no error code still gets a generic error instead of falling into
			// the switch.
			if (uploadResponse.getError() == null) {
				addErrorMessage(getMessage("unknown-error"));
				return;
			}

			switch (uploadResponse.getError()) {
			case MaxUploadSizeExceeded:
				// The limit shown falls back to 100 MB when the setting is absent.
				int maxUploadSizeMB = getConfigManager().getInteger("user.web-print.max-upload-mb", 100);
				addErrorMessage(format("max-upload-size-exceeded", maxUploadSizeMB));
				return;

			case UploadIncomplete:
			case FileNotFound:
				addErrorMessage(getMessage("unknown-error"));
				return;
			}
		}

		// the upload file name may have a path part (client dependent), strip path and use the basename
		// this will ensure usefulness of the document name in the Job Log UI
		String documentName = uploadResponse.getFileNameOrPath();
		// Both separators are checked and the later one wins, since clients may send either style.
		// For example, "C:\docs\report.pdf" becomes "report.pdf". A name with no separator is kept
		// as is.
		int slash = Math.max(documentName.lastIndexOf('/'), documentName.lastIndexOf('\\'));
		if (slash > -1) {
			documentName = documentName.substring(slash + 1);
		}

		// get the requesting client machine name
		String clientMachine = cycle.getRequestContext().getRequest().getRemoteHost();
		String clientIP = cycle.getRequestContext().getRequest().getRemoteAddr();

		WebPrintManager.CreateWebPrintJobError error = getWebPrintManager().createJob(uploadFile, documentName,
				getPaperCutVisit().getUserName(), clientMachine, clientIP, d.getServerName(), d.getPrinterName(),
				d.getAccountToCharge(), d.getAssociatedAccountId(), d.getCopies());

		if (error != null) {
			// some problem with initial job create
			switch (error) {
			case WebPrintServerInError:
				// redirect the user to the start of the Web Print wizard with an error message

				logger.debug("Web Print job rejected because Web Print server is in error.");
				((UserWebPrint) cycle.getPage("UserWebPrint")).activateAndDisplayUnexpectedErrorMessage(cycle);

				break;

			case UnknownMIMEType:
				// create job failed because the file uploaded has an unknown MIME type

				logger.debug("User uploaded a file with an unknown MIME type: " + documentName);

				addErrorMessage(getMessage("invalid-file-type"));

				break;

			case MIMETypeDisabled:
				// create job failed because the file uploaded has a MIME type that is disabled

				logger.debug("User uploaded file for MIME type that is available but disabled: " + documentName);

				addErrorMessage(getMessage("invalid-file-type"));

				break;
			}
		}

		// delete the file
		getFileUploadManager().deleteUploadFile(uploadUID);

		// The status message and the move to the job list happen only on success. On a rejected
		// type, the user stays on this page with the error.
		if (error == null) {
			// we have a job accepted for processing, now activate list page to confirm job is created
			// which user will see when all the temporary wizard data is cleared.

			addStatusMessage(getMessage("job-submitted"));

			((UserWebPrint) cycle.getPage("UserWebPrint")).activate(cycle);
		}

	}

	/**
	 * Return a map with MIME type common name as keys e.g. "Acrobat files" and a string to use in the page with the file
	 * extensions that a MIME type corresponds to. The elements are ordered alphabetically.
	 *
	 * @return Prepared map.
	 */
	public Map<String, String> getAcceptedFileExtensions() {
		Map<String, Set<String>> commonNameAndExtensions = new TreeMap<>();

		// get mime types available for this server
		Map<String, String> mimeHandlerStatus = getWebPrintManager().getWebPrintServerStatus().getMimeHandlerStatus();
		for (Map.Entry<String, String> e : mimeHandlerStatus.entrySet()) {
			// A non-null status value marks the handler as unavailable. Only entries with a null
			// status are listed.
			if (e.getValue() != null) {
				// mime type is not available
				continue;
			}

			String mimeType = e.getKey();

			// get the array of file extensions associated with this mime type
			String[] fileExtensions = MimeTypeUtils.getFileExtensionsForMimeType(mimeType);

			// get the common name of the mime type
			String commonName = MimeTypeUtils.getCommonNameFromMimeType(mimeType);
			if (commonName == null) {
				logger.error("Unknown MIME type: " + mimeType + ". Ignoring.");
				continue;
			}

			// get the set of file extensions we have created so far for this mime type group
			Set<String> extensions = commonNameAndExtensions.get(commonName);
			if (extensions == null) {
				// first set associated with this mime type
				extensions = new TreeSet<>();
				commonNameAndExtensions.put(commonName, extensions);
			}

			// add the extension block we found
			for (String extension : fileExtensions) {
				extensions.add(extension);
			}
		}

		// now flatten the multi-map to a group common name to a string of sorted file extensions (e.g.
		// "Acrobat files" : "*.pdf")
		Map<String, String> m = new TreeMap<String, String>();
		for (Map.Entry<String, Set<String>> e : commonNameAndExtensions.entrySet()) {
			// Sorted extensions are joined with ", ". For example, the set {"b", "a"} becomes "a,
			// b". Keys stay alphabetical through the TreeMap.
			m.put(e.getKey(), StringUtils.join(e.getValue(), ", "));
		}

		return m;
	}

}

/*
 * Runs the file-upload step of the web print wizard, step 3 in its debug log. Each non-rewind
 * render registers a new upload ID in the wizard state, and the script getters embed that ID and
 * escaped messages as JavaScript variable declarations. `formSubmitNext` reads the upload status
 * for that ID and creates one print job per uploaded file. It then deletes the uploaded files and
 * either stays on the page with errors or returns to the wizard start with a status message.
 * `getAcceptedFileExtensions` builds, from every web print server's supported MIME types, a sorted
 * map from a type's common name to its file extensions.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.service.FileUploadManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.UserWebPrintData;
import biz.brarorex.pcng.web.util.MimeTypeUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S1192") // suppression on duplicated strings
public abstract class UserWebPrintUpload extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(UserWebPrintUpload.class);

    public static final String PAGE_NAME = "UserWebPrintUpload";

    public abstract UserWebPrintData getData();
    public abstract void setData(UserWebPrintData data);

    public abstract FileUploadManager getFileUploadManager();
    public abstract WebPrintManager getWebPrintManager();

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        // Skipped while rewinding a submitted form. Registering a new ID then would replace the ID
        // whose files are being submitted.
        if (!getRequestCycle().isRewinding()) {
            String uploadUID = getFileUploadManager().registerNewUpload();
            getData().setUploadUID(uploadUID);
        }
    }

    public void activate(UserWebPrintData data, IRequestCycle cycle) {
        setData(data);
        if (logger.isDebugEnabled()) {
            String userName = getPaperCutVisit().getUserName();
            logger.debug("User {} at Web Print step 3, data: {}", userName, data);
        }
        cycle.activate(this);
    }

    public String getUploadUIDJS() {
        String uploadUID = getData().getUploadUID();
        // Ends with a line separator so several such declarations can be joined into one script
        // block.
        return "var uploadUID = '" + uploadUID + "'" + SystemUtils.LINE_SEPARATOR;
    }

    public String getUploadFormSubmitURLJS() {
        String uploadUID = getData().getUploadUID();
        return "var uploadFormSubmitURL = '/upload/" + uploadUID + "'" + SystemUtils.LINE_SEPARATOR;
    }

    public String getJsMessages() {
        // Each message is escaped for a single-quoted JavaScript string before being placed
        // between the quotes.
        return "var dictCancelUpload = '" + getCancelUploadMsg() + "';" +
                "var dictCancelUploadConfirmation = '" + getCancelUploadConfirmationMsg() + "';" +
                "var dictRemoveFile = '" + getRemoveFileMsg() + "'";
    }

    public String getRemoveFileMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("remove-file"));
    }

    public String getCancelUploadConfirmationMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("cancel-upload-confirmation"));
    }

    public String getCancelUploadMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("cancel-upload"));
    }

    public void formSubmitBack(IRequestCycle cycle) { ((UserWebPrintOptionsAndAccountSelection) cycle.getPage("UserWebPrintOptionsAndAccountSelection")).activate(getData(), cycle); }

    public int getMaxUploadSize() {
        // Defaults to 100 when the setting is absent. `formSubmitNext` reads the same key and
        // default for its error message.
        return getConfigManager().getInteger("user.web-print.max-upload-mb", 100);
    }

    public void formSubmitNext(IRequestCycle cycle) {
        UserWebPrintData d = getData();
        String uploadUID = getData().getUploadUID();
        FileUploadManager.FileUploadStatus uploadStatus = getFileUploadManager().getFileUploadStatus(uploadUID);

        // The size check comes first, so an oversize upload is reported even if some files
        // arrived. A missing status counts as no files uploaded.
        if (uploadStatus != null && uploadStatus.isMaxSizeExceeded()) {
            int maxUploadSizeMB = getConfigManager().getInteger("user.web-print.max-upload-mb", 100);
            addErrorMessage(format("max-upload-size-exceeded", maxUploadSizeMB));
            return;
        }

        if (uploadStatus == null || uploadStatus.getUploadedFiles().isEmpty()) { //no files were uploaded
            logger.debug("UserWebPrint - no files were uploaded");
            addErrorMessage(getMessage("unknown-error")); //TODO - better message
            return;
        }
        if (!uploadStatus.isComplete()) {
            logger.debug("UserWebPrint - file upload is not complete");
            addErrorMessage(getMessage("unknown-error")); //TODO - better message
            return;
        }

        // `jobcount` counts successful jobs. `error` is reassigned on every `createJob` call,
        // which returns null on success, so after the loop it reflects the last file that reached
        // `createJob`.
        int jobcount = 0;
        WebPrintManager.CreateWebPrintJobError error = null;

        List<FileUploadManager.FileMetaData> uploadedFiles = uploadStatus.getUploadedFiles();
        for (FileUploadManager.FileMetaData fileMeta : uploadedFiles) {
            String documentName = fileMeta.getFileNameOrPath();
            // Strips any directory part, with either separator. For example, "C:\docs\a.pdf"
            // becomes "a.pdf".
            int slash = Math.max(documentName.lastIndexOf('/'), documentName.lastIndexOf('\\'));
            if (slash > -1) documentName = documentName.substring(slash +1);

            // A name that ends in a separator becomes blank and is skipped. It counts as neither a
            // job nor an error.
            if (StringUtils.isBlank(documentName)) continue;

            String clientMachine = cycle.getRequestContext().getRequest().getRemoteHost();
            String clientIP = cycle.getRequestContext().getRequest().getRemoteAddr();

            Global global = (Global) getGlobal();
            UserManager userManager = (UserManager) global.getBean("userManager");
            String userName = getPaperCutVisit().getUserName();

            // Charge type comes from a user attribute, defaulting to SHARED. PERSONAL replaces the
            // wizard's chosen account with the user's built-in account ID. This is worked out
            // again for each file.
            String chargeToType = userManager.getUserAttributes(userName).getString("select-account-charge-action").orElse("SHARED");
            long accountToCharge = d.getAccountToCharge();
            if ("PERSONAL".equals(chargeToType)) {
                accountToCharge = userManager.getUser(userName).getBuiltInUserAccount().getId();
            }

            error = getWebPrintManager().createJob(
                    fileMeta.getFile(),
                    documentName,
                    userName,
                    clientMachine,
                    clientIP,
                    d.getServerName(), d.getPrinterName(),
                    accountToCharge, d.getAssociatedAccountId(),
                    d.getCopies());

            if (error != null) {
                boolean isInvalid = false;
                // A server-in-error result activates the wizard start page with an error but does
                // not end the loop. The two MIME-type cases only mark the file as invalid.
                switch (error) {
                    case WebPrintServerInError:
                        logger.debug("Web Print job rejected because Web Print server is in error.");
                        ((UserWebPrint) cycle.getPage("UserWebPrint")).activateAndDisplayUnexpectedErrorMessage(cycle);
                        break;
                    case MIMETypeDisabled:
                        logger.debug("User uploaded file for MIME type that is available but disabled: {}", documentName);
                        isInvalid = true;
                        break;
                    case UnknownMIMEType:
                        logger.debug("User uploaded a file with an unknown MIME type: {}", documentName);
                        isInvalid = true;
                        break;
                    default: break;
                }
                if (isInvalid) {
                    // With a single upload the message is generic. With several uploads it names
                    // the rejected file.
                    if (uploadedFiles.size() == 1) {
                        addErrorMessage(getMessage("invalid-file-type"));
                    } else {
                        addErrorMessage(format("invalid-file-type2", documentName));
                    }
                }
                continue;
            }
            jobcount++; // Job successfully created
        }

        // Upload files are deleted after the loop whatever the outcome.
        getFileUploadManager().deleteUploadFiles(uploadUID);
        if (logger.isDebugEnabled()) {
            logger.debug("Files uploaded={}, jobcount={}, error={}", uploadedFiles.size(), jobcount, error);
        }

        if (jobcount == 0) { //no jobs submitted, leave on page
            // When `jobcount` is 0, every `createJob` call failed. So a null error here means no
            // file reached `createJob`, for example when every name was blank.
            if (error == null) {
                addErrorMessage(getMessage("no-files-uploaded")); // Only add this message when there is no other error
            }

        } else { //all or some jobs were submitted
            // One uploaded file gives "job-submitted". Several files with one success give
            // "job1-submitted". Otherwise the message carries the success count.
            if (uploadedFiles.size() == 1) {
                addStatusMessage(getMessage("job-submitted"));
            } else {
                if (jobcount == 1) {
                    addStatusMessage(getMessage("job1-submitted"));
                } else {
                    addStatusMessage(format("jobs-submitted", Integer.toString(jobcount)));
                }
            }
            ((UserWebPrint)cycle.getPage("UserWebPrint")).activate(cycle);
        }
    }

    /**
     * `distinct` drops MIME types reported by more than one server. The filter removes types with
     * no common name, so every key is non-null for the `TreeMap`. Two MIME types that share a
     * common name, such as two JPEG variants, land under one key.
     */
    public Map<String, String> getAcceptedFileExtensions() {
        // First gather all unique file extensions by MIME type common name (.jpg, .jpeg mapped to JPEG).
        // Then map them back to a comma separated list of unique file extensions for each common name (.jpg, .jpeg mapped to JPEG, .jpg, .jpeg)

        Map<String, Set<String>> allExtensions = getWebPrintManager().getWebPrintServerStatus()
                .stream()
                .map(WebPrintServerStatus::getSupportedTypes)
                .flatMap(Collection::stream)
                .filter(UserWebPrintUpload::checkMimeTypeCommonName)
                .distinct()
                .sorted()
                // Collect into TreeMap by commonMimeType, and its TreeSet of unique file extensions
                .collect(Collectors.toMap(
                        MimeTypeUtils::getCommonNameFromMimeType,
                        UserWebPrintUpload::getFileExtensionsForMimeType,
                        (s1, s2) -> {
                            // Unions the extension sets of MIME types that share a common name.
                            // The `TreeSet` keeps the joined list sorted and free of duplicates.
                            TreeSet<String> result = new TreeSet<>(s1);
                            result.addAll(s2);
                            return result;
                        },
                        TreeMap::new
                ));

        // Loop through TreeMap again, mapping to a comma separated string of sorted file extensions
        return allExtensions
            .entrySet()
            .stream()
            .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    entry -> String.join(", ", entry.getValue()), // Need unique file extensions per Common MIME type
                    (s, s2) -> s + ", " + s2, // There should be no duplicates
                    TreeMap::new
            ));
    }

    /**
     * For mapping to a unique extension string.
     * Returns true if a commonMimeType is returned by MimeTypeUtils.getCommonNameFromMimeType.
     */
    private static boolean checkMimeTypeCommonName(String mimeType) {
        // Used as a stream filter. A false result drops the type from the accepted-extension map
        // and logs it as an error.
        String commonName = MimeTypeUtils.getCommonNameFromMimeType(mimeType);
        if (commonName != null) {
            return true;
        }
        logger.error("Unknown MIME type: {}. Ignoring.", mimeType);
        return false;
    }

    private static Set<String> getFileExtensionsForMimeType(String mimeType) {
        // A type with no known extensions maps to an empty set, so its entry still appears, joined
        // to an empty string.
        return Optional.ofNullable(MimeTypeUtils.getFileExtensionsForMimeType(mimeType)) // Returns a String[]
                .map(Arrays::asList)
                .<Set<String>>map(TreeSet::new) // sort
                .orElse(Collections.emptySet());
    }
}

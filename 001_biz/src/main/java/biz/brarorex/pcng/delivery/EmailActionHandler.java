/*
 * Builds and sends a scan job's email delivery: the constructor fills the recipient map, sender
 * and subject, and it fails fast if no recipient key or no sender was found. Values come from the
 * configuration map when it has entries, and otherwise from the job's typed fields plus the raw
 * params. `call()` then turns each job source into an attachment, copies it beside the source
 * under its destination name, and optionally prepares XML/JSON metadata for sending or archiving.
 * It hands everything to `deliverEmail`, which sends one message per size-limited split. Sources
 * are deleted only after every part has been sent.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.MimeType;
import biz.brarorex.pcng.domain.scan.ScanJobDefinitionXML;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.ScanJobUtils;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.util.MimeTypeUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.service.ServiceException;
import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.mail.MailSendException;

/**
 * Email Action.
 */
public class EmailActionHandler extends ScanActionHandler
{
    /**
     * Keys read from the configuration map by `populateFieldsFromConfiguration`; each recipient
     * key holds one string that may list several addresses.
     */
    public static final String CONFIG_EMAIL_TO = "email_to";
    public static final String CONFIG_EMAIL_CC = "email_cc";
    public static final String CONFIG_EMAIL_BCC = "email_bcc";
    public static final String CONFIG_EMAIL_FROM = "email_from";
    public static final String CONFIG_EMAIL_FROM_NAME = "email_from_name";
    public static final String CONFIG_EMAIL_SUBJECT = "email_subject";

    /**
     * Keys of `emails`; a key that was never put reaches `mailManager.send` as a null list.
     */
    private static final String EMAIL_TO = "to";
    private static final String EMAIL_CC = "cc";
    private static final String EMAIL_BCC = "bcc";

    /**
     * Used when neither the configuration nor the subject field supplies a subject.
     */
    private static final String DEFAULT_SUBJECT = "";

    /**
     * Not final because the populate methods, called from the constructor, assign it.
     */
    private String subject;
    private final String body;

    /**
     * The to, cc and bcc lists.
     */
    private final Map<String, List<String>> emails = new HashMap<>();

    /**
     * Stays null if neither the configuration nor the params supply it, which makes the
     * constructor throw.
     */
    @Nullable
    private String fromEmail;

    /**
     * May be null; `toString` leaves it out when it is empty.
     */
    private String fromPersonName;

    /**
     * Set only through `updateScanJobFieldValue` for the filename field, and checked before the
     * superclass name in `getDestinationFileName`.
     */
    @Nullable
    private String configurationFilename;

    private static final Logger logger = LoggerFactory.getLogger(EmailActionHandler.class);

    /**
     * A non-empty configuration map chooses the configuration path over the legacy field path, so
     * the two sources are never mixed.
     */
    public EmailActionHandler(final ApplicationContext ctx, final String name, final Map<String, Object> params)
    {
        super(ctx, name, params);

        if (!this.configuration.isEmpty())
        {
            populateFieldsFromConfiguration();
        }
        else {
            populateLegacyFields(params);
        }

        // Only the presence of to/cc/bcc keys is checked here, not how many addresses each list
        // holds.
        if (this.emails.isEmpty())
        {
            throw new ActionHandlerException("Can't find any To, Cc or Bcc value for the request. Scan job id: "
                    + this.jobDefinition.getJobId(), params);
        }

        if (this.fromEmail == null)
        {
            throw new ActionHandlerException("no fromEmail parameter configured for the email action of scan job id: "
                    + this.jobDefinition.getJobId(), params);
        }

        final Object actionParamBody = params.get("body");
        // The body is read last, after validation, and defaults to an empty string.
        this.body = actionParamBody != null ? (String) actionParamBody : "";

        EmailActionHandler.logger.debug("New instance created: {}", this);
    }

    @Override protected void populateFieldsFromConfiguration()
    {
        super.populateFieldsFromConfiguration();
        Optional.ofNullable(configuration.get(CONFIG_EMAIL_TO))
                .ifPresent(emailTo -> emails.put(EMAIL_TO, flattenAndValidateListsOfEmailAddresses(List.of(emailTo))));
        Optional.ofNullable(configuration.get(CONFIG_EMAIL_CC))
                .ifPresent(emailCc -> emails.put(EMAIL_CC, flattenAndValidateListsOfEmailAddresses(List.of(emailCc))));
        Optional.ofNullable(configuration.get(CONFIG_EMAIL_BCC))
                .ifPresent(emailBcc -> emails
                        .put(EMAIL_BCC, flattenAndValidateListsOfEmailAddresses(List.of(emailBcc))));
        this.fromEmail = this.configuration.get(CONFIG_EMAIL_FROM);
        this.fromPersonName = this.configuration.get(CONFIG_EMAIL_FROM_NAME);
        this.subject = this.configuration.getOrDefault(CONFIG_EMAIL_SUBJECT, EmailActionHandler.DEFAULT_SUBJECT);
    }

    /**
     * Resolution order is the filename field value, then the superclass name, then the configured
     * default whenever the result is blank.
     */
    @Override String getDestinationFileName()
    {
        final String filename =
                Optional.ofNullable(configurationFilename).orElseGet(super::getDestinationFileName);
        return StringUtils.isNotBlank(filename) ? filename : ScanJobUtils.getDefaultFileName(getConfigManager());
    }

    /**
     * Keeps `configurationFilename` in step with the filename field so a later rename changes the
     * attachment and metadata names.
     */
    @Override
    protected void updateScanJobFieldValue(final String id, final String newValue)
    {
        super.updateScanJobFieldValue(id, newValue);
        if ("type-field.filename".equalsIgnoreCase(id))
        {
            this.configurationFilename = newValue;
        }
    }

    /**
     * The To list merges "to" and "my" email fields; cc and bcc come from their own field types,
     * and a list is stored only when the field search found values.
     */
    private void populateLegacyFields(final Map<String, Object> params)
    {
        final Set<ScanJobField> scanJobFields = this.jobDefinition.getJobFields();

        final List<String> filteredTo = DeliveryUtils
                .findEmailValues(scanJobFields, DeliveryUtils.EMAIL_TO_TYPE_ACTION_PREDICATE.or(
                        DeliveryUtils.EMAIL_MY_TYPE_ACTION_PREDICATE));

        final List<String> filteredCc =
                DeliveryUtils.findEmailValues(scanJobFields, DeliveryUtils.EMAIL_CC_TYPE_ACTION_PREDICATE);

        final List<String> filteredBcc =
                DeliveryUtils.findEmailValues(scanJobFields, DeliveryUtils.EMAIL_BCC_TYPE_ACTION_PREDICATE);

        if (!filteredTo.isEmpty())
        {
            this.emails.put(EMAIL_TO, flattenAndValidateListsOfEmailAddresses(filteredTo));
        }
        if (!filteredCc.isEmpty())
        {
            this.emails.put(EMAIL_CC, flattenAndValidateListsOfEmailAddresses(filteredCc));
        }
        if (!filteredBcc.isEmpty())
        {
            this.emails.put(EMAIL_BCC, flattenAndValidateListsOfEmailAddresses(filteredBcc));
        }

        // Sender values are cast straight from the params, so a non-String value would fail here
        // with ClassCastException.
        this.fromEmail = (String) params.get("fromEmail");
        this.fromPersonName = (String) params.get("fromPersonName");

        // Test case
        final boolean testEmail = Boolean.parseBoolean((String) params.get("test"));

        final String subjectFieldValue =
                getScanJobFieldValue("type-field.subject").orElse(DEFAULT_SUBJECT);
        this.subject = testEmail ? subjectFieldValue + " [Test]" : subjectFieldValue;
    }

    public static List<String> flattenAndValidateListsOfEmailAddresses(final List<String> input) {
        return input
                .stream()
                .filter(StringUtils::isNotBlank)
                .flatMap(s -> Arrays.stream(s.split("[,;]")))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .map(String::toLowerCase)
                .filter(WebUtils::isValidEmailAddress)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns one entry per source path, each holding the same overall delivery flag.
     */
    @Override
    public Map<String, Boolean> call() throws Exception
    {
        // Get the attachments
        final Map<String, String> sourcesWithContentType = jobDefinition.getPathAndContentTypeSources();
        final Set<String> sources = sourcesWithContentType.keySet();

        // With no sources, nothing is sent and nothing is deleted.
        if (sources.isEmpty())
        {
            return emptyResults();
        }

        final ImmutableList.Builder<MailManager.EmailAttachment> attachmentsBuilder = ImmutableList.builder();

        for (Map.Entry<String, String> entry : sourcesWithContentType.entrySet()) {
            final String source = entry.getKey();
            final File sourceFile = new File(source);

            // A single missing source aborts the whole action before any mail is sent.
            if (!sourceFile.exists())
            {
                EmailActionHandler.logger.debug("Attachment file does not exist {}", source);
                throw new ActionHandlerException("Attachment file does not exist: " + source, null);
            }

            // The destination name is derived from the source name, the number of sources and the
            // sanitized destination file name.
            final String attachmentFilename =
                    DeliveryUtils.toDestinationFileName(sourceFile.getName(), sources.size(),
                            sanitizeDestinationFilename());

            // The job's content type is mapped through `FileTypeEnum` to a file-type name, which
            // is then treated as a file extension for the MIME lookup; an unknown type throws
            // instead of sending without a MIME type.
            String mfdFileType = FileTypeEnum.getEnum(entry.getValue()).getMfdType().getName();
            MimeType mimeType = MimeTypeUtils.getMimeTypeFromFileExtension(mfdFileType);
            if (mimeType == null) {
                throw new IllegalArgumentException("Mime type is not supported for file extension: " + mfdFileType);
            }

            // add attachment
            final String attachmentName = attachmentFilename;
            final File attachmentFile = sourceFile;
            attachmentsBuilder.add(new MailManager.EmailAttachment(attachmentName, attachmentFile, mimeType.getMimeType()));

            // save filename for saving into archive
            this.filenamesInDestination.add(attachmentFilename);
            // The name is recorded both as a delivered file and for the archive.
            addArchivedFileName(attachmentFilename);

            // copy the source file under the attachment name
            if (StringUtils.isNotBlank(attachmentFilename))
            {
                // The attachment still reads the original file; this copy under the attachment
                // name sits next to it in the same directory.
                final File sourceRenamed = new File(sourceFile.getParent(), attachmentFilename);
                IOUtils.copyFile(sourceFile, sourceRenamed);
            }
        }

        ScanJobDefinitionXML metaData = null;
        String metaDataDir = null;
        final String jobSource = jobDefinition.getSourcePath();
        final String destFilename = getDestinationFileName();
        // May be switched off below when the job has no source path, which also suppresses sending
        // metadata in `deliverEmail`.
        boolean isSendingMetadata = includeMetaDataXml || includeMetaDataJson;
        // Names follow the destination name, e.g. "scan" gives "scan.xml" and "scan.json".
        final String metaDataXmlFilename = destFilename + ".xml";
        final String metaDataJsonFilename = destFilename + ".json";
        final List<String> metaDataFiles = new ArrayList<>();

        // metaData is needed either for attachments or for putting into archive
        if (isSendingMetadata || isArchivingEnabled)
        {
            // Check the job has a source path
            if (StringUtils.isBlank(jobSource))
            {
                // Metadata is skipped but the email still goes out; the archive then receives an
                // empty metadata list.
                EmailActionHandler.logger.error(
                        "Adding metadata file(s) failed: no source file exists for the job, continuing to send email");
                isSendingMetadata = false;
            }
            else
            {
                // Metadata files live in the directory of the job's source path.
                metaData = generateMetaData();
                final File sourceFile = new File(jobSource);
                metaDataDir = sourceFile.getParent();

                // Only the name is recorded; the metadata object, directory and name are passed on
                // to `deliverEmail`.
                if (includeMetaDataXml)
                {
                    // save filename in message attachments
                    metaDataFiles.add(metaDataXmlFilename);
                }

                if (includeMetaDataJson)
                {
                    // save filename in message attachments
                    metaDataFiles.add(metaDataJsonFilename);
                }

                // When archiving is on but neither format is attached, the XML is written here so
                // that the archive still gets a metadata file.
                if (metaDataFiles.isEmpty())
                {
                    // not included, but generate it anyway to put into archive
                    File xmlFile = new File(metaDataDir, metaDataXmlFilename);
                    FileUtils.writeStringToFile(
                            xmlFile,
                            metaData.generateXml(),
                            StandardCharsets.UTF_8);
                    metaDataFiles.add(metaDataXmlFilename);
                }
            }

            // Copy the metadata to all archives that need it
            if (isArchivingEnabled)
            {
                addArchivedFileNames(metaDataFiles);
            }
        }

        // Metadata and its directory are passed only when sending, while each filename depends
        // only on its include flag.
        final boolean successfullyDelivered = deliverEmail(attachmentsBuilder.build(),
                MailManager.EmailFrom.create(fromEmail, fromPersonName),
                isSendingMetadata ? metaData : null,
                isSendingMetadata ? metaDataDir : null,
                includeMetaDataXml ? metaDataXmlFilename : null,
                includeMetaDataJson ? metaDataJsonFilename : null);

        // All sources share one flag because they travel in the same email or split set.
        final Map<String, Boolean> results = new HashMap<>(sources.size());
        for (final String source : sources)
        {
            // Each source has been submitted against the email action...
            results.put(source, successfullyDelivered);
        }

        // Sources are removed only after a full send, so a failed delivery leaves them in place.
        if (successfullyDelivered)
        {
            // Email has been sent
            deleteSourceDocuments(sources); // cleanup action
        }

        return immutableResults(results);
    }

    /**
     * Splits the attachments into size-limited messages and sends them in order, stopping at the
     * first part that fails. The result is that of the last send attempted, so an empty message
     * list returns false. Splitter temp files are removed whatever the outcome.
     */
    private boolean deliverEmail(
            final List<MailManager.EmailAttachment> attachments, final MailManager.EmailFrom from,
            @Nullable final ScanJobDefinitionXML metaData, @Nullable final String metaDataDir,
            @Nullable final String metaDataXmlFilename, @Nullable final String metaDataJsonFilename)
    {
        try
        {
            final MailManager mailManager = ctx.getBean("mailManager", MailManager.class);
            final ConfigManager configManager = ctx.getBean("configManager", ConfigManager.class);
            // A fresh splitter per delivery keeps its temp-directory list local to this send, and
            // the finally block clears it.
            final EmailAttachmentSplitter attachmentSplitter = new EmailAttachmentSplitter(new PdfSplitter());

            try
            {
                final List<EmailUtils.EmailMessage> emailMessages = EmailUtils.prepareEmailMessagesRespectingSizeLimit(
                        configManager, attachmentSplitter, subject, attachments,
                        metaData, metaDataDir, metaDataXmlFilename, metaDataJsonFilename);

                boolean success = false;
                for (EmailUtils.EmailMessage msg : emailMessages)
                {
                    // Sending each split separately
                    final String partSubject = msg.getSubject();

                    // Every part goes to the same recipients with the same body and sender; only
                    // the subject and attachments change per part.
                    success = mailManager.send(this.emails.get(EMAIL_TO), this.emails.get(EMAIL_CC),
                            this.emails.get(EMAIL_BCC), partSubject, this.body, msg.getAttachments(), from);
                    if (!success)
                    {
                        EmailActionHandler.logger.debug("Sending of the email part '{}' failed. "
                                + "Ignoring all the rest parts.", partSubject);
                        break;
                    }
                }

                return success;
            }
            finally
            {
                // Either succeeded or failed to deliver the email, we don't need those anymore,
                // so regardless of the outcome, let's delete the temp files.
                attachmentSplitter.cleanUp();
            }
        }
        catch (final ServiceException e)
        {
            // SMTP reply code 552 (storage allocation exceeded) is turned into an
            // `ActionHandlerException` carrying the server message; every other service failure is
            // rethrown unchanged.
            final Throwable cause = e.getCause();
            if (cause instanceof MailSendException)
            {
                final Exception[] exceptions = ((MailSendException) cause).getMessageExceptions();
                for (final Exception nestedException : exceptions)
                {
                    if (nestedException instanceof SMTPSendFailedException)
                    {
                        final int returnCode = ((SMTPSendFailedException) nestedException).getReturnCode();

                        if (returnCode == 552)
                        {
                            throw new ActionHandlerException(nestedException.getMessage(), null);
                        }
                    }
                }
            }

            throw e;
        }
    }

    /**
     * For each source, rebuilds its attachment name and deletes the original file. The `&&` binds
     * tighter than `||`: when no renamed copy exists and the name equals the source string, the
     * file is kept and `delete()` is never called. Otherwise a failed delete only logs a warning.
     * Renamed copies are not removed here.
     */
    private void deleteSourceDocuments(final Set<String> sources)
    {
        for (Iterator<String> itr = sources.iterator(); itr.hasNext(); )
        {
            final String source = itr.next();
            final File sourceFile = new File(source);
            final String attachmentFilename =
                    DeliveryUtils.toDestinationFileName(sourceFile.getName(), sources.size(),
                            getDestinationFileName());

            final File sourceRenamed = new File(sourceFile.getParent(), attachmentFilename);

            // Keep the source when it is itself the attachment; otherwise delete the original
            if (!sourceRenamed.exists() && attachmentFilename.equals(source) || sourceFile.delete())
            {
                continue;
            }

            EmailActionHandler.logger
                    .warn("Could not delete original scanned source document {}", sourceFile);
        }
    }


    /**
     * Used by the debug logs at creation, stop and restart, so the body and all addresses appear
     * in those logs.
     */
    @Override
    public String toString()
    {
        final ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE)
                .appendSuper(super.toString())
                .append("subject", this.subject)
                .append("body", this.body)
                .append("emails", this.emails)
                .append("taskId", this.taskId)
                .append("fromEmail", this.fromEmail);

        if (StringUtils.isNotEmpty(this.fromPersonName))
        {
            tsb.append("fromPersonName", this.fromPersonName);
        }

        return tsb.toString();
    }

    @Override
    public void postStop()
    {
        EmailActionHandler.logger.debug("Stopping instance : {}", this);
    }

    @Override
    public void postRestart()
    {
        EmailActionHandler.logger.debug("Restarting instance {}", this);
    }

    /**
     * Returns the live map, not a copy.
     */
    @VisibleForTesting
    protected Map<String, List<String>> getEmails()
    {
        return this.emails;
    }
}

/*
 * Splits a scan's attachments into one or more email messages so that each message's estimated
 * base64-encoded size stays under a configured KiB limit. The entry method reads the limit, and it
 * may split large files with the given splitter. It then appends any requested XML/JSON metadata
 * files, packs the list into parts with a next-fit pass, and numbers the subjects of multi-part
 * results. Size estimates in both directions use the same fixed multiplier. EmailMessage pairs a
 * subject with the attachments it carries, and two messages are equal when both match.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.scan.ScanJobDefinitionXML;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.MailManager;

import com.google.common.collect.ImmutableList;
import com.google.common.math.DoubleMath;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmailUtils {

  private static final Logger logger = LoggerFactory.getLogger(EmailUtils.class);

  /**
   * Ratio between raw and estimated encoded size; for example, 1000 raw bytes are counted as 1400
   * encoded bytes, and 1400 encoded bytes as 1000 raw.
   */
  private static final double ATTACHMENT_ENCODING_MULTIPLIER = 1.40;

  public static List<EmailMessage> prepareEmailMessagesRespectingSizeLimit(
      final ConfigManager configManager,
      final EmailAttachmentSplitter attachmentSplitter,
      final String subject,
      final List<MailManager.EmailAttachment> attachments,
      @Nullable final ScanJobDefinitionXML metaData,
      @Nullable final String metaDataDir,
      @Nullable final String metaDataXmlFilename,
      @Nullable final String metaDataJsonFilename) {
    // an attachment is treated as binary data, it will expand in size after base64
    // encoding
    // unit for this config value is KiB
    int maxMessageSizeKb = configManager.getInteger("system.scan.email.max-message-size-kb", 0);
    // Zero, which is also the default when the key is unset, or any negative value turns the limit
    // off. Nothing is split or packed, metadata is still added, and one message goes out with the
    // original subject.
    if (maxMessageSizeKb <= 0) {
      List<MailManager.EmailAttachment> updatedAttachments =
          addMetaDataAttachmentsIfRequested(
              attachments, metaData, metaDataDir, metaDataXmlFilename, metaDataJsonFilename);
      return List.of(new EmailMessage(subject, updatedAttachments));
    }

    logger.debug(
        "Email messages are limited in size: {} KB, it may result in multiple emails sent",
        maxMessageSizeKb);
    // File splitting is only considered when a size limit is in force.
    boolean fileSplittingIsEnabled =
        configManager.getBooleanWithDefault("system.scan.email.split-attachments.enabled", false);
    List<MailManager.EmailAttachment> updatedAttachments;
    if (fileSplittingIsEnabled) {
      logger.debug(
          "File splitting is enabled, will attempt to split each file if it exceeds the email"
              + " limit");
      updatedAttachments = attachmentSplitter.split(configManager, attachments);
    } else {
      logger.debug("File splitting is disabled");
      updatedAttachments = attachments;
    }

    // Metadata is appended after splitting, so its files are never split and sit at the end of the
    // list, landing in the last part or parts.
    updatedAttachments =
        addMetaDataAttachmentsIfRequested(
            updatedAttachments, metaData, metaDataDir, metaDataXmlFilename, metaDataJsonFilename);

    // Converting to bytes as a long keeps large limits from overflowing int; for example, 2048 KiB
    // becomes 2,097,152 bytes.
    List<List<MailManager.EmailAttachment>> listOfParts =
        cutListOfAttachments(updatedAttachments, maxMessageSizeKb * 1024L);

    int numberOfParts = listOfParts.size();
    // With a single part, the subject stays without a part suffix.
    if (numberOfParts == 1) {
      logger.debug("All attachments go into one email message");
      return List.of(new EmailMessage(subject, updatedAttachments));
    }

    logger.debug("The email will be split into {} parts", numberOfParts);
    List<EmailMessage> emailMessages = new ArrayList<>();
    for (int i = 0; i < numberOfParts; i++) {
      List<MailManager.EmailAttachment> partAttachments = listOfParts.get(i);
      // For example, subject "Scan" with 3 parts gives "Scan (1 of 3)", "Scan (2 of 3)" and "Scan
      // (3 of 3)".
      String partSubject = String.format("%s (%d of %d)", subject, (i + 1), numberOfParts);
      emailMessages.add(new EmailMessage(partSubject, partAttachments));
    }
    return emailMessages;
  }

  /**
   * Returns the input unchanged when metaData and metaDataDir are both null. Otherwise it writes
   * each requested file into metaDataDir and returns a new immutable list with the XML and then
   * the JSON attachment after the given ones. Filenames are recorded before the metadata files are
   * added, so the metadata never lists itself. Any setup or write problem throws RuntimeException.
   */
  private static List<MailManager.EmailAttachment> addMetaDataAttachmentsIfRequested(
      final List<MailManager.EmailAttachment> attachments,
      @Nullable final ScanJobDefinitionXML metaData,
      @Nullable final String metaDataDir,
      @Nullable final String metaDataXmlFilename,
      @Nullable final String metaDataJsonFilename) {
    boolean bothAreNull = metaData == null && metaDataDir == null;
    if (bothAreNull) {
      return attachments;
    }

    logger.debug(
        "Metadata will be generated in '{}', xml: '{}', json: '{}'",
        metaDataDir,
        metaDataXmlFilename,
        metaDataJsonFilename);
    // Having only one of the two set is treated as a configuration error, not as a request to skip
    // metadata.
    if (metaData == null || metaDataDir == null) {
      throw new RuntimeException("Both metaData and metaDataDir have to be set up");
    }

    if (metaDataXmlFilename == null && metaDataJsonFilename == null) {
      throw new RuntimeException("At least one of metadata types (XML or JSON) have to be specified");
    }

    ImmutableList.Builder<MailManager.EmailAttachment> builder = ImmutableList.builder();
    builder.addAll(attachments);

    // suppose attachments can be treated as filenames for scanned files, even
    // though there
    // are no real duplicate checks done here
    metaData.setFilenamesInDestination(
        attachments.stream()
            .map(MailManager.EmailAttachment::getAttachmentName)
            .collect(Collectors.toList()));
    try {
      if (metaDataXmlFilename != null) {
        File xmlFile = new File(metaDataDir, metaDataXmlFilename);
        FileUtils.writeStringToFile(xmlFile, metaData.generateXml(), StandardCharsets.UTF_8);
        builder.add(new MailManager.EmailAttachment(metaDataXmlFilename, xmlFile, "application/xml"));
      }

      if (metaDataJsonFilename != null) {
        File jsonFile = new File(metaDataDir, metaDataJsonFilename);
        FileUtils.writeStringToFile(jsonFile, metaData.generateJson(), StandardCharsets.UTF_8);
        builder.add(new MailManager.EmailAttachment(metaDataJsonFilename, jsonFile, "application/json"));
      }
    } catch (IOException e) {
      logger.error("Could not create a file with metadata");
      throw new RuntimeException(e);
    }
    return builder.build();
  }

  /**
   * Implements next fit algorithm for binpacking items of varying sizes into bins of fixed size.
   * Reduces complexity compared to other variations of this problem.
   *
   * @param attachments attachment objects, a List of such lists is returned in batches ready to be
   *     emailed together
   * @param targetSizeBytes targetted number of bytes that one set of files should constitute
   * @return lists of files after filling those up to at most {@code targetSizeBytes} (encoded)
   */
  private static List<List<MailManager.EmailAttachment>> cutListOfAttachments(
      final List<MailManager.EmailAttachment> attachments, final long targetSizeBytes) {
    // Files are taken in list order, and lengths are summed raw, with the estimate applied to the
    // sum. For example, with a target of 1,000,000 and files of 400,000, 400,000 and 300,000
    // bytes: the second gives 800,000×1.4 = 1,120,000, which is over the target, so a new part
    // starts. The third gives 700,000×1.4 = 980,000, so it joins that part, and the result is
    // [[A],[B,C]].
    ImmutableList.Builder<List<MailManager.EmailAttachment>> listBuilder = ImmutableList.builder();
    ImmutableList.Builder<MailManager.EmailAttachment> partBuilder = ImmutableList.builder();
    long partLength = 0;
    for (MailManager.EmailAttachment attach : attachments) {
      long attachLength = attach.getFile().length();
      // An empty part always accepts the next file. An oversized file therefore still gets a part,
      // and the following file starts a new one.
      if (partLength > 0) {
        // the new part is too long (when encoded) and with the current file added it
        // would be even bigger - starting a new part here
        if (estimateEncodedSize(partLength + attachLength) > targetSizeBytes) {
          listBuilder.add(partBuilder.build());
          logger.debug(
              "This email part is estimated to take {} bytes after base64 encoding",
              estimateEncodedSize(partLength));
          partBuilder = ImmutableList.builder();
          partLength = 0;
        }
      }

      long encodedLength = estimateEncodedSize(attachLength);
      // Oversized files are only warned about here; they are neither rejected nor split.
      if (encodedLength > targetSizeBytes) {
        logger.warn(
            "File of {} bytes long is estimated to take {} bytes as an attachment. That exceeds the"
                + " limit of {} bytes. Still trying to send it.",
            attachLength,
            encodedLength,
            targetSizeBytes);
      }

      partBuilder.add(attach);
      partLength += attachLength;
    }

    // adding last part
    listBuilder.add(partBuilder.build());
    logger.debug(
        "The last email part is estimated to take {} bytes after base64 encoding",
        estimateEncodedSize(partLength));

    return listBuilder.build();
  }

  public static long estimateEncodedSize(final long binarySize) {
    // Rounds up; for example, 3 bytes × 1.4 = 4.2 becomes 5.
    return DoubleMath.roundToLong(binarySize * ATTACHMENT_ENCODING_MULTIPLIER, RoundingMode.CEILING);
  }

  public static long estimateBinarySize(final long encodedSize) {
    // Rounds down; for example, 10 / 1.4 ≈ 7.14 becomes 7.
    return DoubleMath.roundToLong(encodedSize / ATTACHMENT_ENCODING_MULTIPLIER, RoundingMode.FLOOR);
  }

  /**
   * The attachment list is stored as passed in. equals requires the exact same class, so subclass
   * instances never equal a plain EmailMessage.
   */
  public static class EmailMessage {

    private final String _subject;
    private final List<MailManager.EmailAttachment> _attachments;

    public EmailMessage(final String subject, final List<MailManager.EmailAttachment> attachments) {
      _subject = subject;
      _attachments = attachments;
    }

    public String getSubject() {
      return _subject;
    }

    public List<MailManager.EmailAttachment> getAttachments() {
      return _attachments;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null) return false;
      if (getClass() != o.getClass()) return false;

      EmailMessage other = (EmailMessage) o;
      return Objects.equals(_subject, other.getSubject())
          && Objects.equals(_attachments, other.getAttachments());
    }

    @Override
    public int hashCode() {
      return Objects.hash(_subject, _attachments);
    }
  }
}

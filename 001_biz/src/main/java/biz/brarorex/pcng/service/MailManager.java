package biz.brarorex.pcng.service;

import jakarta.mail.Message;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.FileSystemResource;

/**
 * E-mail send service. Sends mails using the smtp server details from the system configuration provided
 * in the web admin.
 */
public interface MailManager {

  /**
   * Check whether email is ready to use (necessary configuration present)
   *
   * @return true if email config is present to the level required to send emails
   */
  boolean isMailConfigured();

  /**
   * Sends the specified message by email to the specified address.
   *
   * @param emailAddress The address to send the message to.
   * @param subject      The subject of the mail to send.
   * @param body         The body of the mail to send.
   */
  public void send(final String emailAddress, final @Nullable String subject, final String body);

  /**
   * Sends the specified message by email to a list of specified addresses.
   *
   * @param recipients  The list of addresses to send the message to.
   * @param subject     The subject of the mail to send.
   * @param body        The body of the mail to send.
   * @param attachments the attachments of the email
   * @return true if something went wrong and whether a user should attempt again with less attachments
   */
  public boolean send(final List<String> recipients, final String subject, final String body,
      final List<MailManager.EmailAttachment> attachments);

  /**
   * Variant with separate cc and bcc lists and an explicit sender built with EmailFrom.create.
   */
  public boolean send(final List<String> toAddresses, final List<String> ccAddresses, final List<String> bccAddresses, final String subject, final String body,
                      final List<EmailAttachment> attachments, final MailManager.EmailFrom from);

  /**
   * Sends the specified message by email to a list of specified addresses.
   *
   * @param recipients The list of addresses to send the message to.
   * @param subject    The subject of the mail to send.
   * @param body       The body of the mail to send.
   * @return true if can attempt resend with less attachments
   */
  public boolean send(final List<String> recipients, final String subject, final String body);

  /**
   * Sends the specified message by email to a list of specified addresses asynchronously. This method will always succeed (returns void),
   * however the underlying send operation may not succeed in which case it is logged as an error event.
   *
   * @param recipients          The list of addresses to send the message to.
   * @param subject             The subject of the mail to send.
   * @param body                The body of the mail to send.
   * @param bounceSenderAddress email bounces go to this address
   */
  public void sendAsync(final List<String> recipients, final String subject,
      final String body, String bounceSenderAddress);

  /**
   * Send a reply to an originalMessage
   */
  public void sendReply(Message originalMessage, String message);

  /**
   * Mutable holder for an attachment file, its display name and an optional MIME type.
   */
  public static class EmailAttachment {

    private String _attachmentName;
    private File _file;
    private String _mimeType;

    public EmailAttachment(String attachmentName, File file, String mimeType) {
      setAttachmentName(attachmentName);
      setFile(file);
      setMimeType(mimeType);
    }

    /**
     * This constructor leaves the MIME type null.
     */
    public EmailAttachment(String attachmentName, File file) {
      setAttachmentName(attachmentName);
      setFile(file);
    }

    /**
     * Creates a new resource on every call from the current file. Spring's FileSystemResource
     * rejects a null file with IllegalArgumentException.
     */
    public FileSystemResource getFileSystemResource() {
      return new FileSystemResource(getFile());
    }

    public String getAttachmentName() {
      return _attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
      _attachmentName = attachmentName;
    }

    public File getFile() {
      return _file;
    }

    public void setFile(File file) {
      _file = file;
    }

    public String getMimeType() {
      return _mimeType;
    }

    public void setMimeType(String mimeType) {
      _mimeType = mimeType;
    }
  }

  /**
   * Immutable sender address with an optional display name.
   */
  public static class EmailFrom {
    private final String _emailFrom;

    @Nullable
    private final String _personName;


    /**
     * Private, so every instance comes through create and has a non-empty address.
     */
    private EmailFrom(final String emailFrom, @Nullable final String personName) {
      _emailFrom = emailFrom;
      _personName = personName;
    }

    /**
     * Returns null for a null or empty address. A whitespace-only address is accepted, because
     * isNotEmpty does not trim.
     */
    @Nullable
    public static EmailFrom create(final String emailFrom, @Nullable final String personName) {
      if (StringUtils.isNotEmpty(emailFrom)) {
        return new EmailFrom(emailFrom, personName);
      }
      return null;
    }

    public String getEmailFrom() {
      return _emailFrom;
    }

    @Nullable
    public String getPersonName() {
      return _personName;
    }

  }
}

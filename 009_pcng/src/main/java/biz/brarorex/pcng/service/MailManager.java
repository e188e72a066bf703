/*
 * Declares a mail-sending contract. Callers can check whether mail is configured, then send a
 * plain message to one address, or a subject and message to a list of addresses, optionally with
 * attachments. Each EmailAttachment pairs a display name, a file and a MIME type, and can wrap its
 * file as a Spring FileSystemResource.
 */
package biz.brarorex.pcng.service;

import java.io.File;
import java.util.List;

import org.springframework.core.io.FileSystemResource;

public interface MailManager {

  public static class EmailAttachment {
    private String _attachmentName;
    private File _file;
    private String _mimeType;
    
    public EmailAttachment(String attachmentName, File file, String mimeType) {
      super();
      setAttachmentName(attachmentName);
      setFile(file);
      setMimeType(mimeType);
    }

    /**
     * This constructor never sets the MIME type, so getMimeType returns null for attachments built
     * with it.
     */
    public EmailAttachment(String attachmentName, File file) {
      super();
      setAttachmentName(attachmentName);
      setFile(file);
    }
    
    /**
     * A new resource is built from the current file on every call, so a later setFile is reflected
     * in the next resource.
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

  public boolean isMailConfigured();

  public void send(String to, String message);

  public boolean send(final List<String> to, final String subject, final String message,
      List<EmailAttachment> attachmentFiles);

  public boolean send(final List<String> to, final String subject, final String message);
}

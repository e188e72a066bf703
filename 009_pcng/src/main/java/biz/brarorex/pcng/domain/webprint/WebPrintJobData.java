/*
 * Holds the state of one web print job. A job starts in New, and isComplete treats Queued, Denied
 * and Errored as complete. Identity, client and account fields are fixed at construction.
 * Document, status, messages, pages, cost and event id can change and live in volatile fields, so
 * each write is seen by other threads. Most setters also stamp the last action time that
 * getTimeSinceLastAction reads, while the web print server timestamp changes only through its own
 * setter. Jobs order by creation time, newest first.
 */
package biz.brarorex.pcng.domain.webprint;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;

public class WebPrintJobData implements Comparable<WebPrintJobData> {

  /**
   * Each status carries a lower-case code used for lookup by valueOfStatusCode and for message
   * keys.
   */
  public static enum WebPrintJobStatus {

    New("new"),
    Rendering("rendering"),
    Processing("processing"),
    HeldInHoldRelease("hold-release"),
    Queued("queued"),
    Cancelled("cancelled"),
    Denied("denied"),
    Errored("errored");

    private final String _statusCode;

    WebPrintJobStatus(final String statusCode) {
      _statusCode = statusCode;
    }

    public String getStatusCode() {
      return _statusCode;
    }

    /**
     * The message key is the short class name plus the code, for example
     * 'WebPrintJobData.WebPrintJobStatus.rendering'.
     */
    public String getLocalizedName(final Locale locale) {
      return Messages.getString(
          getClass(),
          locale,
          ClassUtils.getShortClassName(getClass()) + "." + getStatusCode(),
          new String[0]);
    }

    /**
     * New, Rendering, Processing, HeldInHoldRelease and Cancelled all return false here.
     */
    public boolean isComplete() {
      switch (this) {
        case Queued:
        case Denied:
        case Errored:
          return true;
        default:
          return false;
      }
    }

    /**
     * Trims and lower-cases before matching, so ' QUEUED ' gives Queued. Null, blank or unknown
     * codes return null.
     */
    public static WebPrintJobStatus valueOfStatusCode(final String statusCode) {
      String c = StringUtils.lowerCase(StringUtils.trimToNull(statusCode));
      for (WebPrintJobStatus s : values()) {
        if (s.getStatusCode().equals(c)) {
          return s;
        }
      }
      return null;
    }

  }

  private final String _webPrintUID;
  private final String _associatedUserName;

  private final String _clientMachine;
  private final String _clientIP;

  private final long _chargedAccountId;
  private final long _associatedAccountId;

  private final long _creationTime;

  private volatile String               _serverName;
  private volatile String               _printerName;
  private volatile File                 _document;
  private volatile String               _documentName;
  private volatile File                 _metadata;
  private volatile WebPrintJobStatus    _status;
  private volatile List<WebPrintMessage> _statusMessages;
  private volatile Integer              _totalPages;
  private volatile Double               _cost;
  private volatile String               _eventId;
  private volatile boolean              _processed;
  private volatile long                 _lastActionTime;
  private volatile long                 _lastWebPrintServerActionTime;

  /**
   * Client machine is trimmed to null and the IP normalised. Both action timestamps start equal to
   * the creation time, so elapsed times count from construction.
   */
  public WebPrintJobData(final String webPrintUID, final String associatedUserName, final String clientMachine, final String clientIP, final String serverName, final String printerName,
      final long chargedAccountId, final long associatedAccountId, final String documentName) {
    _webPrintUID = webPrintUID;
    _status = WebPrintJobStatus.New;
    _statusMessages = new ArrayList<WebPrintMessage>();
    _associatedUserName = associatedUserName;
    _clientMachine = StringUtils.trimToNull(clientMachine);
    _clientIP = NetworkUtils.normalizeIpAddress(clientIP);
    _serverName = serverName;
    _printerName = printerName;
    _chargedAccountId = chargedAccountId;
    _associatedAccountId = associatedAccountId;
    _documentName = documentName;
    _creationTime = System.currentTimeMillis();
    _processed = false;
    _lastActionTime = _creationTime;
    _lastWebPrintServerActionTime = _creationTime;
  }

  public String getWebPrintUID() {
    return _webPrintUID;
  }

  public File getDocument() {
    return _document;
  }

  public void setDocument(final File document) {
    _document = document;
    updateLastActionTime();
  }

  public String getDocumentName() {
    return _documentName;
  }

  public void setDocumentName(final String documentName) {
    _documentName = documentName;
    updateLastActionTime();
  }

  public File getMetadata() {
    return _metadata;
  }

  public void setMetadata(final File metadata) {
    _metadata = metadata;
    updateLastActionTime();
  }

  public WebPrintJobStatus getStatus() {
    return _status;
  }

  /**
   * Any status other than Errored clears the current list in place, so messages survive only a
   * move into Errored. Set messages after the status, because a later non-Errored status would
   * wipe them.
   */
  public void setStatus(final WebPrintJobStatus status) {
    if (status != WebPrintJobStatus.Errored) {
      _statusMessages.clear();
    }
    _status = status;
    updateLastActionTime();
  }

  public List<WebPrintMessage> getStatusMessages() {
    return _statusMessages;
  }

  /**
   * Replaces the list object itself, so later setStatus calls clear this new list rather than the
   * original one.
   */
  public void setStatusMessages(final List<WebPrintMessage> statusMessages) {
    _statusMessages = statusMessages;
    updateLastActionTime();
  }

  public String getAssociatedUserName() {
    return _associatedUserName;
  }

  public String getClientMachine() {
    return _clientMachine;
  }

  public String getClientIP() {
    return _clientIP;
  }

  public String getServerName() {
    return _serverName;
  }

  /**
   * Server and printer name changes do not refresh the last action time, unlike the other field
   * setters.
   */
  public void setServerName(final String serverName) {
    _serverName = serverName;
  }

  public String getPrinterName() {
    return _printerName;
  }

  public void setPrinterName(final String printerName) {
    _printerName = printerName;
  }

  public long getChargedAccountId() {
    return _chargedAccountId;
  }

  public long getAssociatedAccountId() {
    return _associatedAccountId;
  }

  public Integer getTotalPages() {
    return _totalPages;
  }

  public void setTotalPages(final Integer totalPages) {
    _totalPages = totalPages;
    updateLastActionTime();
  }

  public Double getCost() {
    return _cost;
  }

  public void setCost(final Double cost) {
    _cost = cost;
    updateLastActionTime();
  }

  public long getCreationTime() {
    return _creationTime;
  }

  public String getEventId() {
    return _eventId;
  }

  public void setEventId(final String eventId) {
    _eventId = eventId;
    updateLastActionTime();
  }

  public boolean isProcessed() {
    return _processed;
  }

  public void setProcessed(final boolean processed) {
    _processed = processed;
    updateLastActionTime();
  }

  public long getLastActionTime() {
    return _lastActionTime;
  }

  /**
   * Stamps the current wall-clock milliseconds. Most setters call it, and callers may also call it
   * directly to mark activity.
   */
  public void updateLastActionTime() {
    _lastActionTime = System.currentTimeMillis();
  }

  /**
   * Milliseconds since the last stamp: stamped at 1000 and read at 4000, it gives 3000.
   */
  public long getTimeSinceLastAction() {
    return System.currentTimeMillis() - _lastActionTime;
  }

  public long getLastWebPrintServerActionTime() {
    return _lastWebPrintServerActionTime;
  }

  public void setLastWebPrintServerActionTime(long lastWebPrintServerActionTime) {
    _lastWebPrintServerActionTime = lastWebPrintServerActionTime;
  }

  /**
   * A timestamp of zero or less reports 0 elapsed instead of the time since the epoch.
   */
  public long getTimeSinceLastWebPrintServerAction() {
    if (_lastWebPrintServerActionTime <= 0L) {
      return 0L;
    }
    return System.currentTimeMillis() - _lastWebPrintServerActionTime;
  }

  @Override
  public String toString() {

    return ObjectUtils.createToStringBuilder(this)
        .append("web-print-uid", _webPrintUID)
        .append("document", _document)
        .append("document-name", _documentName)
        .append("metadata", _metadata)
        .append("status", _status)
        .append("status-messages", _statusMessages)
        .append("associated-user-name", _associatedUserName)
        .append("server-name", _serverName)
        .append("printer-name", _printerName)
        .append("charged-account-id", _chargedAccountId)
        .append("associated-account-id", _associatedAccountId)
        .append("total-pages", _totalPages)
        .append("cost", _cost)
        .append("creation-time", _creationTime)
        .append("event-id", _eventId)
        .append("processed", _processed)
        .append("last-action-time", _lastActionTime)
        .append("last-web-print-server-action-time", _lastWebPrintServerActionTime)
        .toString();

  }

  public int compareTo(final WebPrintJobData o) {
    if (o == null) {
      return -1;
    }
    // The other job's time comes first, so a later creation time sorts earlier: a job created at
    // 2000 compares below one created at 1000. A null argument gives -1.
    return new CompareToBuilder().append(o.getCreationTime(), _creationTime).toComparison();
  }

}

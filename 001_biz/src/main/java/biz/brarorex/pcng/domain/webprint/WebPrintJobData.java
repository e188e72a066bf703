/*
 * Holds the state of one web print job: identity and accounting fields are fixed at construction,
 * while document, printer, status, page count and cost are filled in later by callers. Most
 * setters also stamp the last action time, so getTimeSinceLastAction measures idleness since the
 * last change. A separate loaded-status-file time tracks the last server-side report and is
 * refreshed by updatePositionInQueue. Status goes through the synchronized updateStatus, which
 * never moves to a lower sequence of the nested WebPrintJobStatus and never leaves a final status,
 * and each update also replaces or clears the job's messages. Jobs sort newest first by creation
 * time.
 */
package biz.brarorex.pcng.domain.webprint;

import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebPrintJobData implements Comparable<WebPrintJobData>, Serializable
{
  private static final Logger logger = LoggerFactory.getLogger(WebPrintJobData.class);

  private static final long serialVersionUID = 1L;

  private final String         _webPrintUID;
  private final String         _associatedUserName;
  private final String         _clientMachine;
  private final String         _clientIP;
  private final long           _chargedAccountId;
  private final long           _associatedAccountId;
  private final long           _creationTime;
  private final long           _sequenceNumber;

  /**
   * Mutable fields are volatile so a write from one thread is visible to readers on others; the
   * read-check-write of status and messages goes through synchronized methods instead.
   */
  private volatile String           _serverName;
  private volatile String           _printerName;
  private volatile File             _document;
  private volatile String           _documentName;
  private volatile File             _metadata;
  private volatile WebPrintJobStatus _status;
  /**
   * The synchronized wrapper makes single clear, add and addAll calls atomic; the
   * clear-then-addAll pair is atomic only because callers hold this object's lock in updateStatus.
   */
  private final List<WebPrintMessage> _statusMessages = Collections.synchronizedList(new ArrayList<>());
  private volatile Integer          _totalPages;
  private volatile Double           _cost;
  private volatile String           _eventId;
  private volatile boolean          _processed;

  private volatile long             _lastActionTime;
  private volatile long             _loadedStatusFileTime;
  private volatile boolean          _convertToPdf;

  public WebPrintJobData(final String webPrintUID, final String associatedUserName, final String clientMachine, final String clientIP,
                         final String serverName, final String printerName, final long chargedAccountId, final long associatedAccountId,
                         final String documentName, final boolean convertToPdf, final long sequenceNumber)
  {
    _webPrintUID = webPrintUID;
    _status = WebPrintJobStatus.New;
    _associatedUserName = associatedUserName;
    // A blank or whitespace-only machine name is stored as null rather than an empty string.
    _clientMachine = StringUtils.trimToNull(clientMachine);
    _clientIP = NetworkUtils.normalizeIpAddress(clientIP);
    _serverName = serverName;
    _printerName = printerName;
    _chargedAccountId = chargedAccountId;
    _associatedAccountId = associatedAccountId;
    _documentName = documentName;
    _convertToPdf = convertToPdf;
    _creationTime = System.currentTimeMillis();
    _processed = false;
    // Both timers start at creation, so the elapsed-time getters report the job's age until a
    // later action or server report moves them.
    _lastActionTime = _creationTime;
    _loadedStatusFileTime = _creationTime;
    _sequenceNumber = sequenceNumber;
  }

  public String getWebPrintUID()
  {
    return _webPrintUID;
  }

  public File getDocument()
  {
    return _document;
  }

  public void setDocument(final File document)
  {
    _document = document;
    updateLastActionTime();
  }

  public String getDocumentName()
  {
    return _documentName;
  }

  public void setDocumentName(final String documentName)
  {
    _documentName = documentName;
    updateLastActionTime();
  }

  public boolean isConvertToPdf() {
    return _convertToPdf;
  }

  /**
   * Sets the flag returned by isConvertToPdf and counts as an action for the idle timer.
   */
  public void setExportFileName(final boolean convertToPdf) {
    _convertToPdf = convertToPdf;
    updateLastActionTime();
  }

  public File getMetadata()
  {
    return _metadata;
  }

  public void setMetadata(final File metadata)
  {
    _metadata = metadata;
    updateLastActionTime();
  }

  public WebPrintJobStatus getStatus()
  {
    return _status;
  }

  /**
   * Will only be applied if the new status is permitted to be applied in-sequence. Otherwise it will be ignored.
   *
   * @see WebPrintJobStatus
   */
  public synchronized void updateStatus(final WebPrintJobStatus potentialStatus)
  {
    updateStatus(potentialStatus, null);
  }

  /**
   * Messages are handled before the status check, so they are replaced or cleared even when the
   * status change itself is ignored. A null message list clears the existing messages, except for
   * Errored, which keeps whatever an earlier call recorded.
   */
  public synchronized void updateStatus(final WebPrintJobStatus potentialStatus, final List<WebPrintMessage> statusMessages)
  {
    if (statusMessages != null)
    {
      setStatusMessages(statusMessages);
    }
    else if (potentialStatus != WebPrintJobStatus.Errored) 
    { 
      _statusMessages.clear();
    }

    // For example Rendering (2) to Processing (3) passes, Rendering to Rendering passes because
    // equal sequences are accepted, Processing to Rendering is ignored, and nothing leaves a final
    // status such as Queued.
    if (_status.isStatusChangeAllowed(potentialStatus))
    {
      logger.debug("Change status from {} to {} for job {}", _status, potentialStatus, _webPrintUID);
      _status = potentialStatus;
      updateLastActionTime();
    }
    else
    {
      logger.debug("Ignore status change from {} to {} for job {}. Status change out of sequence.", _status, potentialStatus, _webPrintUID);
    }
  }

  /**
   * Returns the live synchronized list, not a copy, so its contents change with later status
   * updates and callers iterating it must synchronize on it.
   */
  public List<WebPrintMessage> getStatusMessages()
  {
    return _statusMessages;
  }

  private void setStatusMessages(final List<WebPrintMessage> statusMessages)
  {
    _statusMessages.clear();
    _statusMessages.addAll(statusMessages);
    updateLastActionTime();
  }

  public String getAssociatedUserName()
  {
    return _associatedUserName;
  }

  public String getClientMachine()
  {
    return _clientMachine;
  }

  public String getClientIP()
  {
    return _clientIP;
  }

  public String getServerName()
  {
    return _serverName;
  }

  /**
   * Unlike most setters, server and printer changes do not refresh the last action time.
   */
  public void setServerName(final String serverName)
  {
    _serverName = serverName;
  }

  public String getPrinterName()
  {
    return _printerName;
  }

  public void setPrinterName(final String printerName)
  {
    _printerName = printerName;
  }

  public long getChargedAccountId()
  {
    return _chargedAccountId;
  }

  public long getAssociatedAccountId()
  {
    return _associatedAccountId;
  }

  public Integer getTotalPages()
  {
    return _totalPages;
  }

  public void setTotalPages(final Integer totalPages)
  {
    _totalPages = totalPages;
    updateLastActionTime();
  }

  public Double getCost()
  {
    return _cost;
  }

  public void setCost(final Double cost)
  {
    _cost = cost;
    updateLastActionTime();
  }

  public long getCreationTime()
  {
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

  public long getLastActionTime()
  {
    return _lastActionTime;
  }

  public void updateLastActionTime()
  {
    _lastActionTime = System.currentTimeMillis();
  }

  public long getSequenceNumber()
  {
    return _sequenceNumber;
  }

  /**
   * Milliseconds since the last stamped action; it starts counting from creation.
   */
  public long getTimeSinceLastAction()
  {
    return System.currentTimeMillis() - _lastActionTime;
  }

  public long getLoadedStatusFileTime()
  {
    return _loadedStatusFileTime;
  }

  public void setLoadedStatusFileTime(final long loadedStatusFileTime)
  {
    _loadedStatusFileTime = loadedStatusFileTime;
  }

  /**
   * Returns 0 when the stored time is zero or negative, so an unset time never yields a huge
   * elapsed value. Otherwise it gives the milliseconds since the last server report or queue
   * position change.
   */
  public long getTimeSinceLastWebPrintServerAction()
  {
    if (_loadedStatusFileTime <= 0)
    {
      return 0;
    }

    return System.currentTimeMillis() - _loadedStatusFileTime;
  }

  @Override
  public String toString()
  {
    // @formatter:off
    return ObjectUtils.createToStringBuilder(this)
        .append("web-print-uid",                 _webPrintUID)
        .append("document-name",                 _documentName)
        .append("convert-pdf",                   _convertToPdf)
        .append("user",                          _associatedUserName)
        .append("server-name",                   _serverName)
        .append("printer-name",                  _printerName)
        .append("creation-time",                 Formatter.formatISODateAndTime(new Date(_creationTime)))
        .append("last-action-time",              Formatter.formatISODateAndTime(new Date(_lastActionTime)))
        .append("last-web-print-server-action-time",
                                                 Formatter.formatISODateAndTime(new Date(_loadedStatusFileTime)))
        .append("charged-account-id",            _chargedAccountId)
        .append("associated-account-id",         _associatedAccountId)
        .append("total-pages",                   _totalPages)
        .append("cost",                          _cost)
        .append("event-id",                      _eventId)
        .append("processed",                     _processed)
        .append("document",                      _document)
        .append("metadata",                      _metadata)
        .append("status",                        _status)
        .append("status-messages",               _statusMessages)
        .toString();
    // @formatter:on
  }

  @Override
  public int compareTo(final WebPrintJobData o)
  {
    // A null argument returns -1, ordering this job before null.
    if (o == null)
    {
      return -1;
    }


    // The arguments are reversed, with the other job's time first, so later-created jobs sort
    // first. For times 200 (this) and 100 (other), comparing 100 with 200 is negative, so the job
    // created at 200 comes first. Equal creation times compare as 0.
    return new CompareToBuilder()
         .append(o.getCreationTime(), _creationTime)
         .toComparison();
  }

  /**
   * Transient, so it is not serialized and is null after deserialization; it only serves to skip
   * repeated updatePositionInQueue calls with the same value.
   */
  private transient volatile Integer positionInQueue;

  /**
   * A new non-null position records a queued-in-position message with the number as its argument
   * and requests New. The status only changes while it is still New, but a job in a later status
   * still gets the message replaced. Any real change, including to null, refreshes the loaded
   * status file time.
   */
  public synchronized void updatePositionInQueue(final Integer positionInQueue)
  {
    if (Objects.equals(positionInQueue, this.positionInQueue))
    {
      return; // no change
    }

    if (positionInQueue != null)
    {
      updateStatus(WebPrintJobStatus.New, Collections.singletonList(new WebPrintMessage("queued-in-position", //
          new String[] { Integer.toString(positionInQueue) }, false)));
    }

    this.positionInQueue = positionInQueue;
    _loadedStatusFileTime = System.currentTimeMillis();
  }

  /**
   * Each state carries a sequence number that decides which transitions are allowed, and a
   * lowercase status code used for lookup and message keys.
   */
  public enum WebPrintJobStatus
  {
    New         (1,  "new"),
    Rendering   (2,  "rendering"),
    Processing  (3,  "processing"),
    /**
     * HeldInHoldRelease and Released share sequence 4, so a job can switch between them in either
     * direction.
     */
    HeldInHoldRelease (4, "hold-release"),
    Released    (4,  "released"),
    /**
     * All five terminal states share FINAL_SEQUENCE, so once any of them is reached no further
     * change is allowed, not even to another final state.
     */
    Queued      (FINAL_SEQUENCE, "queued"),
    Converted   (FINAL_SEQUENCE, "converted"),
    Cancelled   (FINAL_SEQUENCE, "cancelled"),
    Denied      (FINAL_SEQUENCE, "denied"),
    Errored     (FINAL_SEQUENCE, "errored");

    private final int _sequence;
    private final String _statusCode;
    WebPrintJobStatus(final int sequence, String statusCode)
    {
      _sequence = sequence;
      _statusCode = statusCode;
    }

    public String getStatusCode()
    {
      return _statusCode;
    }

    /**
     * Status change only allowed if new status is in-sequence or greater than this status.
     * A final status can never be changed.
     */
    public boolean isStatusChangeAllowed(final WebPrintJobStatus newStatus)
    {
      // This check comes first so that a final state also rejects itself, which the sequence test
      // alone would accept as an equal sequence.
      if (isFinal())
      {
        logger.debug("WARNING: Illegal attempt to change final status from {} to {}", this, newStatus);
        return false;
      }

      return newStatus._sequence >= _sequence;
    }

    public String getLocalizedName(final Locale locale)
    {
      // The message key is the enum's short class name, a dot and the status code, looked up with
      // no arguments.
      return Messages.getString(getClass(), locale, ClassUtils.getShortClassName(getClass()) + "." + getStatusCode(), new String[0]);
    }

    public boolean isFinal() {
      return _sequence >= FINAL_SEQUENCE; 
    }

    /**
     * The input is trimmed and lowercased, so " Queued " finds Queued; null, blank or unknown
     * codes return null.
     */
    public static WebPrintJobStatus valueOfStatusCode(final String statusCode) {
      final String c = StringUtils.lowerCase(StringUtils.trimToNull(statusCode));
      for (final WebPrintJobStatus s : values()) {
        if (s.getStatusCode().equals(c)) {
          return s;
        }
      }
      return null;
    }
  };

  // Only jobs with sequence >= this sequence are considered final
  static final int FINAL_SEQUENCE = 10;
}

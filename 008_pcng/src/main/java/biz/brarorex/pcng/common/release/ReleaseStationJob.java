/*
 * Holds the details of one print job waiting at a release station, and converts them to and from a
 * Hashtable keyed by the field-name constants below. The Hashtable constructor reads each key
 * through the matching setter, and saveToHashtable writes the same keys back out. That round trip
 * only works while both sides use identical keys and value types. Mutable fields are read and
 * written only through methods synchronized on the instance. Grayscale, duplex and copies are
 * final and are fixed when the object is built.
 */
package biz.brarorex.pcng.common.release;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * A bean object used to represent print jobs held at a release station.
 *
 */
public class ReleaseStationJob {

  /**
   * These keys are shared by the Hashtable constructor and saveToHashtable, so renaming one
   * changes the format on both sides at once.
   */
  private static final String FIELD_EVENT_ID = "eventId";
  private static final String FIELD_PRINT_TIME = "printTime";
  private static final String FIELD_USER_NAME = "userName";
  private static final String FIELD_PRINT_SERVER_NAME = "printServer";
  private static final String FIELD_PRINTER_NAME = "printerName";
  private static final String FIELD_DOCUMENT_NAME = "documentName";
  private static final String FIELD_TOTAL_PAGES = "totalPages";
  private static final String FIELD_CLIENT_MACHINE = "clientMachine";
  private static final String FIELD_COST = "cost";
  private static final String FIELD_FORMATTED_COST = "formattedCost";
  private static final String FIELD_ACTION = "action";
  private static final String FIELD_CAN_RELEASE = "canRelease";
  private static final String FIELD_CAN_CANCEL = "canCancel";
  private static final String FIELD_REDIRECTING_TO_DISPLAY_NAME = "redirectingToDisplayName";
  private static final String FIELD_CHARGE_TO_USER = "chargeToUser";
  private static final String FIELD_DENIED_REASON = "deniedReason";
  private static final String FIELD_GRAYSCALE = "grayscale";
  private static final String FIELD_DUPLEX = "duplex";
  private static final String FIELD_COPIES = "copies";

  /**
   * isRedirecting compares the action against this value exactly and case-sensitively, so
   * "redirect" does not count.
   */
  private static final String ACTION_REDIRECT = "REDIRECT";

  private String _eventID;
  private Date _printTime;
  private String _userName;
  private String _printServer;
  private String _printerName;
  private String _action;
  private String _documentName;
  private String _clientMachine;
  private int _totalPages;
  private String _formattedCost;
  private double _cost;

  private boolean _canRelease;
  private boolean _canCancel;
  private String _redirectingToDisplayName;
  private boolean _chargeToUser;

  private String _deniedReason;

  /**
   * These three are set once in a constructor and never change, which is why their getters need no
   * lock.
   */
  private final boolean grayscale;
  private final boolean duplex;
  private final int copies;

  /**
   * Each value is cast to the type its setter expects, so a value of another type throws
   * ClassCastException. If the key for totalPages, cost, canRelease, canCancel, chargeToUser,
   * copies, grayscale or duplex is absent, the null is unboxed and throws NullPointerException.
   * String and Date keys may be absent and simply leave the field null.
   */
  public ReleaseStationJob(Hashtable<String, Object> data) {
    setEventID((String) data.get(FIELD_EVENT_ID));
    setPrintTime((Date) data.get(FIELD_PRINT_TIME));
    setUserName((String) data.get(FIELD_USER_NAME));

    setPrintServer((String) data.get(FIELD_PRINT_SERVER_NAME));
    setPrinterName((String) data.get(FIELD_PRINTER_NAME));
    setDocumentName((String) data.get(FIELD_DOCUMENT_NAME));
    setClientMachine((String) data.get(FIELD_CLIENT_MACHINE));
    setTotalPages((Integer) data.get(FIELD_TOTAL_PAGES));
    setFormattedCost((String) data.get(FIELD_FORMATTED_COST));
    setCost((Double) data.get(FIELD_COST));
    setAction((String) data.get(FIELD_ACTION));
    setCanRelease((Boolean) data.get(FIELD_CAN_RELEASE));
    setCanCancel((Boolean) data.get(FIELD_CAN_CANCEL));
    setRedirectingToDisplayName((String) data.get(FIELD_REDIRECTING_TO_DISPLAY_NAME));
    setChargeToUser((Boolean) data.get(FIELD_CHARGE_TO_USER));
    setDeniedReason((String) data.get(FIELD_DENIED_REASON));
    // The final fields have no setters and are assigned directly, as a final field must be in the
    // constructor.
    this.copies = ((Integer) data.get(FIELD_COPIES));
    this.grayscale = ((Boolean) data.get(FIELD_GRAYSCALE));
    this.duplex = ((Boolean) data.get(FIELD_DUPLEX));
  }

  /**
   * All other fields keep their Java defaults: null strings and print time, zero pages and cost,
   * and false for every flag.
   */
  public ReleaseStationJob(boolean grayScale, boolean duplex, int copies) {
    this.grayscale = grayScale;
    this.duplex = duplex;
    this.copies = copies;
  }

  /**
   * Hashtable rejects null values, so each nullable field is either trimmed to empty or skipped.
   * Holding the lock for the whole method stops concurrent setters from mixing old and new values
   * in one snapshot.
   */
  public synchronized Hashtable<String, Object> saveToHashtable() {
    Hashtable<String, Object> data = new Hashtable<>();
    // trimToEmpty turns null into "" and strips outer whitespace, so a document name " report "
    // comes back as "report" after a round trip.
    data.put(FIELD_EVENT_ID, StringUtils.trimToEmpty(getEventID()));
    // These fields are left out when null, so a Hashtable built from this output returns null for
    // them again instead of an empty string.
    putIfNotNull(data, FIELD_PRINT_TIME, getPrintTime());
    putIfNotNull(data, FIELD_USER_NAME, getUserName());
    putIfNotNull(data, FIELD_PRINT_SERVER_NAME, getPrintServer());
    putIfNotNull(data, FIELD_PRINTER_NAME, getPrinterName());
    data.put(FIELD_DOCUMENT_NAME, StringUtils.trimToEmpty(getDocumentName()));
    data.put(FIELD_CLIENT_MACHINE, StringUtils.trimToEmpty(getClientMachine()));
    putIfNotNull(data, FIELD_ACTION, getAction());
    // Primitive fields are autoboxed and never null, so the Hashtable constructor can always unbox
    // them when reading this output back.
    data.put(FIELD_TOTAL_PAGES, getTotalPages());
    data.put(FIELD_FORMATTED_COST, StringUtils.trimToEmpty(getFormattedCost()));
    data.put(FIELD_COST, getCost());
    data.put(FIELD_CAN_RELEASE, isCanRelease());
    data.put(FIELD_CAN_CANCEL, isCanCancel());
    data.put(FIELD_REDIRECTING_TO_DISPLAY_NAME, StringUtils.trimToEmpty(getRedirectingToDisplayName()));
    data.put(FIELD_CHARGE_TO_USER, isChargeToUser());
    data.put(FIELD_DENIED_REASON, StringUtils.trimToEmpty(getDeniedReason()));
    data.put(FIELD_COPIES, getCopies());
    data.put(FIELD_GRAYSCALE, isGrayscale());
    data.put(FIELD_DUPLEX, isDuplex());
    return data;
  }

  /**
   * Skips the put entirely for null, because Hashtable.put would throw NullPointerException on a
   * null value.
   */
  private static void putIfNotNull(Hashtable<String, Object> data, String key, Object value) {
    if (value != null) {
      data.put(key, value);
    }
  }

  public synchronized boolean isCanCancel() {
    return _canCancel;
  }

  public synchronized void setCanCancel(boolean canCancel) {
    _canCancel = canCancel;
  }

  public synchronized boolean isCanRelease() {
    return _canRelease;
  }

  public synchronized void setCanRelease(boolean canRelease) {
    _canRelease = canRelease;
  }

  public synchronized double getCost() {
    return _cost;
  }

  public synchronized void setCost(double cost) {
    _cost = cost;
  }

  public synchronized String getFormattedCost() {
    return _formattedCost;
  }

  public synchronized void setFormattedCost(String formattedCost) {
    _formattedCost = formattedCost;
  }

  public synchronized String getEventID() {
    return _eventID;
  }

  public synchronized void setEventID(String eventID) {
    _eventID = eventID;
  }

  public synchronized String getPrinterName() {
    return _printerName;
  }

  public synchronized void setPrinterName(String printerName) {
    _printerName = printerName;
  }

  public synchronized String getPrintServer() {
    return _printServer;
  }

  public synchronized void setPrintServer(String printServerName) {
    _printServer = printServerName;
  }

  public synchronized Date getPrintTime() {
    return _printTime;
  }

  public synchronized void setPrintTime(Date printTime) {
    _printTime = printTime;
  }

  public synchronized int getTotalPages() {
    return _totalPages;
  }

  public synchronized void setTotalPages(int totalPages) {
    _totalPages = totalPages;
  }

  public synchronized String getUserName() {
    return _userName;
  }

  public synchronized void setUserName(String userName) {
    _userName = userName;
  }

  public synchronized String getDocumentName() {
    return _documentName;
  }

  public synchronized void setDocumentName(String documentName) {
    _documentName = documentName;
  }

  public synchronized String getAction() {
    return _action;
  }

  public synchronized void setAction(String action) {
    _action = action;
  }

  /**
   * Returns true only when the action is exactly "REDIRECT". Calling equals on the constant means
   * a null action gives false rather than an exception.
   */
  public synchronized boolean isRedirecting() {
    return ACTION_REDIRECT.equals(getAction());
  }

  public synchronized String getClientMachine() {
    return _clientMachine;
  }

  public synchronized void setClientMachine(String clientMachine) {
    _clientMachine = clientMachine;
  }

  public synchronized String getRedirectingToDisplayName() {
    return _redirectingToDisplayName;
  }

  public synchronized void setRedirectingToDisplayName(String redirectingToDisplayName) {
    _redirectingToDisplayName = redirectingToDisplayName;
  }

  /**
   * Flag as to whether this job will be charged to the user.
   * @return the chargeToUser
   */
  public synchronized boolean isChargeToUser() {
    return _chargeToUser;
  }

  /**
   * Set flag as to whether this job will be charged to the user.
   * @param chargeToUser the chargeToUser to set
   */
  public synchronized void setChargeToUser(boolean chargeToUser) {
    _chargeToUser = chargeToUser;
  }

  /**
   * Attach some text describing why this job can't be printed.
   */
  public synchronized void setDeniedReason(String deniedReason) {
    _deniedReason = deniedReason;
  }

  /**
   * Get the text describing why this job can't be printed.
   */
  public synchronized String getDeniedReason() {
    return _deniedReason;
  }

  /**
   * Return a loose string representation of this object
   */
  @Override
  public synchronized String toString() {
    // Builds the text by reflection over every field, using the shared style in ObjectUtils. The
    // lock keeps setters from running while the fields are read.
    return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
  }

    /**
     * Not synchronized, because final field semantics make the constructor's value visible to
     * every thread once construction finishes.
     */
    public boolean isGrayscale() {
        return grayscale;
    }

    public boolean isDuplex() {
        return duplex;
    }

    public int getCopies() {
        return copies;
    }
}

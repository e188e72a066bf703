/*
 * Holds one print job as a release station shows it, and converts it to and from a Hashtable keyed
 * by the FIELD_ constants. The Hashtable constructor feeds every key through the matching setter,
 * and saveToHashtable reads them back through the getters, so its output can rebuild the job.
 * Every accessor is synchronized on the instance, so saveToHashtable and toString read all fields
 * without a setter running part-way through. isRedirecting is worked out from the action string,
 * not stored.
 */
package biz.brarorex.pcng.common.release;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Job Object to be used in the ReleaseStation.
 */
public class ReleaseStationJob{
	/**
	 * The same key strings are used by the constructor and saveToHashtable; changing one changes
	 * the table format on both sides.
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
    private static final String FIELD_REDIRECTING_TO_DISPLAY_NAME ="redirectingToDisplayName";
	private static final String FIELD_CHARGE_TO_USER = "chargeToUser";
	private static final String FIELD_DENIED_REASON = "deniedReason";

	/**
	 * Compared case-sensitively, so an action of "redirect" does not count as redirecting.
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
	/**
	 * The no-argument constructor leaves the page count, costs and flags at 0 and false.
	 */
	private int _totalPages;
	private String _formattedCost;
	/**
	 * The numeric cost and the display string are set separately, and nothing here keeps them in
	 * agreement.
	 */
	private double _cost;
	private boolean _canRelease;
	private boolean _canCancel;
	/**
	 * Written out as "" when null, so a rebuilt job holds "" rather than null.
	 */
	private String _redirectingToDisplayName;
	private boolean _chargeToUser;
	private String _deniedReason;

	public ReleaseStationJob() { }

    /**
     * Each value must have the type cast here, or ClassCastException is thrown. A missing page
     * count, cost or flag key throws NullPointerException when the null is unboxed for the
     * primitive setter, while a missing string or date key just leaves the field null. A null
     * table also throws.
     */
    public ReleaseStationJob(final Hashtable<String, Object> data) {
        setEventID        ((String)  data.get(FIELD_EVENT_ID));
        setPrintTime      ((Date)    data.get(FIELD_PRINT_TIME));
        setUserName       ((String)  data.get(FIELD_USER_NAME));
        setPrintServer    ((String)  data.get(FIELD_PRINT_SERVER_NAME));
        setPrinterName    ((String)  data.get(FIELD_PRINTER_NAME));
        setDocumentName   ((String)  data.get(FIELD_DOCUMENT_NAME));
        setClientMachine  ((String)  data.get(FIELD_CLIENT_MACHINE));
        // For example, a table without totalPages fails here before any later field is set.
        setTotalPages     ((Integer) data.get(FIELD_TOTAL_PAGES));
        setFormattedCost  ((String)  data.get(FIELD_FORMATTED_COST));
        setCost           ((Double)  data.get(FIELD_COST));
        setAction         ((String)  data.get(FIELD_ACTION));
        setCanRelease     ((Boolean) data.get(FIELD_CAN_RELEASE));
        setCanCancel      ((Boolean) data.get(FIELD_CAN_CANCEL));
        setRedirectingToDisplayName((String) data.get(FIELD_REDIRECTING_TO_DISPLAY_NAME));
        setChargeToUser   ((Boolean) data.get(FIELD_CHARGE_TO_USER));
        setDeniedReason   ((String)  data.get(FIELD_DENIED_REASON));
    }

    /**
     * Hashtable rejects null values, so the optional strings go through trimToEmpty. Print time,
     * user name, print server, printer name and action are put as they are, and left out when
     * null. A round trip turns null strings into "" and trims whitespace: " doc " comes
     * back as "doc".
     */
    public synchronized Hashtable<String, Object> saveToHashtable() {
    	final Hashtable<String, Object> data = new Hashtable<String, Object>();

        data.put(FIELD_EVENT_ID       , StringUtils.trimToEmpty(getEventID()));
        putIfNotNull(data, FIELD_PRINT_TIME     , getPrintTime());
        putIfNotNull(data, FIELD_USER_NAME      , getUserName());
        putIfNotNull(data, FIELD_PRINT_SERVER_NAME , getPrintServer());
        putIfNotNull(data, FIELD_PRINTER_NAME   , getPrinterName());
        data.put(FIELD_DOCUMENT_NAME  , StringUtils.trimToEmpty(getDocumentName()));
        data.put(FIELD_CLIENT_MACHINE , StringUtils.trimToEmpty(getClientMachine()));
        putIfNotNull(data, FIELD_ACTION         , getAction());
        // The int, double and boolean values are boxed and always put, so the keys the constructor
        // unboxes are always present in the table this method writes.
        data.put(FIELD_TOTAL_PAGES    , getTotalPages());
        data.put(FIELD_FORMATTED_COST , StringUtils.trimToEmpty(getFormattedCost()));
        data.put(FIELD_COST           , getCost());
        data.put(FIELD_CAN_RELEASE    , isCanRelease());
        data.put(FIELD_CAN_CANCEL     , isCanCancel());
        data.put(FIELD_REDIRECTING_TO_DISPLAY_NAME, StringUtils.trimToEmpty(getRedirectingToDisplayName()));
        data.put(FIELD_CHARGE_TO_USER , isChargeToUser());
        data.put(FIELD_DENIED_REASON  , StringUtils.trimToEmpty(getDeniedReason()));
        return data;
    }

    /**
     * Leaves the key absent rather than mapped, so the constructor's get returns null for it.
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
		this._canCancel = canCancel;
	}

	public synchronized boolean isCanRelease() {
		return _canRelease;
	}

	public synchronized void setCanRelease(boolean canRelease) {
		this._canRelease = canRelease;
	}

	public synchronized double getCost() {
		return _cost;
	}

	public synchronized void setCost(double cost) {
		this._cost = cost;
	}

	public synchronized String getFormattedCost() {
		return _formattedCost;
	}

	public synchronized void setFormattedCost(String formattedCost) {
		this._formattedCost = formattedCost;
	}

	public synchronized String getEventID() {
		return _eventID;
	}

	public synchronized void setEventID(String eventID) {
		this._eventID = eventID;
	}

	public synchronized String getPrinterName() {
		return _printerName;
	}

	public synchronized void setPrinterName(String printerName) {
		this._printerName = printerName;
	}

	public synchronized String getPrintServer() {
		return _printServer;
	}

	public synchronized void setPrintServer(String printServerName) {
		this._printServer = printServerName;
	}

	public synchronized Date getPrintTime() {
		return _printTime;
	}

	public synchronized void setPrintTime(Date printTime) {
		this._printTime = printTime;
	}

	public synchronized int getTotalPages() {
		return _totalPages;
	}

	public synchronized void setTotalPages(int totalPages) {
		this._totalPages = totalPages;
	}

	public synchronized String getUserName() {
		return _userName;
	}

	public synchronized void setUserName(String userName) {
		this._userName = userName;
	}

	public synchronized String getDocumentName() {
		return _documentName;
	}

	public synchronized void setDocumentName(String documentName) {
		this._documentName = documentName;
	}
	
	public synchronized String getAction() {
		return _action;
	}

	public synchronized void setAction(String action) {
		this._action = action;
	}
	
	/**
	 * The constant is the receiver of equals, so a null action gives false instead of throwing.
	 */
	public synchronized boolean isRedirecting() {
		return ACTION_REDIRECT.equals(getAction());
	}

	public synchronized String getClientMachine() {
		return _clientMachine;
	}

	public synchronized void setClientMachine(String clientMachine) {
		this._clientMachine = clientMachine;
	}

    public synchronized String getRedirectingToDisplayName() {
        return _redirectingToDisplayName;
    }

    public synchronized void setRedirectingToDisplayName(final String redirectingToDisplayName) {
        _redirectingToDisplayName = redirectingToDisplayName;
    }

    public synchronized boolean isChargeToUser() {
        return _chargeToUser;
    }

    public synchronized void setChargeToUser(boolean chargeToUser) {
        _chargeToUser = chargeToUser;
    }

    public synchronized void setDeniedReason(final String deniedReason) {
        _deniedReason = deniedReason;
    }

    public synchronized String getDeniedReason() {
        return _deniedReason;
    }

    @Override
	public synchronized String toString() {
		// Runs under the instance lock, so the reflective read sees all fields from one moment.
		return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
	}
}

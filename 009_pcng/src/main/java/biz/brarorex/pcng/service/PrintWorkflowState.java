/*
 * Holds the changing state of one print event as it is processed: the response to return, the
 * reason printing was denied, notification data, a script workflow state, and cached printer and
 * user ids. getPrinterFromDB and getAssociatedUserFromDB reuse a cached id only when the event's
 * trimmed, lowercased name equals the cached name, and otherwise look the record up by name and
 * refresh the cache. Denial only moves one way through the shown methods: setDeniedReason refuses
 * ALLOWED, so once a reason is set, hasPrintingBeenDeniedOrCancelled stays true.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.scripting.print.ScriptWorkflowState;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <h3>PrintWorkflowState</h3>
 * <p/>
 * Working state object that is passed around during print processing to contain state as print information is gathered.
 */
public class PrintWorkflowState {

	private PrintEventResponse _response = PrintEventResponse.PRINT;
	private PrintDeniedReasonEnum _deniedReason = PrintDeniedReasonEnum.ALLOWED;
	private boolean _logDisallowedFinalResponse = false;
	private Map<String, Object> _notificationData;
	/**
	 * Zero means no printer is cached yet and -1 means a cached id was found stale; both fail the
	 * greater-than-zero test, so the next lookup goes by name.
	 */
	private long _cachedPrinterId = 0;
	private String _cachedPrinterServer;
	private String _cachedPrinterName;
	private long _cachedUserId = 0;
	private String _cachedUsername;
	private ScriptWorkflowState _scriptWorkflowState;

	public Printer getPrinterFromDB(PrintEvent printEvent, PrinterManager printerManager) {
		String eventPrinterServer = StringUtils.trimToEmpty(printEvent.getServerName()).toLowerCase();
		String eventPrinterName = StringUtils.trimToEmpty(printEvent.getPrinterName()).toLowerCase();
		Printer p = null;
		// For example, the first event for "SRV1"/"Laser" takes the name lookup and caches the id,
		// say 42; a later event with the same names calls getPrinterById(42) instead.
		if (getCachedPrinterId() > 0
				&& eventPrinterServer.equals(getCachedPrinterServer())
				&& eventPrinterName.equals(getCachedPrinterName())) {
			p = printerManager.getPrinterById(getCachedPrinterId());
			if (p == null) {
				// unlikely, but this should cause this cache to now be ignored
				setCachedPrinterId(-1);
			}
		}
		// Reached both when the cache did not apply and when the cached id no longer found a
		// printer.
		if (p == null) {
			p = printerManager.getPrinter(eventPrinterServer, eventPrinterName);
			// Only a found printer refreshes the cache, so a failed lookup leaves the earlier
			// cached entry as it was.
			if (p != null) {
				setCachedPrinterId(p.getId());
				setCachedPrinterServer(p.getServerName());
				setCachedPrinterName(p.getPrinterName());
			}
		}

		return p;
	}

	public User getAssociatedUserFromDB(PrintEvent printEvent, UserManager userManager) {
		// trimToEmpty turns a null associated user into an empty string, so the lowercasing cannot
		// throw.
		String eventUserName = StringUtils.trimToEmpty(printEvent.getAssociatedUser()).toLowerCase();
		User u = null;
		if (getCachedUserId() > 0
				&& eventUserName.equals(getCachedUsername())) {
			u = userManager.getUserById(getCachedUserId());
			if (u == null) {
				// unlikely, but this should cause this cache to now be ignored
				setCachedUserId(-1);
			}
		}
		// Same fallback as for printers: used on a cache miss or after a stale cached id.
		if (u == null) {
			u = userManager.getUser(eventUserName);
			if (u != null) {
				setCachedUserId(u.getId());
				setCachedUsername(u.getUserName());
			}
		}
		return u;
	}

	public ScriptWorkflowState getScriptWorkflowState() {
		return _scriptWorkflowState;
	}

	public void setScriptWorkflowState(ScriptWorkflowState scriptWorkflowState) {
		_scriptWorkflowState = scriptWorkflowState;
	}

	public final boolean hasPrintingBeenDeniedOrCancelled() {
		return _deniedReason != PrintDeniedReasonEnum.ALLOWED;
	}


	/**
	 * Null and ALLOWED are rejected, so this cannot clear a denial; the field starts as ALLOWED.
	 */
	public final void setDeniedReason(PrintDeniedReasonEnum deniedReason) {
		if (deniedReason == null || deniedReason == PrintDeniedReasonEnum.ALLOWED) {
			throw new IllegalArgumentException("Invalid denied reason: " + deniedReason);
		}
		_deniedReason = deniedReason;
	}

	public final PrintDeniedReasonEnum getDeniedReason() {
		return _deniedReason;
	}

	public final Map<String, Object> getNotificationData() {
		return _notificationData;
	}

	public final void setNotificationData(Map<String, Object> notificationData) {
		_notificationData = notificationData;
	}

	public PrintEventResponse getResponse() {
		return _response;
	}

	public void setResponse(PrintEventResponse response) {
		_response = response;
	}

	public long getCachedPrinterId() {
		return _cachedPrinterId;
	}

	public void setCachedPrinterId(long cachedPrinterId) {
		_cachedPrinterId = cachedPrinterId;
	}

	public String getCachedPrinterServer() {
		return _cachedPrinterServer;
	}

	public void setCachedPrinterServer(String cachedPrinterServer) {
		_cachedPrinterServer = cachedPrinterServer;
	}

	public String getCachedPrinterName() {
		return _cachedPrinterName;
	}

	public void setCachedPrinterName(String cachedPrinterName) {
		_cachedPrinterName = cachedPrinterName;
	}

	public long getCachedUserId() {
		return _cachedUserId;
	}

	public void setCachedUserId(long cachedUserId) {
		_cachedUserId = cachedUserId;
	}

	public String getCachedUsername() {
		return _cachedUsername;
	}

	public void setCachedUsername(String cachedUsername) {
		_cachedUsername = cachedUsername;
	}

	public boolean isLogDisallowedFinalResponse() {
		return _logDisallowedFinalResponse;
	}

	public void setLogDisallowedFinalResponse(boolean logDisallowedFinalResponse) {
		_logDisallowedFinalResponse = logDisallowedFinalResponse;
	}

	@Override
	public String toString() {
		// Only the response and the denied reason appear; cached ids and notification data are
		// left out.
		return ObjectUtils.createToStringBuilder(this)
				.append("response", _response)
				.append("deniedReason", _deniedReason)
				.toString();
	}
}

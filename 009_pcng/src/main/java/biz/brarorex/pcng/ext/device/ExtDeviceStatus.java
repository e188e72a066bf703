/*
 * Holds a snapshot of an external device's run state (started, in use, not licensed), its
 * free-text status and error descriptions and the time of the last status update, and turns it
 * into localized display strings. getShortDisplayString picks one message key from the started,
 * error, active and in-use flags, and getDisplayStringWithDetails builds on that text by appending
 * status, error and licensing sections. Apart from the public resetStatusAndErrorInfo, state
 * changes only through package-private setters.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class ExtDeviceStatus {

	/**
	 * 1000 * 60 * 6 = 360,000 ms; a started device whose last status update is older than this
	 * counts as inactive in isActive.
	 */
	private static final long INACTIVE_TIME_MILLIS = 1000 * 60 * 6; // 6 min

	private boolean _started, _inUse;
	private String _statusDescription;
	private String _errorDescription;
	private long _statusUpdateTime;
	
	private boolean _notLicensed = false;
	
	private String _networkCardReaderStatus = "";

	public ExtDeviceStatus(boolean started, boolean inUse,
			String statusDescription, String errorDescription,
			long statusUpdateTime) {
		_started = started;
		_inUse = inUse;
		_statusDescription = statusDescription;
		_errorDescription = errorDescription;
		_statusUpdateTime = statusUpdateTime;
	}

	/**
	 * Builds a stopped, idle status stamped with the current time, with an empty status and a null
	 * error, whose only variable part is the not-licensed flag.
	 */
	public ExtDeviceStatus(boolean notLicensed) {
		_started = false;
		_inUse = false;
		_statusDescription = "";
		_errorDescription = null;
		_statusUpdateTime = System.currentTimeMillis();
		_notLicensed = notLicensed;
	}

	public void resetStatusAndErrorInfo() {
		_statusDescription = "";
		_statusUpdateTime = System.currentTimeMillis();
		_errorDescription = null;
	}

	/**
	 * Example: an update stamped five minutes ago is still active, while one stamped seven minutes
	 * ago fails the comparison, so a started device then reports inactive.
	 */
	public boolean isActive() {
		// It's active if _started and status updated "recently"
		return _started
				&& _statusUpdateTime > System.currentTimeMillis()
						- INACTIVE_TIME_MILLIS;
	}

	public boolean hasDetailedStatus() {
		return StringUtils.isNotBlank(_statusDescription)
				|| StringUtils.isNotBlank(_errorDescription) || _notLicensed;
	}


	/**
	 * The error check outranks activity, so a started device with a non-blank error reports
	 * started-with-error even if its last update is stale. The in-use flag only matters for a
	 * started, error-free, active device.
	 */
	public String getShortDisplayString(Locale l) {
		String key;
		boolean hasError = StringUtils.isNotBlank(_errorDescription);

		if (_started) {
			if (!hasError) {
				if (isActive()) {
					if (!_inUse) {
						key = "device-state-started";
					} else {
						key = "device-state-started-in-use";
					}
				} else {
					key = "device-state-inactive";
				}
			} else {
				key = "device-state-started-with-error";
			}
		} else {
			if (!hasError) {
				key = "device-state-stopped";
			} else {
				key = "device-state-stopped-with-error";
			}
		}

		return Messages.getString(getClass(), l, key, new String[] {});
	}

	public String getDisplayStringWithDetails(Locale l) {
		return getDisplayStringWithDetails(l, " - ");
	}

	public String getDisplayStringWithDetails(Locale l,
			String sectionSeparator) {
		StringBuilder sb = new StringBuilder(getShortDisplayString(l));

		// Status text is added only for started devices, and this section always uses " - " while
		// the error and licence sections use the caller's separator.
		if (_started && StringUtils.isNotBlank(_statusDescription)) {
			sb.append(" - ").append(_statusDescription);
		}

		if (StringUtils.isNotBlank(_errorDescription)) {
			sb.append(sectionSeparator).append("Error: ")
					.append(_errorDescription);
		}

		// Same condition as in getNotLicensedDescription, so the appended text is not the empty
		// fallback.
		if (!_started && _notLicensed) {
			sb.append(sectionSeparator).append(getNotLicensedDescription(l));
		}

		return sb.toString();
	}

	public final String getNotLicensedDescription(Locale l) {
		if (!_started && _notLicensed) {
			return Messages.getString(getClass(), l,
					"device-not-started-license-exceeded", new String[] {});
		}
		return "";
	}

	public final boolean isNotLicensed() {
		return _notLicensed;
	}

	public final boolean isInUse() {
		return _inUse;
	}

	public final boolean isStarted() {
		return _started;
	}

	public String getErrorDescription() {
		return _errorDescription;
	}

	public String getStatusDescription() {
		return _statusDescription;
	}

	public final long getStatusUpdateTime() {
		return _statusUpdateTime;
	}

	@Override
	public String toString() {
		return ObjectUtils
				.createToStringBuilder(this)
				.append("started", _started)
				.append("inUse", _inUse)
				.append("statusDesc", _statusDescription)
				.append("errorDesc", _errorDescription)
				.toString();
	}

	/*
	 * The following setters are package-private to deliberately restrict use.
	 */
	final void setStarted(boolean started) {
		_started = started;
	}

	final void setInUse(boolean inUse) {
		_inUse = inUse;
	}

	final void setStatusDescription(String statusDescription) {
		// trimToEmpty turns null or whitespace into an empty string, which the blank checks in
		// hasDetailedStatus and the display methods treat as no status.
		_statusDescription = StringUtils.trimToEmpty(statusDescription);
	}

	final void setErrorDescription(String errorDescription) {
		// Constructors may leave the error null, but after this setter it is at least empty; both
		// count as blank everywhere it is tested.
		_errorDescription = StringUtils.trimToEmpty(errorDescription);
	}

	final void setStatusUpdateTime(long statusUpdateTime) {
		_statusUpdateTime = statusUpdateTime;
	}

	final void setNotLicensed(boolean notLicensed) {
		_notLicensed = notLicensed;
	}

	public String getNetworkCardReaderStatus() {
		return _networkCardReaderStatus;
	}
	
	final void setNetworkCardReaderStatus(String networkCardReaderStatus) {
		_networkCardReaderStatus = networkCardReaderStatus;
	}
}

/*
 * Holds the outcome of a copier session: a success flag, a controller termination status and a
 * terminal status, filled through setters and read back through getters, with all three shown by
 * toString.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.ControllerTerminationStatus;
import biz.brarorex.pcng.util.ObjectUtils;

public class VCCCopierSessionResponse {
	private boolean _sessionCompletedSuccessfully;
	/**
	 * Stays null until setTerminationStatus is called.
	 */
	private ControllerTerminationStatus _terminationStatus;

	/**
	 * Starts as a new instance, so getStatus returns an object before any setter runs; setStatus
	 * may replace it, even with null.
	 */
	private VCCTerminalStatus _status = new VCCTerminalStatus();

	public VCCCopierSessionResponse() { }

	public boolean isSessionCompletedSuccessfully() {
		return _sessionCompletedSuccessfully;
	}

	public void setSessionCompletedSuccessfully(boolean sessionCompletedSuccessfully) {
		this._sessionCompletedSuccessfully = sessionCompletedSuccessfully;
	}

	public VCCTerminalStatus getStatus() {
		return _status;
	}

	public void setStatus(VCCTerminalStatus status) {
		this._status = status;
	}

	public ControllerTerminationStatus getTerminationStatus() {
		return _terminationStatus;
	}

	public void setTerminationStatus(ControllerTerminationStatus terminationStatus) {
		this._terminationStatus = terminationStatus;
	}

	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
		.append("sessionCompletedSuccessfully", _sessionCompletedSuccessfully)
		.append("terminationStatus", _terminationStatus)
		.append("status", _status)
		.toString();
	}
}

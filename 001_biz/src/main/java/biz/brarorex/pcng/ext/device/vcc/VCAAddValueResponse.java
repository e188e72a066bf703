/*
 * Turns the data of a device reply to an add value command into a cash acceptor status, alongside
 * a session-completed flag. The parsing constructor takes the character at index 2 as the
 * termination status code and everything from index 3 as an integer escrow unit count.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.CashAcceptorTerminationStatus;
import biz.brarorex.pcng.util.ObjectUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Response to an add value command, holding the resulting cash acceptor status.
 */
public class VCAAddValueResponse {
	private static final Logger logger = LoggerFactory.getLogger(VCAAddValueResponse.class);
	
	/**
	 * Parsing never sets this, so it stays false unless setSessionCompletedSuccessfully is called.
	 */
	private boolean _sessionCompletedSuccessfully = false;
	/**
	 * Created here so that both constructors leave a non-null status, which the parser then fills
	 * in place.
	 */
	private VCACashAcceptorStatus _status = new VCACashAcceptorStatus();
	
	public VCAAddValueResponse() {
		super();
	}
	
	public VCAAddValueResponse(VCCResponse r) {
		this();
		String data = r.getDataAsString();
		// Four characters is the least that holds two leading characters, the status code and one
		// escrow digit. The two leading characters are not checked.
		if (data.length() < 4) {
			throw new VCCProtocolException("Add value response is too short: " + data);
		}
		_status.setTerminationStatus(CashAcceptorTerminationStatus.getStatusFromCode(data.charAt(2)));
		int escrowUnits;
		try {
			// For data "AB5120" the status code is '5' and "120" gives 120 units. Spaces or
			// trailing text throw the protocol exception.
			escrowUnits = Integer.parseInt(data.substring(3));
		} catch (NumberFormatException nfe) {
			throw new VCCProtocolException("Invalid escow value in VCA response: " + data.substring(3));
		}
		_status.setEscrowUnits(escrowUnits);
		
		if (logger.isDebugEnabled()) {
			logger.debug("VCA Response Status: {}", _status);
		}
	}
	
	public boolean isSessionCompletedSuccessfully() {
		return _sessionCompletedSuccessfully;
	}
	
	public void setSessionCompletedSuccessfully(boolean sessionCompletedSuccessfully) {
		_sessionCompletedSuccessfully = sessionCompletedSuccessfully;
	}
	
	public VCACashAcceptorStatus getStatus() {
		return _status;
	}
	
	public void setStatus(VCACashAcceptorStatus status) {
		_status = status;
	}
	
	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
			.append("sessionCompletedSuccessfully", _sessionCompletedSuccessfully)
			.append("status", _status)
			.toString();
	}
}

/*
 * Holds a cash acceptor termination status and escrow unit count, either set directly or parsed
 * from an acknowledged response with comma separated data. Only the first character of the first
 * field is used as the status code, the second field must be an integer, and any later fields are
 * ignored.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.CashAcceptorTerminationStatus;
import biz.brarorex.pcng.util.ObjectUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cash acceptor status, parsed from a "termination status,escrow units" response.
 */
public class VCACashAcceptorStatus {
	private static final Logger logger = LoggerFactory.getLogger(VCACashAcceptorStatus.class);
	
	private CashAcceptorTerminationStatus _terminationStatus;
	private int _escrowUnits;
	
	public VCACashAcceptorStatus() {
		super();
	}
	
	public VCACashAcceptorStatus(VCCResponse r) {
		this();
		// A non-ack response is rejected before its data is read.
		if (!r.isAck()) {
			throw new VCCProtocolException("Unable to get cash acceptor status.");
		}
		String data = r.getDataAsString();
		String[] values = data.split(",");
		// For "3,250" the fields are "3" and "250". Data such as "3" or ",250" fails here, which
		// keeps charAt(0) below within range.
		if (values.length < 2 || values[0].isEmpty()) {
			throw new VCCProtocolException("Unexpected data in VCA status response: " + data);
		}
		int escrowUnits;
		try {
			// Surrounding spaces, as in "3, 250", make this parse fail.
			escrowUnits = Integer.parseInt(values[1]);		
		} catch (NumberFormatException nfe) {
			throw new VCCProtocolException("Invalid escow value: " + values[1]);
		}
		
		setTerminationStatus(CashAcceptorTerminationStatus.getStatusFromCode(values[0].charAt(0)));
		setEscrowUnits(escrowUnits);
		
		if (logger.isDebugEnabled()) {
			logger.debug("VCA Status: {}", this);
		}
	}
	
	public CashAcceptorTerminationStatus getTerminationStatus() {
		return _terminationStatus;
	}
	
	public void setTerminationStatus(CashAcceptorTerminationStatus terminationStatus) {
		_terminationStatus = terminationStatus;
	}
	
	public int getEscrowUnits() {
		return _escrowUnits;
	}
	
	public void setEscrowUnits(int escrowUnits) {
		_escrowUnits = escrowUnits;
	}
	
	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
			.append("termStatus", _terminationStatus)
			.append("escrowUnits", _escrowUnits)
			.toString();
 	}
}

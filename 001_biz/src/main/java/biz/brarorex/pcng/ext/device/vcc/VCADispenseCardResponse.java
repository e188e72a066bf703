/*
 * Parses the device reply to a dispense card command into a card dispenser termination status and
 * the escrow left after dispensing. The reply must carry the DC1 response code, and its data must
 * start with the echo "AE" in either case, followed by one status code character and an integer
 * remaining escrow. Any other shape throws VCCProtocolException.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.CardDispenserTerminationStatus;
import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCADispenseCardResponse {
	private static final Logger logger = LoggerFactory.getLogger(VCADispenseCardResponse.class);

	/**
	 * Built with the no-arg constructor, these stay null and 0 until the setters are used.
	 */
	private CardDispenserTerminationStatus _terminationStatus;
	private int _remainingEscrow;

	public VCADispenseCardResponse() {
		super();
	}

	public VCADispenseCardResponse(VCCResponse r) {
		this();
		logger.debug("VCADispenseCardResponse({})", r);

		// Only a DC1 (0x11) response carries the dispense card result.
		if (r.getResponseCode() != VCCProtocol.ASCII_DC1) {
			throw new VCCProtocolException("Unable to get 'dispense card' status. r=" + r);
		} else {
			logger.debug("VCADispenseCardResponse: VCCProtocol.ASCII_DC1 response");

			String data = r.getDataAsString();
			// Four characters covers the two-character echo, the status code and at least one
			// escrow digit.
			if (data.length() < 4) {
				throw new VCCProtocolException("Unexpected response to dispense card: " + data);
			}

			String commandEcho = data.substring(0, 2);
			if (!StringUtils.equalsIgnoreCase(commandEcho, "AE")) {
				throw new VCCProtocolException("Unexpected dispense card commnandEcho: " + commandEcho);
			}

			setTerminationStatus(CardDispenserTerminationStatus.getStatusFromCode(data.charAt(2)));
			// For data "AE2075" the status code is '2' and the remaining escrow is 75.
			String remainingEscrowString = data.substring(3);
			try {
				setRemainingEscrow(Integer.parseInt(remainingEscrowString));
			} catch (Exception e) {
				throw new VCCProtocolException("Unexpected dispense card remaining escrow: " + remainingEscrowString);
			}
		}
	}

	public CardDispenserTerminationStatus getTerminationStatus() {
		return _terminationStatus;
	}

	public void setTerminationStatus(CardDispenserTerminationStatus terminationStatus) {
		_terminationStatus = terminationStatus;
	}

	public int getRemainingEscrow() {
		return _remainingEscrow;
	}

	public void setRemainingEscrow(int remainingEscrow) {
		_remainingEscrow = remainingEscrow;
	}

	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
				.append("termStatus", _terminationStatus)
				.append("remainingEscrow", _remainingEscrow)
				.toString();
	}
}

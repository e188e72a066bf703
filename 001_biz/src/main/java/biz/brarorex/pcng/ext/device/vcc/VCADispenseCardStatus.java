/*
 * Describes card dispenser state from an acknowledged response with three comma separated fields:
 * a termination status code, a dispenser status bitfield and an escrow amount. A regular
 * expression splits the fields. Only the first character of the first field is used, and the other
 * two are parsed as integers. The isDispenser methods each test one bit of the bitfield, so
 * several can be true at once.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.CardDispenserTerminationStatus;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Card dispenser status, parsed from a "termination status,dispenser status,escrow amount" response.
 */
public class VCADispenseCardStatus {
	private static final Logger logger = LoggerFactory.getLogger(VCADispenseCardStatus.class);
	
	private CardDispenserTerminationStatus _terminationStatus;
	/**
	 * -1 has every bit set, so each isDispenser method returns true until a real status is parsed
	 * or set.
	 */
	private int _dispenserStatus = -1;
	/**
	 * Stays -1 until it is parsed or set.
	 */
	private int _escrowAmount = -1;

	// Constant values that form the dispenser status bitfield
	static final int NOT_READY_BIT = 0x0001;
	static final int JAM_BIT = 0x0002;
	static final int EMPTY_BIT = 0x0004;
	static final int DISPENSING_BIT = 0x0008;
	
	public VCADispenseCardStatus() {
		super();
	}
	
	public VCADispenseCardStatus(VCCResponse r) {
		this();
		logger.debug("VCADispenseCardStatus({})", r);
	
		if (!r.isAck()) {
			throw new VCCProtocolException("Unable to get 'dispense card' status. r=" + r);
		}
		
		// The response data (after the ack code) is returned in a string, thus: "0,1,2", in this
		// example, "0" is the termination status, "1" is the dispenser status and "2" is the escrow
		// amount.
		
		Pattern p = Pattern.compile("(.+)\\s*,\\s*(.+)\\s*,\\s*(.+)");
		// The first group is greedy, so extra commas end up in it: "0,1,2,3" gives "0,1", "2" and
		// "3". Spaces after a comma are skipped, but a space before a comma stays in the field
		// before it. So "0,1 ,2" yields "1 ", which fails to parse.
		Matcher m = p.matcher(r.getDataAsString());
		if (! m.find()) {
			throw new VCCProtocolException("'dispense card' response string incorrectly formatted r=" + r );
		}
		
		try {
			// Each group matches at least one character, so charAt(0) is always in range.
			setTerminationStatus(CardDispenserTerminationStatus.getStatusFromCode(m.group(1).charAt(0)));
			// For "0,6,2" the bitfield 6 sets JAM_BIT and EMPTY_BIT, so isDispenserJam and
			// isDispenserEmpty are true and the others false. The escrow amount is 2.
			setDispenserStatus(Integer.parseInt(m.group(2)));
			setEscrowAmount(Integer.parseInt(m.group(3)));
		} catch (Exception e) {
			throw new VCCProtocolException("Dispenser status string is not comma separated numbers r=" + r);
		}
	}

	public CardDispenserTerminationStatus getTerminationStatus() {
		return _terminationStatus;
	}

	public void setTerminationStatus(CardDispenserTerminationStatus terminationStatus) {
		_terminationStatus = terminationStatus;
	}

	public int getDispenserStatus() {
		return _dispenserStatus;
	}

	public void setDispenserStatus(int dispenserStatus) {
		_dispenserStatus = dispenserStatus;
	}
	
	public int getEscrowAmount() {
		return _escrowAmount;
	}

	public void setEscrowAmount(int escrowAmount) {
		_escrowAmount = escrowAmount;
	}

	public boolean isDispenserNotReady() {
		return (_dispenserStatus & NOT_READY_BIT) != 0;
	}
	
	public boolean isDispenserJam() {
		return (_dispenserStatus & JAM_BIT) != 0;
	}
	
	public boolean isDispenserEmpty() {
		return (_dispenserStatus & EMPTY_BIT) != 0;
	}
	
	public boolean isDispenserDispensing() {
		return (_dispenserStatus & DISPENSING_BIT) != 0;
	}

	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
			.append("termStatus", _terminationStatus)
			.append("dispenserStatus", _dispenserStatus)
			.append("escrowAmount", _escrowAmount)
			.append("notReady", isDispenserNotReady())
			.append("jam", isDispenserJam())
			.append("empty", isDispenserEmpty())
			.append("dispensing", isDispenserDispensing 	())
			.toString();
 	}
}

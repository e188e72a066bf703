/*
 * Decodes the first comma separated field of an acknowledged VCA response into six peripheral
 * flags, each taken from one bit of a byte. The field is read as a decimal short and narrowed to a
 * byte, so only its low eight bits count. Bits 3 and 6 are not read. Later fields are ignored.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.util.ObjectUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Peripheral status of the VCA, parsed from a status bitfield.
 */
public class VCAPeripheralStatus {
	private static final Logger logger = LoggerFactory.getLogger(VCAPeripheralStatus.class);
	/**
	 * Package-private flags that default to false and are filled in by the constructor or the
	 * setters.
	 */
	boolean _coinPayoutAvailable;
	boolean _coinAcceptorJam;
	boolean _coinAcceptorFailure;
	boolean _billAcceptorJam;
	boolean _billAcceptorFailure;
	boolean _cashBoxRemoved;

	
	public VCAPeripheralStatus(VCCResponse r) {
		if (!r.isAck()) {
			throw new VCCProtocolException("Unable to get VCA peripheral status. Response: " + r.getResponseCodeAsHexString());
		}
		
		// This checks only that some data exists. The first field's text is checked by
		// Short.parseShort below. Its NumberFormatException, also thrown for values outside -32768
		// to 32767, is not wrapped in a protocol exception.
		if (r.getDataLength() < 1) {
			throw new VCCProtocolException("Data length too short for 'vca peripheral status' command.");
		}
		String[] values = r.getDataAsString().split(",");
		
		/*
		 * Bit
		 * 0    Bill acceptor failure
		 * 1    Bill acceptor jam
		 * 2    Cash box removed
		 * 4    Coin acceptor failure
		 * 5    Coin acceptor jam
		 * 7    Coin payout available
		 */
		byte b1 = (byte)Short.parseShort(values[0]);
		// For a field of "165" (0xA5), bits 7, 5, 2 and 0 are set: coin payout available, coin
		// acceptor jam, cash box removed and bill acceptor failure. Narrowing to a byte means
		// "256" reads as 0 and "-1" sets all six flags.
		setCoinPayoutAvailable((b1 & 0x80) == 0x80);
		setCoinAcceptorJam((b1 & 0x20) == 0x20);
		setCoinAcceptorFailure((b1 & 0x10) == 0x10);
		setCashBoxRemoved((b1 & 0x04) == 0x04);
		setBillAcceptorJam((b1 & 0x02) == 0x02);
		setBillAcceptorFailure((b1 & 0x01) == 0x01);	
		
		if (logger.isDebugEnabled()) {
			logger.debug("VCA Peripheral status: {}", this);
		}
	}
	
	public boolean isBillAcceptorFailure() {
		return _billAcceptorFailure;
	}

	public void setBillAcceptorFailure(boolean billAcceptorFailure) {
		_billAcceptorFailure = billAcceptorFailure;
	}

	public boolean isBillAcceptorJam() {
		return _billAcceptorJam;
	}

	public void setBillAcceptorJam(boolean billAcceptorJam) {
		_billAcceptorJam = billAcceptorJam;
	}

	public boolean isCashBoxRemoved() {
		return _cashBoxRemoved;
	}

	public void setCashBoxRemoved(boolean cashBoxRemoved) {
		_cashBoxRemoved = cashBoxRemoved;
	}

	public boolean isCoinAcceptorFailure() {
		return _coinAcceptorFailure;
	}

	public void setCoinAcceptorFailure(boolean coinAcceptorFailure) {
		_coinAcceptorFailure = coinAcceptorFailure;
	}

	public boolean isCoinAcceptorJam() {
		return _coinAcceptorJam;
	}

	public void setCoinAcceptorJam(boolean coinAcceptorJam) {
		_coinAcceptorJam = coinAcceptorJam;
	}

	public boolean isCoinPayoutAvailable() {
		return _coinPayoutAvailable;
	}

	public void setCoinPayoutAvailable(boolean coinPayoutAvailable) {
		_coinPayoutAvailable = coinPayoutAvailable;
	}
	
	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
			.append("coinPayout", _coinPayoutAvailable)
			.append("coinAcceptorJam", _coinAcceptorJam)		
			.append("coinAcceptorFailure", _coinAcceptorFailure)
			.append("cashBoxRemoved", _cashBoxRemoved)
			.append("billAcceptorJam", _billAcceptorJam)
			.append("billAcceptorFailure", _billAcceptorFailure)
			.toString();
 	}

}

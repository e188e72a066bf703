/*
 * Holds what a terminal offers: its type, whether it has a touchscreen, its display line count and
 * its characters per line. The no-argument constructor gives a controller without a touchscreen,
 * showing 2 lines of 20 chars. The response constructor splits the acknowledged data on commas and
 * reads the second field as a decimal number whose bits 0x40, 0x20 and 0x10 pick touchscreen, cash
 * acceptor and four lines.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.util.ObjectUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCCTerminalCapabilities {

	private static final Logger logger = LoggerFactory.getLogger(VCCTerminalCapabilities.class);

	
	public static enum TerminalType {
		VCCController,
		VCCCashAcceptor;
	}

	private TerminalType _terminalType = TerminalType.VCCController;
	private boolean _touchscreen;
	private int _displayLines = 2;
	private int _charsPerLine = 20;

	public VCCTerminalCapabilities() {
		_touchscreen = false;
	}

	public VCCTerminalCapabilities(VCCResponse response) {
		// Runs the default constructor first, so the fields hold defaults until the response is
		// decoded.
		this();
		if (!response.isAck()) {
			throw new VCCProtocolException("Unable to get terminal capabilities. Response: " + response.getResponseCodeAsHexString());
		}
		if (response.getDataLength() < 3) {
			throw new VCCProtocolException("Data length too short for 'project embedded id' command.");
		}
		String[] values = response.getDataAsString().split(",");
		// Now we're interested in the second value.
		short s = Short.parseShort(values[1]);
		byte b2 = (byte) s;
		// Example: a second field of "112" is 0x70, which means touchscreen, cash acceptor and 4
		// lines, with 30 chars per line.
		_touchscreen = (b2 & 0x40) == 0x40;
		// Line width follows the touchscreen bit only.
		if(_touchscreen) {
			_charsPerLine = 30;
		} else {
			_charsPerLine = 20;
		}
		if((b2 & 0x20) == 0x20) {
			setTerminalType(TerminalType.VCCCashAcceptor);
		} else {
			setTerminalType(TerminalType.VCCController);
		}
		if ((b2 & 0x10) == 0x10) {
			setDisplayLines(4);
		} else {
			setDisplayLines(2);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Capabilities: " + this);
		}
	}

	public int getDisplayLines() {
		return _displayLines;
	}
	public void setDisplayLines(int displayLines) {
		this._displayLines = displayLines;
	}
	public TerminalType getTerminalType() {
		return _terminalType;
	}
	public void setTerminalType(TerminalType terminalType) {
		this._terminalType = terminalType;
	}
	public boolean isTouchscreen() {
		return _touchscreen;
	}
	public void setTouchscreen(boolean touchscreen) {
		this._touchscreen = touchscreen;
	}
	public int getCharsPerLine() {
		return _charsPerLine;
	}
	public void setCharsPerLine(int charsPerLine) {
		this._charsPerLine = charsPerLine;
	}

    @Override
    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this)
        		.append("type", _terminalType)
        		.append("touchscreen", _touchscreen)
        		.append("displayLines", _displayLines)
        		.append("charsPerLine", _charsPerLine)
        		.toString();
    }
}

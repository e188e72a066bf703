package biz.brarorex.pcng.ext.device.vcc;

import static biz.brarorex.pcng.ext.device.vcc.VCCProtocol.ASCII_DC1;
import static biz.brarorex.pcng.ext.device.vcc.VCCProtocol.ASCII_DC2;
import static biz.brarorex.pcng.ext.device.vcc.VCCProtocol.toHexString;

import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.Command;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Class represents the response to a multi-select command.
 */
public class VCCMultiSelectResponse {
	private static final Logger logger = LoggerFactory.getLogger(VCCMultiSelectResponse.class);
	
	/**
	 * This is the user response to the multi-select display.
	 */
	public static enum Status {
		TimedOut,
		Cancelled,
		Completed
	}
	
	private final Status _status;
	private final List<Integer> _selections;
	private final char _keyPressed;
	
	/**
	 * Create a new response instance.
	 *
	 * @param command Command that generated the response. (Parameter is used
	 * in evaluating the response - response must match command).
	 * @param r Response from printer.
	 */
	public VCCMultiSelectResponse(Command command, VCCResponse r) {
		byte respCode = r.getResponseCode();
		if (respCode == ASCII_DC2) {
			// This is a time out condition.
			_keyPressed = 0x00;
			_status = Status.TimedOut;
			_selections = Collections.emptyList();
			
		} else if (respCode != ASCII_DC1) {
			throw new VCCProtocolException("Unexpected response code for command: " + command.name() + " Response: " + r);
		} else {
			String data = r.getDataAsString();
			// The data needs at least three characters: a two-character hex echo of the command
			// byte, then the key character. Anything after that is the selection list.
			if (data.length() < 3) {
				throw new VCCProtocolException("Response data too short for command: " + command.name() + " Response: " + r);
			}
			String cmdStr = data.substring(0, 2);
			String inCmdStr = toHexString(command.getCommandByte());
			// The echo must match toHexString of the command byte, compared ignoring case. This
			// makes sure the reply belongs to the command that was sent.
			if (!inCmdStr.equalsIgnoreCase(cmdStr)) {
				throw new VCCProtocolException("Invalid response to command: " + command.name() + " Response: " + r);
			}
			// The key is stored before it is validated, so an unknown key can still appear in the
			// exception message.
			_keyPressed = data.charAt(2);
			// Key characters are compared case-sensitively, so a lowercase 'c' counts as an
			// unknown key and throws.
			if (_keyPressed == 'C') {
				// cancel key was pressed
				_status = Status.Cancelled;
				_selections = Collections.emptyList();
				
			} else if (_keyPressed == 'E' || _keyPressed == 'P' || _keyPressed == 'D') {
				// information was entered.
				_status = Status.Completed;
				String selectionStr = data.substring(3);
				
				// A Completed status can still come with no selections when nothing follows the
				// key character.
				if (StringUtils.isBlank(selectionStr)) {
					_selections = Collections.emptyList();
					
				} else {
					
					/* 
					 * Data is returned as a comma separated list. Whitespace around each comma
					 * is removed when splitting.
					 */
					String[] selStrs = selectionStr.split("\\s*,\\s*");
					// The order of the indexes is kept. For example, "3 , 1,2" gives [3, 1, 2].
					// Whitespace before the first value or after the last one is not removed, so
					// it makes that entry fail to parse.
					_selections = new ArrayList<Integer>(selStrs.length);
					for (String s : selStrs) {
						try {
							// A single bad entry rejects the whole response, even when the earlier
							// indexes were valid.
							_selections.add(Integer.parseInt(s));
						} catch(NumberFormatException nfe) {
							throw new VCCProtocolException(
									"Invalid selection index returned: " + s + " Selections: " + selectionStr);
						}
					}
				}
			} else {
				throw new VCCProtocolException("Unknown key press in multi-select response: " + _keyPressed + " Response: " + r);
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("{} response: {}", command.name(), this);
		}
	}
	
	/**
	 * @return Status of user response. Possible values include: 'Completed: User entered data successfully.'
	 * 'Cancelled: User pressed the cancel key.' or 'Timed Out: The multi-select item timed out.'
	 */
	public Status getStatus() {
		return _status;
	}

	/**
	 * @return List of selections. The selections indexes are returned in the order they were selected by the user.
	 * If the status is not Completed then this list will be empty.
	 */
	public List<Integer> getSelections() {
		return _selections;
	}

	/**
	 * @return Key value that caused the operation to end. This is either '0x00' (time out), 'C' (Cancel pressed),
	 * 'E' (Enter key), 'P' (Profile key), 'D' (Delete key).
	 */
	public final char getKeyPressed() {
		return _keyPressed;
	}
	
	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
			.append("status", _status.name())
			.append("key", _keyPressed)
			.append("selections", _selections)
			.toString();
	}
}

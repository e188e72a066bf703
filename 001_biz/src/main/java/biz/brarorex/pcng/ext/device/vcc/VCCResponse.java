package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.util.ObjectUtils;

/**
 * One reply frame from a VCC terminal, as parsed by VCCProtocol.parseResponse: the response code
 * (byte 2 of the frame) and the (deciphered) data bytes.
 * <p>
 * A plain reply answers with ACK or NAK. The second reply of a long running command uses DC1
 * (result), DC2 (time out) or DC3, and its data starts with the command byte echoed as two hex
 * characters (e.g. "AE" for DispenseCard).
 */
public class VCCResponse {

	private byte _responseCode;
	private int _dataLength;
	private byte[] _data = new byte[0];

	public VCCResponse() {
	}

	public byte getResponseCode() {
		return _responseCode;
	}

	public void setResponseCode(byte responseCode) {
		_responseCode = responseCode;
	}

	public int getDataLength() {
		return _dataLength;
	}

	public void setDataLength(int dataLength) {
		_dataLength = dataLength;
	}

	public byte[] getData() {
		return _data;
	}

	public void setData(byte[] data) {
		_data = data == null ? new byte[0] : data;
	}

	public boolean isAck() {
		return _responseCode == VCCProtocol.RESP_CODE_ACK;
	}

	/**
	 * @return the data as text, decoded with the protocol's charset.
	 */
	public String getDataAsString() {
		return VCCProtocol.toString(_data, 0, Math.min(_dataLength, _data.length));
	}

	public String getResponseCodeAsHexString() {
		return "0x" + VCCProtocol.toHexString(_responseCode);
	}

	/**
	 * @return a readable name of the response code with its hex value, e.g. "ACK[0x06]".
	 */
	public String getResponseCodeDesc() {
		String name;
		switch (_responseCode) {
			case VCCProtocol.RESP_CODE_ACK:
				name = "ACK";
				break;
			case VCCProtocol.RESP_CODE_NAK:
				name = "NAK";
				break;
			case VCCProtocol.ASCII_DC1:
				name = "DC1";
				break;
			case VCCProtocol.ASCII_DC2:
				name = "DC2";
				break;
			case VCCProtocol.ASCII_DC3:
				name = "DC3";
				break;
			case VCCProtocol.RESP_CODE_COMMAND_NOT_COMPLETED:
				name = "COMMAND_NOT_COMPLETED";
				break;
			case VCCProtocol.RESP_CODE_UNRECOGNIZED_COMMAND:
				name = "UNRECOGNIZED_COMMAND";
				break;
			case VCCProtocol.RESP_CODE_CHECKSUM_ERROR:
				name = "CHECKSUM_ERROR";
				break;
			default:
				name = "UNKNOWN";
				break;
		}
		return name + "[" + getResponseCodeAsHexString() + "]";
	}

	/**
	 * @return true if this is the second (result) reply of the given command: not a plain
	 *         acknowledgement, and the data starts with the command byte echoed in hex.
	 */
	public boolean isResponseTo(VCCProtocol.Command command) {
		if (isAck() || _dataLength < 2) {
			return false;
		}
		String echo = getDataAsString().substring(0, 2);
		return echo.equalsIgnoreCase(VCCProtocol.toHexString(command.getCommandByte()));
	}

	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
				.append("responseCode", getResponseCodeDesc())
				.append("dataLength", _dataLength)
				.append("data", getDataAsString())
				.toString();
	}
}

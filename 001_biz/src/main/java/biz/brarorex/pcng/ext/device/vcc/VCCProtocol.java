/*
 * Builds framed command byte arrays for a terminal protocol, checks and parses framed responses,
 * and converts between strings, bytes and hex text. Every frame is STX, a NUL byte, a command or
 * response code, a one-byte data length, up to 255 data bytes, ETX, and an XOR checksum of all
 * bytes before it. When a two-byte cipher key is passed, only the data bytes go through xorData,
 * on both the send and the receive path. containsResponse returns -1 until a whole frame is
 * buffered, while parseResponse demands a complete frame and throws otherwise. The three
 * termination-status enums turn single-character codes from response data into constants and
 * reject unknown codes.
 */
package biz.brarorex.pcng.ext.device.vcc;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates the VCC Protocol: command assembly, response parsing and byte/string conversions.
 */
public class VCCProtocol {

	public static final byte ASCII_NUL = 0;
	public static final byte ASCII_SOH = 0x01;
	public static final byte ASCII_STX = 0x02;
	public static final byte ASCII_ETX = 0x03;
	public static final byte ASCII_EOT = 0x04;
	public static final byte ASCII_ENQ = 0x05;
	public static final byte ASCII_ACK = 0x06;
	public static final byte ASCII_DC1 = 0x11;
	public static final byte ASCII_DC2 = 0x12;
	public static final byte ASCII_DC3 = 0x13;
	public static final byte ASCII_NAK = 0x15;
	public static final byte ASCII_CAN = 0x18;

	public static final char KEY_CANCEL = 'C';
	public static final char KEY_PRINT = 'P';
	public static final char KEY_DELETE = 'D';
	public static final char KEY_COPY = 'K';
	public static final char KEY_ENTER = 'E';
	public static final char KEY_UP = '^';
	public static final char KEY_DOWN = 'v';

	/**
	 * Each constant carries its wire byte; the values are above 0x7F, so they are stored as
	 * negative Java bytes and need the cast.
	 */
	public static enum Command {
		RetrieveAccountNo((byte) 0x82),
		LoadPageSetPrice((byte) 0x84),
		EnableCopierDebitMode((byte) 0x85),
		WaitForKeyPress((byte) 0x86),
		EnableCopierCreditMode((byte) 0x87),
		DisplayImmediate((byte) 0x88),
		GetStatus((byte) 0x8a),
		GetReaderVersion((byte) 0x8c),
		SetCipherKey((byte) 0x8d),
		SetDisplayBuffer((byte) 0x8e),
		DisplayBufferData((byte) 0x8f),
		SetVendingInterfaceParameters((byte) 0x90),
		SetVendingInterfaceTiming((byte) 0x91),
		SetCurrencyParameters((byte) 0x92),
		ProjectEmbeddedID((byte) 0x94),
		RestoreDisplayIndex((byte) 0x95),
		GetVCAPeripheralStatus((byte) 0x96),
		LoadPrintJobBuffer((byte) 0x97),
		DisplayPrintJobs((byte) 0x98),
		EnableAddValueMode((byte) 0xa0),
		TerminateAddValueMode((byte) 0xa1),
		GetCashAcceptorStatus((byte) 0xa2),
		SetReceiptHeaderFooter((byte) 0xa3),
		SetReceiptStrings((byte) 0xa4),
		ServerControlledPrint((byte) 0xa5),
		SetGlobalControl((byte) 0xa6),
		DispenseCard((byte) 0xae),
		GetDispenserStatus((byte) 0xaf),
		LoadListBuffer((byte) 0xb1),
		DisplayList((byte) 0xb2),
		DialogBox((byte) 0xb3),
		DisplayScreenSaver((byte) 0xb4);

		private final byte _commandByte;

		private Command(byte cmdByte) {
			_commandByte = cmdByte;
		}

		public byte getCommandByte() {
			return _commandByte;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(50);
			// Renders the name plus the byte in hex, e.g. GetStatus becomes "GetStatus[0x8A]".
			return sb.append(name()).append('[').append("0x").append(toHexString(_commandByte)).append(']').toString();
		}
	}

	/**
	 * Indexed by a 4-bit nibble value in toHexString, giving upper-case hex digits.
	 */
	private static final char HEX_CHARS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	
	/**
	 * Six bytes are STX, NUL, code, length, ETX and checksum; a frame with data is six plus the
	 * data length.
	 */
	private static final int MIN_COMMAND_LEN = 6; /* min command of length 0 */
	private static final int MIN_RESPONSE_LEN = 6; /* min response of length 0 */
	public static final byte RESP_CODE_ACK = ASCII_ACK;
	public static final byte RESP_CODE_NAK = ASCII_NAK;
	public static final byte RESP_CODE_COMMAND_NOT_COMPLETED = (byte) 0xfd;
	public static final byte RESP_CODE_UNRECOGNIZED_COMMAND = (byte) 0xfe;
	public static final byte RESP_CODE_CHECKSUM_ERROR = (byte) 0xff;

	/**
	 * toBytes patches only UP, DOWN and EURO to their own code values; ENTER and ENGLISH_POUND are
	 * left to the charset encoder.
	 */
	public static final char DISP_CHAR_ENTER = 127;
	public static final char DISP_CHAR_UP = 141;
	public static final char DISP_CHAR_DOWN = 142;
	public static final char DISP_CHAR_EURO = 128;
	public static final char DISP_CHAR_ENGLISH_POUND = 163;

	public enum GraphicButton {
		NumericKeypad('0'),
		AlphaNumeric('1'),
		PrintAndCopy('2'),
		PrintOnly('3'),
		CopyOnly('4');

		private final char _code;

		private GraphicButton(char code) {
			_code = code;
		}

		public char getCode() {
			return _code;
		}
	}

	public enum ScreenSaverScreen {
		TouchOrCard('0'),
		TouchOnly('1'),
		CardOnly('2'),
		Custom('3'),
		IdleScreen('4'),
		BlankWhite('5');

		private final char _code;

		private ScreenSaverScreen(char code) {
			_code = code;
		}

		public char getCode() {
			return _code;
		}
	}

	public enum ScreenSaverMode {
		TouchOrCard('0'),
		TouchOnly('1'),
		CardOnly('2'),
		NoTouchOrCard('3');

		private final char _code;

		private ScreenSaverMode(char code) {
			_code = code;
		}

		public char getCode() {
			return _code;
		}
	}

	public enum KeypadMaskMode {
		FullMasking('1'),
		NoMasking('2'),
		MaskAllButActive('3');

		private final char _code;

		private KeypadMaskMode(char code) {
			_code = code;
		}

		public char getCode() {
			return _code;
		}
	}

	public enum PrintJobListMode {
		BalanceChecksDisabled('0'),
		BalanceDisplayedChecksDisabled('1'),
		BalanceChecksEnabled('2');

		private final char _code;

		private PrintJobListMode(char code) {
			_code = code;
		}

		public char getCode() {
			return _code;
		}
	}

	/**
	 * Represents the list of VCC copy session termination status
	 * 
	 */
	public enum ControllerTerminationStatus {
		TimeOut('0'),
		NoEscrowLeft('1'),
		KeyPadPressed('2'),
		RequestedByServer('3'),
		PowerFailure('4'),
		CorruptData('5'),
		CopierStillActive('6');

		/**
		 * Enum constants are built before the enum's static fields are set, so the map is filled
		 * from the static block rather than from the constructor.
		 */
		private static final Map<Character, ControllerTerminationStatus> CODE_MAP = new HashMap<Character, ControllerTerminationStatus>();

		private final char _code;

		private static void addToMap(ControllerTerminationStatus s) {
			CODE_MAP.put(s._code, s);
		}

		private ControllerTerminationStatus(char code) {
			_code = code;
		}

		/**
		 * For example, '2' yields KeyPadPressed, and any char outside '0' to '6' throws
		 * VCCProtocolException.
		 */
		public static ControllerTerminationStatus getStatusFromCode(char code) {
			ControllerTerminationStatus s = CODE_MAP.get(code);
			if (s == null) {
				throw new VCCProtocolException("Unknown VCC termination code.");
			}
			return s;
		}

		static {
			// Runs once after all constants exist; a constant left out here would make its code
			// throw in getStatusFromCode.
			addToMap(TimeOut);
			addToMap(NoEscrowLeft);
			addToMap(KeyPadPressed);
			addToMap(RequestedByServer);
			addToMap(PowerFailure);
			addToMap(CorruptData);
			addToMap(CopierStillActive);
		}
	}

	/**
	 * Represents the list of VCA session termination status
	 * 
	 */
	public enum CashAcceptorTerminationStatus {
		SessionStillActive('0'),
		TimeOut('1'),
		KeyPadPressed('2'),
		RequestedByServer('3'),
		PowerFailure('4'),
		CorruptData('5');

		private static final Map<Character, CashAcceptorTerminationStatus> CODE_MAP = new HashMap<Character, CashAcceptorTerminationStatus>();

		private final char _code;

		private static void addToMap(CashAcceptorTerminationStatus s) {
			CODE_MAP.put(s._code, s);
		}

		private CashAcceptorTerminationStatus(char code) {
			_code = code;
		}

		/**
		 * Codes '0' to '5' map to a constant; anything else throws, with the bad code in the
		 * message.
		 */
		public static CashAcceptorTerminationStatus getStatusFromCode(char code) {
			CashAcceptorTerminationStatus s = CODE_MAP.get(code);
			if (s == null) {
				throw new VCCProtocolException("Unknown VCA termination code. code=" + code);
			}
			return s;
		}

		static {
			addToMap(SessionStillActive);
			addToMap(TimeOut);
			addToMap(KeyPadPressed);
			addToMap(RequestedByServer);
			addToMap(PowerFailure);
			addToMap(CorruptData);
		}
	}

	/**
	 * Represents the list of card dispenser session termination status
	 * 
	 */
	public enum CardDispenserTerminationStatus {
		SessionStillActive('0'),
		TimeOut('1'),
		KeyPadPressed('2'),
		RequestedByServer('3'),
		PowerFailure('4'),
		DispenseError('5'),
		SuccessfulDispense('6');

		private static final Map<Character, CardDispenserTerminationStatus> CODE_MAP = new HashMap<Character, CardDispenserTerminationStatus>();

		private final char _code;

		private static void addToMap(CardDispenserTerminationStatus s) {
			CODE_MAP.put(s._code, s);
		}

		private CardDispenserTerminationStatus(char code) {
			_code = code;
		}

		/**
		 * Codes '0' to '6' map to a constant; anything else throws VCCProtocolException.
		 */
		public static CardDispenserTerminationStatus getStatusFromCode(char code) {
			CardDispenserTerminationStatus s = CODE_MAP.get(code);
			if (s == null) {
				throw new VCCProtocolException("Unknown VCC card dispense termination code.");
			}
			return s;
		}

		static {
			addToMap(SessionStillActive);
			addToMap(TimeOut);
			addToMap(KeyPadPressed);
			addToMap(RequestedByServer);
			addToMap(PowerFailure);
			addToMap(DispenseError);
			addToMap(SuccessfulDispense);
		}
	}

	/**
	 * With no data the result is always the six-byte empty frame, so the cipher key has no effect.
	 */
	public static byte[] assembleCommand(byte command, byte[] cipherKey) {
		return assembleCommand(command, (byte[]) null, cipherKey);
	}

	public static byte[] assembleCommand(byte command, String data, byte[] cipherKey) {
		// The string is encoded by toBytes, so display chars get the same byte fix-up as
		// elsewhere.
		return assembleCommand(command, toBytes(data), cipherKey);
	}

	/**
	 * Example: GetStatus (0x8A) with no data gives 02,00,8A,00,03,8B, since 02^00^8A^00^03 is 8B.
	 */
	public static byte[] assembleCommand(byte command, byte[] data, byte[] cipherKey) {
		int dataLen = data == null ? 0 : data.length;
		// The length travels in one byte, so 255 is the largest data size.
		if (dataLen > 255) {
			throw new IllegalArgumentException("Data buffer is too long (" + dataLen + "). Max len 255.");
		}
		byte[] buffer;
		if (dataLen == 0) {
			buffer = new byte[MIN_COMMAND_LEN];
		}
		else {
			buffer = new byte[MIN_COMMAND_LEN + dataLen];
		}

		buffer[0] = ASCII_STX;
		buffer[1] = ASCII_NUL;
		buffer[2] = command;

		if (dataLen == 0) {
			buffer[3] = ASCII_NUL;
			buffer[4] = ASCII_ETX;
			buffer[5] = calcChecksum(buffer, 5);
		}
		else {
			if (cipherKey == null) {
				System.arraycopy(data, 0, buffer, 4, dataLen);
			}
			else {
				// The data is enciphered into the frame; the header, trailer and checksum stay
				// plain.
				xorData(data, 0, buffer, 4, dataLen, cipherKey);
			}
			buffer[3] = (byte) dataLen;
			buffer[buffer.length - 2] = ASCII_ETX;
			// The checksum must be computed last, because it covers every byte before it,
			// including the length and ETX.
			buffer[buffer.length - 1] = calcChecksum(buffer, buffer.length - 1);
		}

		return buffer;
	}

	/**
	 * Keys alternate key[0], key[1] by position, except that the last byte of an odd-length run
	 * takes key[1]: length 3 uses k0,k1,k1, length 4 uses k0,k1,k0,k1. XOR undoes itself, so the
	 * same call both enciphers and deciphers.
	 */
	public static void xorData(byte[] src, int srcIndex, byte[] dest, int destIndex, int length, byte[] xorKey) {
		if (xorKey.length != 2) {
			throw new IllegalArgumentException("Key must contain 2 chars.");
		}
		int[] cipherKey = new int[2];
		for (int i = 0; i < xorKey.length; i++) {
			// Key bytes are widened to 0..255 so XOR works on plain ints; unsignedIntToByte
			// truncates the result back.
			cipherKey[i] = unsignedByteValue(xorKey[i]);
		}
		for (int i = 0; i < length; i++) {
			int key;
			if (i == length - 1 && length % 2 == 1) {
				/* last byte */
				key = cipherKey[1];
			}
			else {
				key = cipherKey[i % 2];
			}
			int xorResult = unsignedByteValue(src[i + srcIndex]) ^ key;
			dest[i + destIndex] = unsignedIntToByte(xorResult);
		}
	}

	/**
	 * Returns -1 when buffer does not contain a complete response. Otherwise, it returns the
	 * number of bytes that form the one response.
	 */
	public static int containsResponse(byte[] buffer, int len) {
		// Returning before reading buffer[0] lets an empty buffer be polled without indexing
		// errors.
		if (len == 0) {
			return -1; /* we know it's not there quite simply! */
		}
		// The first byte is checked even on a partial buffer, so a wrong start byte throws at once
		// instead of waiting for more bytes.
		if (buffer[0] != ASCII_STX) {
			throw new VCCProtocolException("Unexpected header byte: " + toHexString(buffer[0]) + " Response Buffer: " + toHexString(buffer, 0, len));
		}
		if (len < MIN_RESPONSE_LEN) {
			return -1;
		}
		// if the response length is min, then length field is 0
		int dataLength = unsignedByteValue(buffer[3]);
		// Example: length byte 3 gives a total of 9, with ETX at index 7 and the checksum at index
		// 8.
		int totalLen = MIN_RESPONSE_LEN + dataLength;

		if (len < totalLen) {
			return -1; /* we have not read the complete response yet */
		}
		if (buffer[totalLen - 2] != ASCII_ETX) {
			throw new VCCProtocolException("Unexpected trailer byte: " + toHexString(buffer[totalLen - 2]) + " Response Buffer: "
					+ toHexString(buffer, 0, len));
		}
		// Recomputed over the same span the sender covered, all bytes before the checksum byte.
		byte checkSum = calcChecksum(buffer, totalLen - 1);
		if (checkSum != buffer[totalLen - 1]) {
			throw new VCCProtocolException("Invalid checksum: " + toHexString(buffer[totalLen - 1]) + " expecting " + toHexString(checkSum)
					+ ". Response Buffer: " + toHexString(buffer, 0, len));
		}
		// Bytes past this count belong to a later frame; the caller uses the count to find where
		// this frame ends.
		return MIN_RESPONSE_LEN + dataLength;
	}

	public static VCCResponse parseResponse(byte[] buffer, int len, byte[] cipherKey) {
		int respLen = containsResponse(buffer, len);
		// An incomplete buffer makes containsResponse return -1, which lands here; malformed
		// frames have already thrown inside containsResponse.
		if (respLen < MIN_RESPONSE_LEN) {
			throw new VCCProtocolException("Cannot parse incomplete response. Shorter than minimum length.");
		}
		int dataLength = unsignedByteValue(buffer[3]);
		VCCResponse resp = new VCCResponse();
		resp.setResponseCode(buffer[2]);
		resp.setDataLength(dataLength);
		byte[] data = new byte[dataLength];
		// Zero-length data leaves an empty array rather than null in the response.
		if (data.length > 0) {
			if (cipherKey == null) {
				/* cipher is not used */
				System.arraycopy(buffer, 4, data, 0, dataLength);
			}
			else {
				xorData(buffer, 4, data, 0, dataLength, cipherKey);
			}
		}
		resp.setData(data);
		return resp;
	}

	
	public static int unsignedByteValue(byte b) {
		// force byte to be handled as unsigned (e.g. 0xF4 would incorrectly become -12)
		return b & 0xff;
	}
	
	/**
	 * Keeps only the low 8 bits, e.g. 0x1F4 becomes 0xF4.
	 */
	public static byte unsignedIntToByte(int i) {
		return (byte)i;
	}

	public static byte[] concatBytesAndString(byte[] b, String s) {
		// The string part is encoded with toBytes, so it gets the same charset and fix-ups.
		byte[] sBytes = toBytes(s);
		byte[] result = new byte[b.length + sBytes.length];
		System.arraycopy(b, 0, result, 0, b.length);
		System.arraycopy(sBytes, 0, result, b.length, sBytes.length);
		return result;
	}

	public static byte[] toBytes(String s) {
		byte[] b;
		try {
			// If windows code page 1252 is supported then we'll use that...handles chars like the pound sterling.
			if (Charset.isSupported("windows-1252")) {
				b = s.getBytes("windows-1252");
			}
			else {
				b = s.getBytes("ISO-8859-1");
			}
		}
		catch (UnsupportedEncodingException uee) {
			// Falls back to the platform default charset, which may not be single-byte.
			b = s.getBytes();
		}
		// Now for character fix up...
		fixUpByteConversion(s, b, DISP_CHAR_UP);
		fixUpByteConversion(s, b, DISP_CHAR_DOWN);
		fixUpByteConversion(s, b, DISP_CHAR_EURO);
		return b;
	}

	/**
	 * Writes at the char's string index, so it relies on one byte per char in the encoded array.
	 */
	private static void fixUpByteConversion(String s, byte[] bytes, char ch) {
		int index = 0;
		while (index < s.length()) {
			index = s.indexOf(ch, index);
			if (index < 0) {
				break;
			}
			bytes[index] = unsignedIntToByte(ch);
			index++;
		}
	}

	public static String toString(byte[] b) {
		return toString(b, 0, b.length);
	}

	/**
	 * Decodes with the same charset preference as toBytes, so plain text round-trips.
	 */
	public static String toString(byte[] b, int index, int len) {
		try {
			if (Charset.isSupported("windows-1252")) {
				return new String(b, index, len, "windows-1252");
			}
			return new String(b, index, len, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException use) {
			return new String(b, index, len);
		}
	}

	/**
	 * Example: bytes 0x02,0x8A give "02,8A"; the buffer is sized for two digits plus a comma per
	 * byte.
	 */
	public static String toHexString(byte[] b, int index, int len) {
		StringBuilder sb = new StringBuilder(len * 3);
		for (int i = index; i < index + len; i++) {
			if (i != index) {
				sb.append(',');
			}
			sb.append(toHexString(b[i]));
		}
		return sb.toString();
	}

	public static String toHexString(byte b) {
		// using unsigned masks b with 0xff
		int i = unsignedByteValue(b);
		StringBuilder sb = new StringBuilder(2);

		// Example: 0x8A is 138, so the high nibble 8 and low nibble 10 give "8A".
		sb.append(HEX_CHARS[i >> 4]);
		sb.append(HEX_CHARS[i & 0xf]);

		return sb.toString();
	}

	/**
	 * Goes through toBytes, so display chars are fixed up, e.g. DISP_CHAR_DOWN gives 0x8E.
	 */
	public static byte toByte(char c) {
		String s = String.valueOf(c);
		return toBytes(s)[0];
	}

	/**
	 * XOR of the first len bytes; assembleCommand and containsResponse both use it over every byte
	 * before the checksum position.
	 */
	private static byte calcChecksum(byte[] buffer, int len) {
		byte checksum = 0;
		for (int i = 0; i < len; i++) {
			checksum ^= buffer[i];
		}
		return checksum;
	}
}

package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.util.ObjectUtils;

/**
 * An account number (card number, ID, user name, PIN, ...) read from a VCC terminal, with where
 * it came from: typed on the keypad or read by the card reader.
 */
public class VCCAccountNumber {

	/**
	 * The source of the number. The code is the third data character of the terminal's
	 * "retrieve account number" result; '2' is the card reader (as in the screen saver result).
	 */
	public enum AccountNumberSource {
		KeyPad('1'),
		Swipe('2');

		private final char _code;

		private AccountNumberSource(char code) {
			_code = code;
		}

		public char getCode() {
			return _code;
		}
	}

	private final AccountNumberSource _source;
	private final String _number;

	public VCCAccountNumber(AccountNumberSource source, String number) {
		_source = source;
		_number = number;
	}

	/**
	 * Only the keypad and the card reader are enabled for account number entry, so any source other
	 * than the reader is taken as the keypad.
	 */
	public static AccountNumberSource parseSourceCode(char code) {
		return code == AccountNumberSource.Swipe.getCode() ? AccountNumberSource.Swipe : AccountNumberSource.KeyPad;
	}

	public AccountNumberSource getSource() {
		return _source;
	}

	public String getNumber() {
		return _number;
	}

	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
				.append("source", _source)
				// the number may be a PIN or password, so only its length is shown
				.append("numberLength", _number == null ? 0 : _number.length())
				.toString();
	}
}

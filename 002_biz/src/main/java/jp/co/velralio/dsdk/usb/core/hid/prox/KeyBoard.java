package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the key codes a keyboard-emulating card reader sends (USB HID keyboard usage IDs, given as
 * two-digit lower-case hex text such as "1e") into the characters of a US keyboard layout, with or
 * without shift. Codes without a printable character give an empty string.
 */
public class KeyBoard {

	private final Map<String, String> plain = new HashMap<String, String>();
	private final Map<String, String> shifted = new HashMap<String, String>();

	public KeyBoard() {
		// letters: 04 = a ... 1d = z
		for (int code = 0x04; code <= 0x1d; code++) {
			char c = (char) ('a' + code - 0x04);
			put(code, String.valueOf(c), String.valueOf(Character.toUpperCase(c)));
		}
		// digit row: 1e = 1 ... 26 = 9, 27 = 0
		String digits = "1234567890";
		String digitsShifted = "!@#$%^&*()";
		for (int i = 0; i < digits.length(); i++) {
			put(0x1e + i, digits.substring(i, i + 1), digitsShifted.substring(i, i + 1));
		}
		put(0x2c, " ", " ");
		put(0x2d, "-", "_");
		put(0x2e, "=", "+");
		put(0x2f, "[", "{");
		put(0x30, "]", "}");
		put(0x31, "\\", "|");
		put(0x33, ";", ":");
		put(0x34, "'", "\"");
		put(0x35, "`", "~");
		put(0x36, ",", "<");
		put(0x37, ".", ">");
		put(0x38, "/", "?");
		// keypad: 54 = / 55 = * 56 = - 57 = +, 59 = 1 ... 61 = 9, 62 = 0, 63 = .
		put(0x54, "/", "/");
		put(0x55, "*", "*");
		put(0x56, "-", "-");
		put(0x57, "+", "+");
		for (int i = 0; i < digits.length(); i++) {
			put(0x59 + i, digits.substring(i, i + 1), digits.substring(i, i + 1));
		}
		put(0x63, ".", ".");
	}

	private void put(int code, String normal, String withShift) {
		String key = toHex(code);
		plain.put(key, normal);
		shifted.put(key, withShift);
	}

	private static String toHex(int code) {
		String hex = Integer.toHexString(code & 0xff);
		return hex.length() == 1 ? "0" + hex : hex;
	}

	/**
	 * @param hexCode key code as hex text, e.g. "1e"
	 * @param shift true when the shift modifier applies to this key
	 * @return the character for the key, or "" for a code without one
	 */
	public String getData(String hexCode, boolean shift) {
		if (hexCode == null) {
			return "";
		}
		String key = hexCode.trim().toLowerCase();
		if (key.length() == 1) {
			key = "0" + key;
		}
		String value = shift ? shifted.get(key) : plain.get(key);
		return value == null ? "" : value;
	}
}

/*
 * Turns keyboard-style HID reports from a card reader into a card number and hands it to
 * registered listeners. The constructor registers one inner CardListener with the base reader. Its
 * readByte maps each nonzero byte through kbdTable_str into str_data, which persists across
 * reports until an end byte arrives. The collected decimal string is then rewritten as hexadecimal
 * with its byte order reversed. It is passed as bytes to each listener in the private vector,
 * since addListener is overridden and callers' listeners never reach the base class.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

/**
 * Mifareカードリーダ クラス<br>
 * Mifareカードリーダより読込んだキーコードを10進数値の文字列に変換し、16進表記でバイト順を反転してリスナオブジェクトへ通知する。<br>
 */
public class MifareCardReader extends AbstractCardReader {

	private final static Logger logger = Logger.getLogger(MifareCardReader.class);
	/**
	 * Caller listeners, stored raw; every access synchronizes on this vector, so notification and
	 * add/remove never interleave.
	 */
	private final Vector listener;
	/**
	 * Characters gathered so far; kept across readByte calls until an end byte, a bad report or
	 * clearPartialCardData resets it.
	 */
	private StringBuffer str_data = null;
	
	private final static String[] kbdTable_str = {
		"a", "a", "a", "a", "a", "b", "c", "d",
		"e", "f", "g", "h", "i", "j", "k", "l",
		"m", "n", "o", "p", "q", "r", "s", "t",
		"u", "v", "w", "x", "y", "z", "1", "2",
		"3", "4", "5", "6", "7", "8", "9", "0"
	};
	

	public MifareCardReader() {
		listener = new Vector();
		str_data = new StringBuffer();
		super.addListener(new CardListener() {
			public void readByte(byte[] data) {
				// Special case 0x28 = CR (normally KEYBOARD_RETURN)
				boolean endflag = false;
				boolean badflag = false;
				for (int i=0; i < data.length; i++) {
					String hex = UsbUtil.toHexString(data[i]);
					if (hex.equals("28") || hex.equals("58")) {
						endflag = true;
					}
					// Bytes at positions 6, 14, 22 and so on must be zero; anything else marks the
					// whole report bad and stops the scan.
					if (((i-6)%8 == 0) && !hex.equals("00")) { // 1st line code at position 7
						endflag = true;
						badflag = true;
						logger.error("Expected 00 for byte " + i + " but got " + hex);
					}
					
					if (endflag) break;
					if (!hex.equals("00")) {
						// The byte value indexes the table directly; negative or too-large values
						// reject the report instead of throwing.
						if (data[i] >= 0 && data[i] < kbdTable_str.length) {
							str_data.append(kbdTable_str[data[i]]);
						} else {
							badflag = true;
							logger.error("Byte " + i + " (" + data[i] + ") is outside the table (" + kbdTable_str.length + " entries)");
							break;
						}
					}
				}
				
				if (badflag) {
					// Drops any partial code so the next read starts empty.
					str_data = new StringBuffer();
				} else if (endflag) {
					synchronized(listener) {
						// Captured before the loop, so every listener gets the same code even
						// though str_data is reset inside it.
						String code = str_data.toString();
						for (int i = 0; i < listener.size(); i++) {
							if (listener.get(i) instanceof CardListener){
								CardListener lis = (CardListener) listener.get(i);
								// Parses as decimal, so letters from the table throw
								// NumberFormatException; for example 305419896 gives 12345678.
								String hS = Long.toHexString(new Long(code).longValue());
								logger.debug("hs : " + hS);
								StringBuffer hsbuf = new StringBuffer(20);
								hsbuf.append(hS);
								// pad to whole bytes before reversing the byte order
								if (hsbuf.length() % 2 != 0) {
									hsbuf.insert(0, '0');
								}
								StringBuffer reversed = new StringBuffer(20);
								// Each two-digit pair is prepended, reversing byte order: 12345678
								// becomes 78563412, and 123 padded to 0123 becomes 2301.
								for (int t = 0; t < hsbuf.length(); t+=2){
									String str = hsbuf.substring(t,t+2);
									reversed.insert(0,str);
								}
								
								byte[] b = reversed.toString().getBytes();
								str_data = new StringBuffer();
								
								lis.readByte(b);
							}
						}
					}
				}
			}
			
			public void disconnect() {
				synchronized(listener) {
					for (int i = 0; i < listener.size(); i++) {
							if (listener.get(i) instanceof CardListener) {
							CardListener lis = (CardListener) listener.get(i);
							lis.disconnect();
						}
					}
				}
			}
		});
	}
	
	public void addListener(CardListener lis) {
		synchronized(listener) {
			listener.add(lis);
		}
	}

	/**
	 * Removes only the first entry identical to lis; a listener added twice needs two calls.
	 */
	public void removeListener(CardListener lis) {
		synchronized(listener) {
			for (int i = 0; i < listener.size(); i++) {
				CardListener cl = (CardListener)listener.get(i);
				if (cl == lis) {
					listener.remove(i);
					break;
				}
			}
		}
	}
	
	public void clearListeners() {
		synchronized(listener) {
			listener.clear();
		}
	}
	
	public void clearPartialCardData() {
		if (str_data != null && str_data.length() > 0) {
			logger.debug("Clearing partial card data: " + str_data + " for: " + this);
			str_data.setLength(0);
		}
	}
	
}

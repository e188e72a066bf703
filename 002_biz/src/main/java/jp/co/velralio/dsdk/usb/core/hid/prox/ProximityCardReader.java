/*
 * Gathers keyboard-style HID reports from a card reader into a text code and forwards it
 * unchanged, as bytes, to registered listeners. The constructor registers an inner CardListener
 * with the base reader. Its readByte appends one table entry per nonzero byte to str_data,
 * carrying partial codes across reports. When an end byte is seen it notifies every listener in
 * the private vector. Callers' listeners go to that vector through the overridden addListener.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

/**
 * 近接カードリーダ クラス<br>
 * 近接カードリーダより読込んだキーコードを文字列に変換し、リスナオブジェクトへ通知する。<br>
 */
public class ProximityCardReader extends AbstractCardReader {

	private final static Logger logger = Logger.getLogger(ProximityCardReader.class);
	private final Vector listener;
	/**
	 * Accumulated code; survives between reports until an end byte, a bad report or
	 * clearPartialCardData empties it.
	 */
	private StringBuffer str_data = null;
	
	/**
	 * Entries 0 to 3 are empty strings, so those byte values add nothing to the code.
	 */
	private final static String[] kbdTable_str = {
		"", "", "", "", "a", "b", "c", "d",
		"e", "f", "g", "h", "i", "j", "k", "l",
		"m", "n", "o", "p", "q", "r", "s", "t",
		"u", "v", "w", "x", "y", "z", "1", "2",
		"3", "4", "5", "6", "7", "8", "9", "0"
	};
	

	public ProximityCardReader() {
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
					
					// Positions 6, 14, 22 and so on must hold zero, otherwise the report is
					// rejected.
					if (((i-6)%8 == 0) && !hex.equals("00")) { // 1st line code at position 7
						endflag = true;
						badflag = true;
						logger.error("Expected 00 for byte " + i + " but got " + hex);
					}
					
					if (endflag) break;
					if (!hex.equals("00")) {
						// Negative or too-large byte values reject the report instead of indexing
						// past the table.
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
					// Discards the partial code so a rejected report does not leak into the next
					// read.
					str_data = new StringBuffer();
				} else if (endflag) {
					synchronized(listener) {
						String code = str_data.toString();
						for (int i = 0; i < listener.size(); i++) {
							if (listener.get(i) instanceof CardListener) {								
								CardListener lis = (CardListener) listener.get(i);
								// The code string was captured before the loop, so resetting
								// str_data here does not change what later listeners receive.
								byte[] b = code.getBytes();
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

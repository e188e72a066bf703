/*
 * Collects keyboard-style HID reports from a card reader into a decimal number and reports its low
 * 16 bits to registered listeners. An inner CardListener, registered with the base reader in the
 * constructor, decodes each nonzero byte through kbdTable_str into str_data. This continues across
 * calls until an end byte appears. The number is then masked and sent as decimal text to every
 * listener in the private vector, which the overridden addListener and removeListener maintain
 * under the vector's own lock.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

/**
 * IDコードリーダ クラス<br>
 * IDコードリーダより読込んだキーコードを数値に変換し、下位16ビットの値をリスナオブジェクトへ通知する。<br>
 */
public class ProximityCardIDCodeReader extends AbstractCardReader {

	private final static Logger logger = Logger.getLogger(ProximityCardIDCodeReader.class);
	
	private final Vector listener;

	/**
	 * Partial code carried between reports; reset after a notification, after a bad report, or by
	 * clearPartialCardData.
	 */
	private StringBuffer str_data = null;
	
	private final static String[] kbdTable_str = {
		"a", "a", "a", "a", "a", "b", "c", "d",
		"e", "f", "g", "h", "i", "j", "k", "l",
		"m", "n", "o", "p", "q", "r", "s", "t",
		"u", "v", "w", "x", "y", "z", "1", "2",
		"3", "4", "5", "6", "7", "8", "9", "0"
	};
	

	public ProximityCardIDCodeReader() {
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
					
					// A nonzero byte at positions 6, 14, 22 and so on marks the report bad and
					// ends the scan.
					if (((i-6)%8 == 0) && !hex.equals("00")) { // 1st line code at position 7
						endflag = true;
						badflag = true;
						logger.error("Expected 00 for byte " + i + " but got " + hex);
					}
					
					if (endflag) break;
					if (!hex.equals("00")) {
						// Out-of-range byte values are rejected here rather than causing an index
						// exception.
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
					// A bad report discards everything collected so far, including earlier
					// reports.
					str_data = new StringBuffer();
				} else if (endflag) {
					synchronized(listener) {
						String code = str_data.toString();
						for (int i = 0; i < listener.size(); i++) {							
							if (listener.get(i) instanceof CardListener){
								CardListener lis = (CardListener) listener.get(i);
								
								byte[] b = code.getBytes();
								String res_data = new String(b);
								// Parses the collected digits; any letter from the table makes
								// this throw NumberFormatException.
								long data_x = Long.parseLong(res_data);
								// Keeps the low 16 bits: 123456 (0x1E240) becomes 57920 (0xE240).
								long data_y = data_x & 0xFFFF;
								lis.readByte((new String("" + data_y)).getBytes());
								// Reset per listener, but code was read before the loop, so later
								// listeners still receive the same value.
								str_data = new StringBuffer();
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
			logger.debug("listener.size = " + listener.size());
			// Removes only the first entry identical to lis; duplicates need one call each.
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

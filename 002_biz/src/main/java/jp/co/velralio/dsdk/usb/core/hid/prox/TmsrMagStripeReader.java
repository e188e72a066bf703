/*
 * Decodes keyboard-style HID reports from a magnetic stripe reader into text and passes it to
 * registered listeners. The constructor creates a KeyBoard translator and registers an inner
 * CardListener with the base reader. That listener's readByte builds str_data across reports,
 * applying a one-character shift after each 02 byte. On an end byte it notifies each listener in
 * the private vector, pausing a second after each one.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

/**
 * TmsrMagStripeReader クラス<br>
 * カードリーダ（マグネット）より読込んだキーコードを文字列に変換し、リスナオブジェクトへ通知する。<br>
 */
public class TmsrMagStripeReader extends AbstractCardReader {

	private final static Logger logger = Logger.getLogger(TmsrMagStripeReader.class);
	
	private final Vector listener;
	private StringBuffer str_data = null;
	/**
	 * Translates one hex byte string plus the shift state into the text appended to str_data.
	 */
	private KeyBoard keyboard = null;
	
	/**
	 * コンストラクタ<br>
	 */
	public TmsrMagStripeReader() throws UsbException {
		
		logger.debug("Constructor TmsrMagStripeReader");
		
		listener = new Vector();
		str_data = new StringBuffer();
		keyboard = new KeyBoard();
		
		/**
		 * 内部インナークラス<br>
		 * CardListener を設定する<br>
		 */
		super.addListener(new CardListener() {
			
			public void readByte(byte[] data) {
				
				// Special case 0x28 = CR (normally KEYBOARD_RETURN)
				boolean endflag = false;
				boolean badflag = false;
				// Set by a 02 byte and consumed by the next nonzero byte, so shift covers only one
				// character and resets with each report.
				boolean shiftOption = false;
				for (int i=0; i < data.length; i++) {
					
					String hex = UsbUtil.toHexString(data[i]);
					
					if (hex.equals("28") || hex.equals("58")) {
						endflag = true;
					}
					
					// A nonzero byte at positions 6, 14, 22 and so on ends the scan and blocks
					// notification.
					if (((i-6)%8 == 0) && !hex.equals("00")) { // 1st line code at position 7
						endflag = true;
						badflag = true;
						logger.error("System Error");
					}
					
					if (endflag) break;
					if (!hex.equals("00")) {
						if (hex.equals("02")) shiftOption = true;
						else {
							str_data.append(keyboard.getData(hex,shiftOption));
							shiftOption = false;
						}
					}
				}
				
				
				// A bad report only skips notification; str_data keeps whatever earlier reports
				// collected.
				if (!badflag) {
					if (endflag) {
						synchronized(listener) {
							String code = str_data.toString();
							for (int i = 0; i < listener.size(); i++) {
								if (listener.get(i) instanceof CardListener) {
									CardListener lis = (CardListener) listener.get(i);
									byte[] b = code.getBytes();
									// Safe to reset here because code already holds the full
									// string for all listeners.
									str_data = new StringBuffer();
									lis.readByte(b);
									
									// 1sec wait
									try {
										// Sleeps while holding the listener lock, so addListener,
										// removeListener and disconnect wait as well.
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
										// Restores the interrupt flag that catching the exception
										// cleared.
										Thread.currentThread().interrupt();
									}
								}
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
	 * Removes only the first entry identical to lis.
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

/*
 * Turns each raw report into hex text and passes that text, as ASCII bytes, to this class's own
 * listeners. The constructor registers one internal listener on the base class, which appends two
 * hex digits per byte to str_data and then notifies the listeners held here. addListener,
 * removeListener and clearListeners maintain that list under a lock on it, and disconnects are
 * forwarded the same way.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import java.util.Vector;

import javax.usb.UsbException;
import javax.usb.util.UsbUtil;

import jp.co.velralio.dsdk.usb.prox.CardListener;

import org.apache.log4j.Logger;

public class GeneralCardReader extends AbstractCardReader {
	private static final Logger logger = Logger.getLogger(GeneralCardReader.class);
	private Vector listener = null;
	/**
	 * Hex text built from report bytes; it persists across reports until it is handed out after
	 * the last listener or cleared by clearPartialCardData.
	 */
	private StringBuffer str_data = null;
	
	public GeneralCardReader() throws UsbException {
		super();
		
		listener = new Vector();
		str_data = new StringBuffer();
		
		super.addListener(
				new CardListener() {
					public void readByte(byte[] data) {
						
						//	get data
						for (int i = 0; i < data.length; i++) {
							// Example: bytes {0x00, 0x1e} append "001e", with zero bytes included.
							str_data.append(UsbUtil.toHexString(data[i]));
						}
						
						//	send data to listener
						synchronized (listener) {
							for (int i = 0; i < listener.size(); i++) {
								if (listener.get(i) instanceof CardListener) {
									CardListener lis = (CardListener)listener.get(i);
									logger.debug("str_data is = " + str_data.toString());
									byte[] b = str_data.toString().getBytes();
									// Discard the collected data once every listener has it
									if (i == listener.size() - 1) {
										str_data = new StringBuffer();
									}
									lis.readByte(b);
									// Delay after notifying the listener
									try {
										// The one-second pause happens for each listener while the
										// list lock is held, so the reader thread and add or
										// remove calls wait it out.
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
										Thread.currentThread().interrupt();
									}
								}
							}
						}
					}
					
					public void disconnect() {
						synchronized (listener) {
							for (int i = 0; i < listener.size(); i++) {
								if (listener.get(i) instanceof CardListener) {
									CardListener lis = (CardListener)listener.get(i);
									
									//	disconnect
									lis.disconnect();
								}
							}
						}
					}
				}
		);
	}
	
	/**
	 * Overrides the base method, so callers join this class's list and receive hex text rather
	 * than raw reports.
	 */
	public void addListener(CardListener lis) {
		synchronized (listener) {
			listener.add(lis);
		}
	}

	public void removeListener(CardListener lis) {
		
		synchronized (listener) {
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
		synchronized (listener) {
			listener.clear();
		}
	}

	public void clearPartialCardData() {
		if (str_data != null && str_data.length() > 0) {
			logger.debug("Clearing partial card data: " + str_data
					+ " for: " + this);
			str_data.setLength(0); // Remove all bytes
		}
	}

}

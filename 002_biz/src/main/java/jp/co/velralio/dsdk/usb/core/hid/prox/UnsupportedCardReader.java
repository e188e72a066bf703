/*
 * Card reader for unsupported devices, behaving exactly as a default-constructed
 * GeneralCardReader.
 */
package jp.co.velralio.dsdk.usb.core.hid.prox;

import javax.usb.UsbException;

/**
 * 未対応のカード読取り機を扱うクラス。<br>
 */
public class UnsupportedCardReader extends GeneralCardReader {

	/**
	 * コンストラクタ<br>
	 */
	public UnsupportedCardReader() throws UsbException {
		super();
	}
}

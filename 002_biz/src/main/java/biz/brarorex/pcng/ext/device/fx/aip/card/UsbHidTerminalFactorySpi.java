package biz.brarorex.pcng.ext.device.fx.aip.card;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.logging.Logger;

import jp.co.fujixerox.xcp.jniusb.USBDeviceInfo;
import jp.co.fujixerox.xcp.smartcardio.CardTerminals;
import jp.co.fujixerox.xcp.smartcardio.TerminalFactorySpi;

/**
 * Custom {@link TerminalFactorySpi} to return card reader terminals.
 */
public class UsbHidTerminalFactorySpi extends TerminalFactorySpi {
	private static final Logger logger = LoggerFactory.getLogger(UsbHidTerminalFactorySpi.class.getName());

	private final CardTerminals _cardTerminals;

	/**
	 * Constructor.
	 * @param deviceInfo any device info whose class must be
	 * {@link jp.co.fujixerox.xcp.jniusb.USBDeviceInfo}
	 */
	public UsbHidTerminalFactorySpi(Object deviceInfo) {
		super();
		logger.info("XCP detected matching USB device on the bus, initialize terminals...");
		// The cast throws ClassCastException unless deviceInfo is a USBDeviceInfo. The terminals
		// are built once here, and every engineTerminals call returns this same object.
		_cardTerminals = new UsbHidCardTerminals((USBDeviceInfo) deviceInfo);
	}

	/**
	 *
	 * @see jp.co.fujixerox.xcp.smartcardio.TerminalFactorySpi#engineTerminals()
	 */
	protected CardTerminals engineTerminals() {
		return _cardTerminals;
	}

}

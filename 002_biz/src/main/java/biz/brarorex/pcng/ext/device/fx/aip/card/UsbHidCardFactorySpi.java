/*
 * Supplies smart card services for one UsbHidCard handed over as an untyped object. Each
 * getSmartCardServices call builds a fresh one-element array holding a new UsbHidSmartCardService
 * that wraps that card. disconnect(true) forwards to the card, logging any CardException and
 * rethrowing it as a SmartCardException.
 */
package biz.brarorex.pcng.ext.device.fx.aip.card;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.logging.Logger;

import jp.co.fujixerox.xcp.smartcardio.CardException;
import jp.co.fujixerox.xcp.smartcardservice.SmartCardException;
import jp.co.fujixerox.xcp.smartcardservice.SmartCardService;
import jp.co.fujixerox.xcp.smartcardservice.SmartCardServiceFactorySpi;

public class UsbHidCardFactorySpi extends SmartCardServiceFactorySpi {
    private static final Logger logger = LoggerFactory.getLogger(UsbHidCardFactorySpi.class.getName());

    private final UsbHidCard card;

    public UsbHidCardFactorySpi(Object obj) {    // must, take an object
        // Anything other than a UsbHidCard fails here with a ClassCastException.
        this.card = (UsbHidCard) obj;        // as a first and the only argument.
    }

    @Override
    public SmartCardService[] getSmartCardServices() throws SmartCardException {
        return new SmartCardService[]{new UsbHidSmartCardService(card)};
    }

    @Override
    public void disconnect(boolean state) throws SmartCardException {
        // false is ignored and leaves the card connected.
        if (state) {
            try {
                card.disconnect(true);
            } catch (CardException e) {
                logger.severe("Card disconnection failed: " + e);
                throw new SmartCardException("Card disconnection failed", e);
            }
        }
    }

}

/*
 * Registers a smart card service provider that stores UsbHidCardFactorySpi's class name under the
 * key "SmartCardServiceFactory.HID". It hands out a "SmartCardServiceFactory" service only for
 * cards that are UsbHidCard instances; isAccept is the single test both methods share.
 */
package biz.brarorex.pcng.ext.device.fx.aip.card;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.logging.Logger;

import jp.co.fujixerox.xcp.smartcardio.Card;
import jp.co.fujixerox.xcp.smartcardservice.SmartCardServiceProvider;

public class UsbHidCardServiceProvider
extends SmartCardServiceProvider {
    private static final Logger logger = LoggerFactory.getLogger(UsbHidCardServiceProvider.class.getName());
    private static final long serialVersionUID = 1L;
    static final String NAME = "UsbHidCardServiceProvider";
    /**
     * Takes its value from UsbHidProvider.VERSION, so the two providers report the same version.
     */
    static final double VERSION = UsbHidProvider.VERSION;
    static final String TYPE = "";
    static final String INFO = "PaperCut HID Card Service Provider";
    static final String KEY = "SmartCardServiceFactory.HID";

    public UsbHidCardServiceProvider() {
        super("UsbHidCardServiceProvider", VERSION, "PaperCut HID Card Service Provider");
        // The factory is registered by class name under KEY, not as an instance.
        this.put(KEY, UsbHidCardFactorySpi.class.getName());
    }

    public boolean isAccept(Card card) {
        return card instanceof UsbHidCard;
    }

    public jp.co.fujixerox.xcp.java.security.Provider.Service getService(Card card) {
        // Any other card type, including null, yields a null service, so callers must check the
        // result.
        if (this.isAccept(card)) {
            logger.info(new StringBuffer().append("Card accepted: ").append(card).toString());
            return jp.co.fujixerox.xcp.java.security.Provider.Service.newInstance(this, "SmartCardServiceFactory", TYPE);
        }
        logger.warning(new StringBuffer().append("Card not accepted: ").append(card).toString());
        return null;
    }
}

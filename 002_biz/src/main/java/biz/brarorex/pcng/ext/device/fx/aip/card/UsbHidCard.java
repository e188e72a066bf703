/*
 * Models a smart card reached through a USB HID terminal, holding the terminal, an optional ATR
 * and a protocol string given at construction. Two channel objects are created once in the
 * constructor, slot 0 as the basic channel and slot 1 as the logical one. The getters return those
 * same instances on every call. A disconnect with true closes both channels and drops them, after
 * which the channel getters return null.
 */
package biz.brarorex.pcng.ext.device.fx.aip.card;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.logging.Logger;

import jp.co.fujixerox.xcp.smartcardio.ATR;
import jp.co.fujixerox.xcp.smartcardio.Card;
import jp.co.fujixerox.xcp.smartcardio.CardChannel;
import jp.co.fujixerox.xcp.smartcardio.CardException;
import jp.co.fujixerox.xcp.smartcardservice.CardServiceAttributes;

public class UsbHidCard extends Card {
    private static final Logger logger = LoggerFactory.getLogger(UsbHidCard.class.getName());

    private final UsbHidCardTerminal _cardTerminal;
    private final ATR _atr;
    private final String _protocol;

    private CardChannel _basicChannel;
    private CardChannel _logicalChannel;

    public UsbHidCard(UsbHidCardTerminal cardTerminal) {
        // Creates a card with no known ATR, so getATR returns null; "*" is passed through
        // unchanged as the protocol.
        this(cardTerminal, null, "*");
    }

    public UsbHidCard(UsbHidCardTerminal cardTerminal, ATR atr, String protocol) {
        logger.info("Card on terminal: " + cardTerminal + ", protocol:" + protocol);
        _cardTerminal = cardTerminal;
        _atr = atr;
        _protocol = protocol;

        // Setup the dummy card channels
        _basicChannel = new UsbHidCardChannel(this, 0);
        // Every openLogicalChannel call returns this one instance rather than a new channel.
        _logicalChannel = new UsbHidCardChannel(this, 1);
    }

    @Override
    public ATR getATR() {
        return _atr;
    }

    @Override
    public String getProtocol() {
        return _protocol;
    }

    @Override
    public CardChannel getBasicChannel() {
        return _basicChannel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        return _logicalChannel;
    }

    @Override
    public void beginExclusive() throws CardException {
    }

    @Override
    public void endExclusive() throws CardException {
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] bytes) throws CardException {
        return new byte[0];
    }

    @Override
    public void disconnect(boolean state) throws CardException {
        // With false the channels stay open and usable.
        if (state) {
            close(_basicChannel);
            close(_logicalChannel);

            _basicChannel = null;
            _logicalChannel = null;
        }
    }

    private static void close(CardChannel channel) throws CardException {
        // Makes a repeated disconnect(true) harmless, since the fields are already null after the
        // first one.
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Package-private, so only classes in this package can reach the terminal.
     */
    UsbHidCardTerminal getCardTerminal() {
        return _cardTerminal;
    }

    @Override
    public CardServiceAttributes getAttributes() {
        // Nothing for the moment
        return new CardServiceAttributes();
    }

    @Override
    public String toString() {
        return "UsbHidCard{" +
                "_cardTerminal=" + _cardTerminal.getName() +
                '}';
    }
}

package biz.brarorex.pcng.ext.device.fx.aip.card;

import java.nio.ByteBuffer;

import jp.co.fujixerox.xcp.smartcardio.Card;
import jp.co.fujixerox.xcp.smartcardio.CardChannel;
import jp.co.fujixerox.xcp.smartcardio.CardException;
import jp.co.fujixerox.xcp.smartcardio.CommandAPDU;
import jp.co.fujixerox.xcp.smartcardio.ResponseAPDU;

/**
 * Placeholder channel bound to one card. It sends nothing to the device.
 */
public class UsbHidCardChannel extends CardChannel {
    private final Card _card;

    public UsbHidCardChannel(Card card, int slot) {
        this._card = card;
    }

    @Override
    public Card getCard() {
        return _card;
    }

    @Override
    public int getChannelNumber() {
        // Seems like there's no mechanism in place to support this so
        // this just fakes it
        return 0;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU commandAPDU) throws CardException {
        // Nothing for the moment
        return null;
    }

    /**
     * Reports zero response bytes and leaves both buffers as they are.
     */
    @Override
    public int transmit(ByteBuffer byteBuffer, ByteBuffer byteBuffer1) throws CardException {
        // Nothing for the moment
        return 0;
    }

    /**
     * Holds no state, so repeated calls, including those from UsbHidCard.disconnect, have no
     * effect.
     */
    @Override
    public void close() throws CardException {
        // Nothing for the moment
    }
}

/*
 * Turns raw card-reader bytes from the device into a card number string, using a decoder type
 * chosen by a numeric key at construction. Type 0 reads a length-prefixed HID/Wiegand frame in
 * decodeKMHID. The first byte gives the bit count, which picks a fixed-layout decoder returning
 * facility and card number, and only the card number is returned. Type 1 ignores the framing and
 * reads bytes 1 to 4 as one unsigned big-endian number. Several decoders pick bit fields out of
 * bytes widened to ints, and the 35- and 37-bit ones work on a zero-padded binary string instead.
 */
package biz.brarorex.pcng.ext.device.konicaminolta;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMCardDecoder {

    public static final int DECODER_HID_CARD_NUMBER_ONLY = 0;
    public static final int DECODER_HID_BYTES_2_TO_5_MSB = 1;

    private static final Log logger = LogFactory.getLog(KMCardDecoder.class);
    /**
     * Stays 0, card number only, when the key is null or not numeric.
     */
    private int _decoderType = DECODER_HID_CARD_NUMBER_ONLY;

    public KMCardDecoder(String decoderTypeKey) {
        if (decoderTypeKey == null) {
            logger.error("Null string passed to KMCardDecoder");
        } else {
            try {
                _decoderType = Integer.parseInt(decoderTypeKey);

            } catch (NumberFormatException e) {
                logger.error("Non-numberic KM card decoder");
            }
        }

        logger.debug("KMCardDecoder type = " + _decoderType);

    }

    /**
     * Any type other than 0 or 1 is logged and yields null instead of throwing.
     */
    public String decode(byte[] data) {
        switch (_decoderType) {
            case DECODER_HID_CARD_NUMBER_ONLY:
                return decodeKMHIDCardNumOnly(data);
            case DECODER_HID_BYTES_2_TO_5_MSB:
                return decodeKMHIDBytes2to5Msb(data);
            default:
                logger.error("Invalid card decoder selected. Type = " + _decoderType);
        }
        return null;
    }

    /**
     * Immutable pair of decoded facility code and card number.
     */
    static class CardInfo {
        private final long _facility;
        private final long _cardNum;

        @SuppressWarnings("hiding")
        protected CardInfo(long facility, long cardNum) {
            this._facility = facility;
            this._cardNum = cardNum;
        }

        public long getFacility() {
            return _facility;
        }

        public long getCardNum() {
            return _cardNum;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("facility", _facility)
                    .append("card", _cardNum)
                    .toString();
        }
    }

    private static void showArray(int[] values) {
        String dec = "";
        String hex = "";
        for (int i = 0; i < values.length; i++) {
            dec += Integer.toString(values[i]) + ",";
            hex += Integer.toHexString(values[i]) + ",";
        }
        logger.debug(dec + " - " + hex);
    }

    /**
     * Masks each signed byte to 0..255, for example byte -1 becomes 255, so later shifts and
     * additions see no sign extension.
     */
    private static int[] bytesToInts(byte[] data) {
        int[] wiegand = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            wiegand[i] = 0xFF & data[i];
        }
        return wiegand;
    }

    // supports 26-bit Wiegand card
    static CardInfo decodeWiegand26(byte[] data) {
        // Reads the low 26 of 32 bits: parity at bit 1 of byte 0, then 8 facility bits, 16 card
        // bits and a final parity bit. For bytes 01 02 03 04, facility = (1<<7)+(2>>1) = 129 and
        // card = (3<<7)+(4>>1) = 386.
        final int parity1, facility, cardNum, parity2;

        int[] wiegand = bytesToInts(data);
        parity1 = (wiegand[0] & 0x02) >> 1;
        facility = ((wiegand[0] & 0x01) << 7) + ((wiegand[1] & 0xFE) >> 1);
        cardNum = ((wiegand[1] & 0x01) << 15) + (wiegand[2] << 7) + ((wiegand[3] & 0xFE) >> 1);
        parity2 = (wiegand[3] & 0x01);

        if (logger.isDebugEnabled()) {
            showArray(wiegand);
        }

        return new CardInfo(facility, cardNum);
    }

    // supports 27-bit Wiegand card
    static CardInfo decodeWiegand27(byte[] data) {
        // 27 bits: parity at bit 2 of byte 0, 14 facility bits (2 from byte 0, 8 from byte 1, the
        // high nibble of byte 2), then 12 card bits from the low nibble of byte 2 and byte 3.
        final int parity1, facility, cardNum;

        int[] wiegand = bytesToInts(data);
        parity1 = (wiegand[0] & 0x04) >> 2;
        facility = ((wiegand[0] & 0x03) << 12) + (wiegand[1] << 4) + ((wiegand[2] & 0xF0) >> 4);
        cardNum = ((wiegand[2] & 0x0F) << 8) + wiegand[3];

        if (logger.isDebugEnabled()) {
            showArray(wiegand);
        }

        return new CardInfo(facility, cardNum);
    }

    // supports 34-bit Wiegand card
    static CardInfo decodeWiegand34(byte[] data) {
        // 34 bits: parity, 8 facility bits, 8 further bits held in darkMatter and not returned, 16
        // card bits and a final parity bit.
        final int parity1, facility, darkMatter, cardNum, parity2;

        int[] wiegand = bytesToInts(data);
        parity1 = (wiegand[0] & 0x02) >> 1;
        facility = ((wiegand[0] & 0x01) << 7) + ((wiegand[1] & 0xFE) >> 1);
        darkMatter = ((wiegand[1] & 0x01) << 7) + ((wiegand[2] & 0xFE) >> 1);
        cardNum = ((wiegand[2] & 0x01) << 15) + (wiegand[3] << 7) + ((wiegand[4] & 0xFE) >> 1);
        parity2 = (wiegand[4] & 0x01);

        if (logger.isDebugEnabled()) {
            showArray(wiegand);
        }

        return new CardInfo(facility, cardNum);
    }

    // supports 35-bit Wiegand card
    static CardInfo decodeWiegand35(byte[] data) {
        // The 5 bytes become a non-negative long, and its last 35 binary digits are left-padded
        // with zeros. Dropping the first two and the last digit leaves 32 bits, split into a
        // 12-bit facility and a 20-bit card number.
        Long l = Longs.fromByteArray(to8ByteArray(data));
        String binary = StringUtils.leftPad(StringUtils.right(Long.toBinaryString(l), 35), 35, '0');
        String strippedParity = binary.substring(2, 34);
        long facNumber = Long.parseLong(StringUtils.left(strippedParity, 12), 2);
        long cardNumber = Long.parseLong(StringUtils.right(strippedParity, 20), 2);
        return new CardInfo(facNumber, cardNumber);
    }

    /**
     * Requires 1 to 8 bytes and right-aligns them after leading zeros. For example, 5 bytes give 3
     * zero bytes followed by the data, so Longs.fromByteArray reads them as a big-endian value.
     */
    private static byte[] to8ByteArray(byte[] data) {
        Preconditions.checkArgument(data.length > 0 && data.length <= 8,
                "Source array must be between 0 to 8 bytes long");
        byte[] inp = new byte[8];
        System.arraycopy(data, 0, inp, inp.length - data.length, data.length);
        return inp;
    }

    /**
     * Each 4-bit nibble is one decimal digit, lowest nibble first. For example, decodeBcd(0x1234,
     * 4) = 4 + 3*10 + 2*100 + 1*1000 = 1234.
     */
    public static int decodeBcd(int bcdNumber, int numPlaces) {
        int n = 0;
        int power10 = 1;
        for (int place = 0; place < numPlaces; place++) {
            n += ((bcdNumber >> (4 * place)) & 0x0F) * power10;
            power10 *= 10;
        }
        return n;
    }

    // supports 36-bit Wiegand card with a BCD-encoded card number
    static CardInfo decodeWiegand36(byte[] data) {
        // The top nibble of byte 0 and the bottom nibble of byte 4 are read but not used. The 32
        // bits between them hold eight BCD digits, and facility is always 0.
        final int facility, cardNum;
        int top, cardNumBcd, bottom;

        int[] wiegand = bytesToInts(data);
        top = (wiegand[0] & 0xF0) >> 4;
        cardNumBcd = ((wiegand[0] & 0x0F) << 28) + (wiegand[1] << 20) + (wiegand[2] << 12)
                + (wiegand[3] << 4) + ((wiegand[4] & 0xF0) >> 4);
        cardNum = decodeBcd(cardNumBcd, 8);
        facility = 0;
        bottom = wiegand[4] & 0x0F;

        if (logger.isDebugEnabled()) {
            showArray(wiegand);
        }

        return new CardInfo(facility, cardNum);
    }

    // supports HID 37-bit/H10304 format card
    static CardInfo decodeHID37H10304(byte[] data) {
        // The last 37 binary digits, with the first and last parity digits dropped, leave 35 bits:
        // a 16-bit facility followed by a 19-bit card number.
        byte[] inp = to8ByteArray(data);

        Long l = Longs.fromByteArray(inp);
        String binary = StringUtils.leftPad(StringUtils.right(Long.toBinaryString(l), 37), 37, '0');
        String strippedParity = binary.substring(1, 36);
        long facNumber = Long.parseLong(StringUtils.left(strippedParity, 16), 2);
        long cardNumber = Long.parseLong(StringUtils.right(strippedParity, 19), 2);
        return new CardInfo(facNumber, cardNumber);
    }

    /*
     * Data layout:
     * word = wiegandCount (1 byte)
     *      + Wiegand Data
     */
    @Nonnull
    static CardInfo decodeKMHID(@Nonnull byte[] data) {
        // Byte 0 is the Wiegand bit count, for example 26 for a frame of 26 followed by 4 data
        // bytes. Empty input gives 0 and so reaches the exception.
        byte length = data.length > 0 ? data[0] : 0;
        if (logger.isDebugEnabled()) {
            logger.debug("decodeKM_HID('" + new String(Hex.encodeHex(data)) + "')" + ", " + length + " bits");
        }

        byte[] code;
        CardInfo cardInfo;
        // Each case copies a fixed byte count after the length byte, and shorter input throws
        // ArrayIndexOutOfBoundsException.
        switch (length) {
            case 26: // 26-bit Wiegand
                code = new byte[4];
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeWiegand26(code);
                break;
            case 27:
                code = new byte[4];
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeWiegand27(code);
                break;
            case 34:
                code = new byte[5];
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeWiegand34(code);
                break;
            case 35:
                code = new byte[5];
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeWiegand35(code);
                break;
            case 36:
                code = new byte[5];
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeWiegand36(code);
                break;
            case 37: // HID 37bit/H10304
                code = new byte[5];
                System.arraycopy(data, 1, code, 0, code.length);
                cardInfo = decodeHID37H10304(code);
                break;
            default:
                throw new ApplicationException("Unable to decode HID card. Unexpected card bit length: " + length + ", data: " + new String
                        (Hex.encodeHex
                                (data)));
        }
        return cardInfo;
    }

    /**
     * Facility is dropped, and only the decimal card number is returned, for example "386".
     */
    private static String decodeKMHIDCardNumOnly(byte[] data) {
        CardInfo cardInfo = decodeKMHID(data);
        return Long.toString(cardInfo.getCardNum());
    }

    /**
     * Needs at least 5 bytes, and byte 0 is skipped. The int built from bytes 1 to 4 can be
     * negative, for example FF 00 00 01. Widening it to long and masking gives 4278190081 instead.
     */
    private static String decodeKMHIDBytes2to5Msb(byte[] data) {
        long cardNo;

        cardNo = (
                ((0xFF & data[1]) << 24) | ((0xFF & data[2]) << 16) | ((0xFF & data[3]) << 8) | ((0xFF & data[4]) << 0)
        ) & 0xFFFFFFFFL; // mask to keep the value unsigned

        return Long.toString(cardNo);
    }

}

/*
 * Decodes a card number written as pairs of hex digits into the printable ASCII text they spell.
 * It stops at the first FF or 00 pair.
 */
package biz.brarorex.pcng.ext.device.card;

import biz.brarorex.pcng.common.card.CardNumberConverter;

public class AsciiEncodedConverter implements CardNumberConverter {

    public AsciiEncodedConverter() {
    }

    @Override
    public String convert(String cardNo) {
        // Inputs of length 0 or 1 come back unchanged, so a single digit skips the even-length
        // check.
        if (cardNo.length() < 2) return cardNo;
        if (cardNo.length() % 2 != 0) throw new RuntimeException("Can't be Ascii encoded as not multiple of 2.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cardNo.length(); i+=2) {
            String c = cardNo.substring(i, i+2).toUpperCase();
            // FF and 00 pairs end the text, so "3934FFFF" gives "94" and the pairs after the first
            // FF are never read.
            if ("FF".equals(c) || "00".equals(c)) break;
            int code = Integer.parseInt(c, 16);
            if ((code < 32) || (code > 126)) {
                throw new RuntimeException("Char not in standard ASCII range.");
            }
            sb.append(Character.toString((char)code));
        }
        return sb.toString();
    }
}

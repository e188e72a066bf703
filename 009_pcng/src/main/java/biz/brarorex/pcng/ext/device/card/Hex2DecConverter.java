/*
 * Turns hex digits into decimal through BigInteger; "FF" gives "255", and non-hex input throws
 * NumberFormatException.
 */
package biz.brarorex.pcng.ext.device.card;

import biz.brarorex.pcng.common.card.CardNumberConverter;

import java.math.BigInteger;

public class Hex2DecConverter implements CardNumberConverter {

    public Hex2DecConverter() {
    }

    public String convert(String cardNo) {
        return new BigInteger(cardNo, 16).toString();
    }
}

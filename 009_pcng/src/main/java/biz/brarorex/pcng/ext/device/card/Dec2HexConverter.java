/*
 * Turns decimal digits into upper-case hex through BigInteger, so length is unlimited; "255" gives
 * "FF".
 */
package biz.brarorex.pcng.ext.device.card;

import biz.brarorex.pcng.common.card.CardNumberConverter;

import java.math.BigInteger;

public class Dec2HexConverter implements CardNumberConverter {

    public Dec2HexConverter() {
    }

    public String convert(String cardNo) {
        return new BigInteger(cardNo).toString(16).toUpperCase();
    }
}

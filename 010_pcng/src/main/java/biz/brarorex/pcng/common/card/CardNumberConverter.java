/*
 * Turns one card number string into another form of it.
 */
package biz.brarorex.pcng.common.card;

public interface CardNumberConverter {

    public String convert(String cardNo);
}

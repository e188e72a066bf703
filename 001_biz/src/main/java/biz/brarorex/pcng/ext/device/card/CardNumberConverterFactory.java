/*
 * Picks a card number converter from a type string. Types starting with the javascript: prefix get
 * a script-backed converter, and all others go to the common factory's non-script lookup.
 */
package biz.brarorex.pcng.ext.device.card;

import biz.brarorex.pcng.common.card.CardNumberConverter;

import org.apache.commons.lang.StringUtils;

public class CardNumberConverterFactory {

    public static CardNumberConverter createConverter(String type) {
        // A null type becomes an empty string here, so toLowerCase cannot fail and the common
        // factory receives "".
        type = StringUtils.trimToEmpty(type);
        if (type.toLowerCase().startsWith("javascript:")) {
            // The prefix test ignores case, but the path is cut from the trimmed string, so it
            // keeps its own case; for example, "JavaScript:x.js" gives "x.js".
            String scriptPath = type.substring("javascript:".length());
            return new JavaScriptConverter(scriptPath);
        }
        return biz.brarorex.pcng.common.card.CardNumberConverterFactory.createConverterNoJavascript(type);
    }

    /**
     * Prints the results of four sample conversions.
     */
    public static void main(String[] args) {
        String hex = "946EBD28";
        String dec = "2490285352";
        String asciienc = "3934364542443238FFFFFFFFFFFFFFFF";

        CardNumberConverter c;
        String result;

        c = createConverter("hex2dec");
        result = c.convert(hex);
        System.out.printf("Result: %s\n", result);

        c = createConverter("dec2hex");
        result = c.convert(dec);
        System.out.printf("Result: %s\n", result);

        c = createConverter("javascript:c:/Development/tmp/cardtest.js");
        result = c.convert(hex);
        System.out.printf("Result: %s\n", result);

        c = createConverter("ascii-enc");
        result = c.convert(asciienc);
        System.out.printf("Result: %s\n", result);
    }

}

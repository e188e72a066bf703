/*
 * Maps a converter type string to a CardNumberConverter. Three names select the built-in
 * converters. A "class:" prefix loads a converter class by reflection, and a "javascript:" prefix
 * wraps a script file path. Any other value, including null or blank, is rejected with
 * IllegalArgumentException. The main method is a hand-run demo of each kind.
 */
package biz.brarorex.pcng.ext.device.card;

import org.apache.commons.lang.StringUtils;

public class CardNumberConverterFactory {

    public static CardNumberConverter createConverter(String type) {

        // Null becomes "", so a null type falls through every check to the
        // IllegalArgumentException at the end.
        type = StringUtils.trimToEmpty(type);

        if ("hex2dec".equalsIgnoreCase(type)) {
            return new Hex2DecConverter();
        }
        if ("dec2hex".equalsIgnoreCase(type)) {
            return new Dec2HexConverter();
        }
        if ("ascii-enc".equalsIgnoreCase(type)) {
            return new AsciiEncodedConverter();
        }
        // The prefix is matched case-insensitively, but the class name after its 6 characters
        // keeps its case. The class needs a public no-argument constructor. A missing class, a
        // failed constructor or a failed cast is wrapped in one RuntimeException.
        if (type.toLowerCase().startsWith("class:")) {
            String classToLoad = type.substring(6);
            try {
                return (CardNumberConverter)Class.forName(classToLoad).getConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Unable to load card number converter class: " + type, e);
            }
        }
        if (type.toLowerCase().startsWith("javascript:")) {
            // The 11 characters of "javascript:" are cut off. The path is not checked here; a
            // missing file only fails when convert is called.
            String scriptPath = type.substring(11);
            return new JavaScriptConverter(scriptPath);
        }

        throw new IllegalArgumentException("Unknown card number converter type: " + type);
    }

    public static void main(String[] args) {

        // hex and dec hold the same value, since 0x946EBD28 is 2490285352, so the first two
        // conversions should each print the other string.
        String hex = "946EBD28";
        String dec = "2490285352";
        String asciienc = "3934364542443238FFFFFFFFFFFFFFFF";

        CardNumberConverter hex2dec = CardNumberConverterFactory.createConverter("hex2dec");
        String result = hex2dec.convert(hex);
        System.out.printf("Result: %s\n", result);

        CardNumberConverter dec2hex = CardNumberConverterFactory.createConverter("dec2hex");
        result = dec2hex.convert(dec);
        System.out.printf("Result: %s\n", result);

        // This path must exist on the machine running the demo, or convert throws before the ASCII
        // case runs.
        CardNumberConverter js = CardNumberConverterFactory.createConverter("javascript:c:/Development/tmp/cardtest.js");
        result = js.convert(hex);
        System.out.printf("Result: %s\n", result);

        CardNumberConverter ascii = CardNumberConverterFactory.createConverter("ascii-enc");
        result = ascii.convert(asciienc);
        System.out.printf("Result: %s\n", result);
    }
}

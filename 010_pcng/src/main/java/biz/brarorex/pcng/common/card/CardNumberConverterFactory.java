package biz.brarorex.pcng.common.card;

import biz.brarorex.pcng.ext.device.card.AsciiEncodedConverter;
import biz.brarorex.pcng.ext.device.card.Dec2HexConverter;
import biz.brarorex.pcng.ext.device.card.Hex2DecConverter;

import org.apache.commons.lang.StringUtils;

/**
 * Creates the built-in card number converters by name. JavaScript converters need the server's
 * script support and are made by {@code biz.brarorex.pcng.ext.device.card.CardNumberConverterFactory}.
 */
public class CardNumberConverterFactory {

    private CardNumberConverterFactory() {
    }

    /**
     * @param type "hex2dec", "dec2hex", "ascii-enc" (any case, surrounding spaces ignored) or
     *            "class:" followed by the name of a converter class with a public no-argument
     *            constructor.
     * @throws IllegalArgumentException for any other type, so unknown names fail at creation time.
     */
    public static CardNumberConverter createConverterNoJavascript(String type) {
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
        if (type.toLowerCase().startsWith("class:")) {
            final String classToLoad = type.substring("class:".length());
            try {
                return (CardNumberConverter) Class.forName(classToLoad).getConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Unable to load card number converter class: " + type, e);
            }
        }
        throw new IllegalArgumentException("Unknown card number converter type: " + type);
    }
}

/*
 * Unchecked exception that keeps the path of a card number converter script and builds its message
 * from it, so the path conv.js gives "Unable to execute [conv.js]:" followed by MESSAGE_SUFFIX.
 */
package biz.brarorex.pcng.ext.device.card;

public class CardNumberConverterNotAllowedException extends RuntimeException {
    public static final String MESSAGE_SUFFIX = "Card number converter script execution is not allowed";
    private static final long serialVersionUID = 4983557777794489225L;
    private final String scriptPath;

    public CardNumberConverterNotAllowedException(String scriptPath) {
        super(String.format("Unable to execute [%s]:%s", scriptPath, MESSAGE_SUFFIX));
        this.scriptPath = scriptPath;
    }

    public String getConverterScriptPath() {
        return scriptPath;
    }
}

package biz.brarorex.samsung;

/**
 * An error to show the user: it carries a message key and parameters for {@link biz.brarorex.samsung.util.Message} as well
 * as a message for the log.
 */
public class MessageKeyException extends Exception {

    private final String _messageKey;
    private final Object[] _parameters;

    public MessageKeyException(String messageKey, Object[] parameters, String logMessage) {
        super(logMessage);
        _messageKey = messageKey;
        _parameters = parameters;
    }

    public String getMessageKey() {
        return _messageKey;
    }

    public Object[] getParameters() {
        return _parameters;
    }
}

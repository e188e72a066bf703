package biz.brarorex.hp;

/**
 * An error to show the user: it carries a message key and parameters for {@link Message} as well
 * as a message for the log.
 */
class MessageKeyException extends Exception {

    private final String _messageKey;
    private final Object[] _parameters;

    MessageKeyException(String messageKey, Object[] parameters, String logMessage) {
        super(logMessage);
        _messageKey = messageKey;
        _parameters = parameters;
    }

    String getMessageKey() {
        return _messageKey;
    }

    Object[] getParameters() {
        return _parameters;
    }
}

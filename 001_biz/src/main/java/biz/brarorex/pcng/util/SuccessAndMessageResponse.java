package biz.brarorex.pcng.util;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The result of an operation: whether it succeeded and, if not, a message given as a message
 * key of a class's bundle so it can be shown in the reader's locale.
 */
public class SuccessAndMessageResponse {

    private final boolean _success;
    @Nullable
    private final Class<?> _messageClass;
    @Nullable
    private final String _messageKey;
    private final String[] _messageArgs;

    public SuccessAndMessageResponse(boolean success) {
        this(success, null, null);
    }

    public SuccessAndMessageResponse(boolean success, @Nullable Class<?> messageClass, @Nullable String messageKey,
            String... messageArgs) {
        _success = success;
        _messageClass = messageClass;
        _messageKey = messageKey;
        _messageArgs = messageArgs;
    }

    public boolean isSuccess() {
        return _success;
    }

    /**
     * @return the message in the given locale, or null if there is no message
     */
    @Nullable
    public String getLocalizedMessage(@Nullable Locale locale) {
        return _messageKey == null ? null : Messages.getString(_messageClass, locale, _messageKey, _messageArgs);
    }
}

package biz.brarorex.pcng.delivery;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Unchecked exception that carries the handler's parameters. The field is transient, so a
 * deserialized copy returns null from getParams.
 */
public class ActionHandlerException extends IllegalArgumentException {
    // The action handler parameters are kept apart from the exception message,
    // so they do not form part of the IllegalArgumentException message.

    private static final long serialVersionUID = 1385683671924221848L;

    @Nullable
    private final transient Map<String, Object> params;

    ActionHandlerException(final String message, @Nullable final Map<String, Object> params) {
        super(message);
        this.params = params;
    }

    @Nullable
    public Map<String, Object> getParams() {
        return params;
    }

}

package biz.brarorex.pcng.web.components;

import javax.annotation.Nullable;

import org.apache.tapestry.IMessages;
import org.apache.tapestry.IPage;
import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the Tapestry messages of a page or component. The formatHtml methods HTML-escape their
 * text arguments before formatting; the format methods do the same when escaping of all format
 * arguments was asked for. In development mode a missing message key is logged.
 */
public class HtmlComponentMessages implements IMessages {

    private static final Logger logger = LoggerFactory.getLogger(HtmlComponentMessages.class);

    private final IMessages messages;
    private final IPage page;
    private final boolean escapeAllFormatArguments;
    private final boolean developmentMode;

    public HtmlComponentMessages(IMessages messages, IPage page, boolean escapeAllFormatArguments,
            boolean developmentMode) {
        this.messages = messages;
        this.page = page;
        this.escapeAllFormatArguments = escapeAllFormatArguments;
        this.developmentMode = developmentMode;
    }

    @Override
    public String getMessage(String key) {
        final String message = messages.getMessage(key);
        if (developmentMode && message != null && message.equals("[" + key.toUpperCase() + "]")) {
            logger.warn("Missing message key '{}' on page {}", key, page.getPageName());
        }
        return message;
    }

    @Override
    public String getMessage(String key, String defaultValue) {
        return messages.getMessage(key, defaultValue);
    }

    @Override
    public String format(String key, Object[] arguments) {
        return messages.format(key, escapeAllFormatArguments ? escape(arguments) : arguments);
    }

    @Override
    public String format(String key, Object argument) {
        return format(key, new Object[] {argument});
    }

    @Override
    public String format(String key, Object argument1, Object argument2) {
        return format(key, new Object[] {argument1, argument2});
    }

    @Override
    public String format(String key, Object argument1, Object argument2, Object argument3) {
        return format(key, new Object[] {argument1, argument2, argument3});
    }

    /**
     * Formats the message with its text arguments HTML-escaped; the message itself is trusted.
     */
    public String formatHtml(String key, Object... arguments) {
        return messages.format(key, escape(arguments));
    }

    public String formatHtml(String key, @Nullable Object argument) {
        return formatHtml(key, new Object[] {argument});
    }

    public String formatHtml(String key, @Nullable Object argument1, @Nullable Object argument2) {
        return formatHtml(key, new Object[] {argument1, argument2});
    }

    public String formatHtml(String key, @Nullable Object argument1, @Nullable Object argument2,
            @Nullable Object argument3) {
        return formatHtml(key, new Object[] {argument1, argument2, argument3});
    }

    private static Object[] escape(Object[] arguments) {
        final Object[] escaped = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // Only text is escaped; numbers and dates keep their message-format formatting.
            escaped[i] = arguments[i] instanceof CharSequence ? Encode.forHtml(arguments[i].toString()) : arguments[i];
        }
        return escaped;
    }
}

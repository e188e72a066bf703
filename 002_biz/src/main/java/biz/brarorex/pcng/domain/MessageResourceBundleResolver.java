/*
 * Looks up a message by key, with optional format arguments, either from a class's messages
 * through Messages or from a Tapestry page's messages. It returns the given default whenever the
 * lookup looks unresolved.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.Messages;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IMessages;

/**
 * Helper class to resolve a declared message key.
 */
public class MessageResourceBundleResolver {
    @Nullable private final String messageKey;
    private final String defaultMessage;
    private final List<String> argumentList = new ArrayList<>();

    public MessageResourceBundleResolver(@Nullable String messageKey, String defaultMessage) {
        this.messageKey = messageKey;
        this.defaultMessage = defaultMessage;
    }

    public MessageResourceBundleResolver withArg(String arg) {
        argumentList.add(arg);
        return this;
    }

    public <T> String resolveClassMessage(Class<T> callingClass) {
        // Example: class Foo with key bar looks up Foo.bar, and a null key gives Foo.null. A
        // result that contains the key, ignoring case, is treated as not found.
        String key = String.join(".", callingClass.getSimpleName(), messageKey);
        final String message = getMessage(callingClass, key, argumentList.toArray(new String[0]));
        return !StringUtils.containsIgnoreCase(message, key) ? message : defaultMessage;
    }

    /**
     * Overridable hook for the class-message lookup.
     */
    protected <T> String getMessage(Class<T> callingClass, String messageKey, @Nullable String[] args) {
        return Messages.getString(callingClass, messageKey, args);
    }

    public String resolvePageMessage(IMessages pageMessages) {
        // A null messageKey resolves to the default message.
        String tempKey = messageKey == null ? "" : messageKey;

        String message = argumentList.isEmpty() ? pageMessages.getMessage(tempKey) : pageMessages.format(tempKey, argumentList.toArray());
        // A null key, or a result equal to the key in square brackets ignoring case, yields the
        // default.
        return messageKey != null && !StringUtils.equalsIgnoreCase(message, "[" + tempKey + "]") ? message : defaultMessage;
    }
}

/*
 * Looks up a localized message for a language code through Messages, using this class's bundle;
 * getHtmlString also HTML-escapes the result for device markup.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

public final class Message {

    public static String getHtmlString(String messageId, String language, String[] args) {
        return StringEscapeUtils.escapeHtml(getString(messageId, language, args));
    }

    public static String getString(String messageId, String language, String... args) {
        Locale l = new Locale(language);
        return Messages.getString(Message.class, l, messageId, args);
    }
}

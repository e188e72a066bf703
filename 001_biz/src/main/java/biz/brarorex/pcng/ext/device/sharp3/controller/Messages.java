package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.controller.SharpMessageTranslator;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * UI messages
 */

public final class Messages {

    /**
     * Gets a message html escaped, with placeholders replaced, and with new lines replaced by breaks.
     * 
     * @param request
     *            the request
     * @param key
     *            the message key
     * @param params
     *            the message arguments
     * @return the message
     */
    public static String getHtmlString(HttpServletRequest request, String key, String... params) {
        String msg = getString(request, key, params);
        msg = StringEscapeUtils.escapeHtml(msg);
        return msg.replaceAll("\\n", "<br>");
    }

    /**
     * Gets a message with placeholders replaced.
     * 
     * @param request
     *            the request
     * @param key
     *            the message key
     * @param params
     *            the message arguments
     * @return the message
     */
    public static String getString(HttpServletRequest request, String key, String... params) {
        return biz.brarorex.pcng.util.Messages.getString(SharpMessageTranslator.class, (Locale) request.getAttribute("locale"), key, params);
    }

    /**
     * Gets a message JavaScript escaped and with placeholders replaced.
     * 
     * @param request
     *            the request
     * @param key
     *            the message key
     * @param params
     *            the message arguments
     * @return the message
     */
    public static String getJavaScriptString(HttpServletRequest request, String key, String... params) {
        String msg = getString(request, key, params);
        return StringEscapeUtils.escapeJavaScript(msg);
    }
}

/*
 * Produces the HTML body of a card association notification from the configured message text,
 * which is HTML-escaped, wrapped in html and body tags, and filled in by
 * NotificationUtils.formatMessage using the map given to withTemplateData. After formatting, build
 * scans the result for any remaining brace-delimited text and throws rather than return a message
 * with unfilled placeholders.
 */
package biz.brarorex.pcng.domain.card;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.NotificationUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class CardAssociationNotificationMessageBuilder {

    private final ConfigManager configManager;

    private final CreditUtilities creditUtilities;

    private Map<String, Object> templateData;

    public CardAssociationNotificationMessageBuilder(final ConfigManager configManager, final CreditUtilities creditUtilities) {
        this.configManager = configManager;
        this.creditUtilities = creditUtilities;
    }

    public CardAssociationNotificationMessageBuilder withTemplateData(final Map<String, Object> templateData) {
        // Map.copyOf takes an unmodifiable snapshot, so later changes to the caller's map do not
        // affect build; it throws NullPointerException for a null map or any null key or value.
        this.templateData = Map.copyOf(templateData);
        return this;
    }

    public String build() {
        final String data = NotificationUtils.formatMessage(configManager, creditUtilities, getHtmlBodyTemplate(), null, templateData);
        validateUnresolvedVariables(data);
        return data;
    }

    private void validateUnresolvedVariables(final String data) {
        final ArrayList<String> unresolvedVariables = new ArrayList<>();
        // The non-greedy pattern matches each shortest brace pair, so "Hi {name}, see {link}"
        // yields "{name}" and "{link}". Literal braces in the configured text are reported the
        // same way.
        final Matcher matches = Pattern.compile("\\{(.*?)}").matcher(data);
        while (matches.find()) {
            unresolvedVariables.add(matches.group());
        }
        if (!unresolvedVariables.isEmpty()) {
            throw new IllegalStateException("There are unresolved template variables: " + StringUtils.join(unresolvedVariables, ", "));
        }
    }
    private String getHtmlBodyTemplate() {
        return "<html><body>" + getMessageTemplate() + "</body></html>";
    }

    private String getMessageTemplate() {
        // escapeHtml changes characters such as angle brackets and ampersands but leaves braces
        // alone, so placeholders survive escaping for formatMessage to fill.
        return StringEscapeUtils.escapeHtml(configManager.getString("notify.card-association.msg"));
    }
}

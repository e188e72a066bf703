/*
 * Builds the HTML body of the card-association notification from the configured message text.
 * build reads the template under notify.card-association.msg, escapes it, turns line breaks into
 * <br> and wraps it in html and body tags. It then fills placeholders from the data set by
 * withTemplateData through NotificationUtils.formatMessage, and throws if any brace group is left.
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
        // Map.copyOf keeps a snapshot, so later changes to the caller's map do not reach build. It
        // throws NullPointerException for a null map or for null keys or values.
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
        // The reluctant match takes each brace group separately and does not span lines. Example:
        // "Hi {name}, card {card}" collects {name} and {card}; any literal brace pair left in the
        // text also counts.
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
        // Escaping must come before inserting <br>. In the reverse order the tags would become
        // &lt;br&gt;. Braces are not escaped, so {placeholders} survive for formatMessage.
        return covertLineBreaksToHtml(StringEscapeUtils.escapeHtml(configManager.getString("notify.card-association.msg")));
    }

    private String covertLineBreaksToHtml(final String text) {
        // Handles both \n and \r\n endings; a lone \r is left as it is. Example: a\r\nb becomes
        // a<br>b.
        return text.replaceAll("\r?\n", "<br>");
    }


}

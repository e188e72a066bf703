package biz.brarorex.pcng.web.components;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.jetbrains.annotations.NotNull;

/**
 * Generates a div with a logo icon and the supplied content. The purpose is to decorate multiple
 * types of information (info, warning and error messages) with a consistent style. The contents of
 * the message come from statusMessage if it is not blank, otherwise from statusMessages.
 *
 */
public abstract class StatusMessage extends BaseComponent
{
    /**
     * Matches an opening script tag that is bare or has only a quoted src attribute, or a closing
     * script tag.
     */
    private static final Pattern scriptTagPattern =
            Pattern.compile("(?i)<script\\s*(src=[\"']([^\"']*)[\"'])?\\s*>|</script>", Pattern.CASE_INSENSITIVE);

    /**
     * The HTML-escaped form of the same tags. The quote is &quot; or ', and the src value stops at
     * the first '&'.
     */
    private static final Pattern scriptTagEscapedPattern =
            Pattern.compile("(?i)&lt;script\\s*(src=(&quot;|')([^&]*?)(&quot;|'))?\\s*&gt;|&lt;/script&gt;", Pattern.CASE_INSENSITIVE);

    /**
     * Mode may be any of {@link #ERROR}, {@link #INFO} or {@link #WARN}.
     */
    enum StatusMode
    {
        ERROR,
        INFO,
        WARN
    }

    // properties

    /**
     * Mode may be any of "info", "warn" or "error" (case insensitive). Any getMode that does not
     * start with an 'i' or an 'w' (case insensitive) is shown as an error.
     */
    public abstract String getMode();

    /**
     * Cached messages to prevent multiple calculations of the same messages.
     */
    public abstract void setCachedMsgs(
            List<String> cachedMsgs);

    @Nullable
    public abstract List<String> getCachedMsgs();

    public abstract String getStatusMessage();

    /**
     * Messages to display. Used when the single message is blank.
     */
    @Override
    public abstract List<String> getStatusMessages();

    /**
     * Id of the containing element. If not supplied, a unique one is generated.
     */
    public abstract String getElementId();

    // methods

    /**
     * Get status messages from statusMessage or statusMessages properties.
     *
     * @return status messages or empty list if none found
     */
    public List<String> getMsgs()
    {
        List<String> msgs = getCachedMsgs();
        if (msgs == null)
        {
            msgs = populateStatusMessages();
            // If sanitizing emptied every message, show one "invalid-message" text instead. For
            // example, ["<script>x</script>"] becomes [""] and is replaced. An empty list stays
            // empty.
            if (!msgs.isEmpty() && msgs.stream().allMatch(String::isEmpty))
            {
                msgs = List.of(getMessage("invalid-message"));
            }
            // The result is cached in the component property and recomputed only after that
            // property is cleared.
            setCachedMsgs(msgs);
        }
        return msgs;
    }

    /**
     * Get the statusMessage or statusMessages property and generate a list of message strings.
     *
     * @return statusMessages - statusMessages or empty list if no message or messages available
     */
    private List<String> populateStatusMessages()
    {
        List<String> msgs;
        String statusMessage = getStatusMessage();
        // A non-blank single message takes precedence over the list.
        if (StringUtils.isNotBlank(statusMessage))
        {
            // stick in single item list.
            msgs = new ArrayList<>();
            msgs.add(statusMessage);
        }
        else
        {
            msgs = getStatusMessages();
            if (msgs == null)
            {
                msgs = new ArrayList<>();
            }
        }
        // The supplied list is never modified; sanitizeMessages returns a new one.
        return sanitizeMessages(msgs);
    }

    /**
     * We want to generate code that doesn't contain stuff that could be used in a reflected XSS
     * attack. Script tags are removed and script-like attributes are neutralized. Messages without
     * any alphanumeric characters are treated as spam and emptied. We will never be able to catch
     * everything, so callers still need to be diligent.
     *
     * @param msgs list of messages to sanitize
     * @return sanitized list
     */
    @NotNull
    static List<String> sanitizeMessages(
            List<String> msgs)
    {
        // Elements must be non-null. The steps run in order: strip scripts, neutralize triggers,
        // cap the length, then empty messages without letters or digits. Empty input skips the
        // first two steps and stays "".
        List<String> result = new ArrayList<>(msgs.size());
        for (String msg : msgs)
        {
            if (!msg.isEmpty())
            {
                msg = sanitizeScripts(msg);

                // neutralize script triggers by prefixing them and changing their case.
                Pattern pattern =
                        Pattern.compile("(\\bon[a-z]+\\s*=|/javascript|javascript:|addEventListener\\()", Pattern.CASE_INSENSITIVE);
                // For example, "onclick=" becomes "_pcONCLICK=" and "javascript:" becomes
                // "_pcJAVASCRIPT:".
                msg = replacePatternWithPrefix(msg, pattern, "_pc");
            }
            // just to be safe we always limit the length we deliver.
            if (msg.length() > 4096)
            {
                // The result is at most 4096 characters and ends with "..." when cut.
                msg = StringUtils.abbreviate(msg, 4096);
            }
            // if we really don't think this is a real message, call it spam.
            if (!containsAlphanumeric(msg))
            {
                msg = "";
            }
            result.add(msg);
        }
        return result;
    }

    /**
     * Remove script tags: first whole script blocks including their content, then any remaining
     * plain or escaped script tags.
     *
     * @param input string to process
     * @return string cleaned
     */
    static String sanitizeScripts(
            String input)
    {
        // Whole blocks go first, so their content is removed too. The patterns then strip leftover
        // single tags, such as an unclosed "<script src='a.js'>". removeTags only matches opening
        // tags written without attributes.
        input = removeTags(input, "script");
        input = scriptTagPattern.matcher(input).replaceAll("");
        input = scriptTagEscapedPattern.matcher(input).replaceAll("");
        return input;
    }

    /**
     * Determine the styling class according to getMode().
     *
     * @return class for the message and links (without the leading period)
     */
    public String getMessageClass()
    {
        String s;
        StatusMode mode = getStatusMode();
        // ERROR and WARN are explicit, so the default branch is INFO.
        switch (mode)
        {
            case ERROR:
                s = "errorMessage";
                break;
            case WARN:
                s = "warnMessage";
                break;
            default:
                s = "infoMessage";
                break;
        }
        return s;
    }

    /**
     * Provide the ID as passed in, or generate it as a combination of the mode and the current time
     *
     * @return the message id
     */
    public String getMessageId()
    {
        if (getElementId() == null)
        {
            // For example, mode " Warn " gives "warnMsgId" followed by the current millisecond
            // count. Without an elementId the id differs on every call.
            return StringUtils.lowerCase(StringUtils.trimToEmpty(getMode())) + "MsgId" + System.currentTimeMillis();
        }
        else
        {
            return getElementId();
        }
    }

    /**
     * Select the appropriate logo according to getMode().
     *
     * @return the logo asset
     */
    public IAsset getIconAsset()
    {
        IAsset asset;
        StatusMode mode = getStatusMode();
        switch (mode)
        {
            case ERROR:
                asset = getAsset("errorLogo");
                break;
            case WARN:
                asset = getAsset("warnLogo");
                break;
            default:
                asset = getAsset("infoLogo");
                break;
        }
        return asset;
    }

    /**
     * Return StatusMode based on getMode(). Anything that does not start with i or w is interpreted
     * as an error.
     *
     * @return status mode
     */
    private StatusMode getStatusMode()
    {
        String modeStr = StringUtils.lowerCase(StringUtils.trimToEmpty(getMode()));

        // default to error
        char firstChar = modeStr.isEmpty() ? ' ' : modeStr.charAt(0);
        StatusMode mode;
        // "Info" and "i" map to INFO and "warning" to WARN. "", null, "error" and "x" all map to
        // ERROR.
        switch (firstChar)
        {
            case 'i':
                mode = StatusMode.INFO;
                break;
            case 'w':
                mode = StatusMode.WARN;
                break;
            default:
                mode = StatusMode.ERROR;
                break;
        }
        return mode;
    }

    /**
     * Remove all occurrences of a list of tags from an input, both plain and HTML-escaped.
     *
     * @param input input string to be processed
     * @param tagNames list of tag names (e.g. "script") to be removed.
     * @return string with all contents removed from opening tag to closing tag
     */
    private static String removeTags(
            String input,
            String... tagNames)
    {
        for (String tagName : tagNames)
        {
            // Tag names are upper-cased because removeTag searches an upper-cased copy of the
            // input.
            String tagNameUpper = upperCaseSameLength(tagName);
            input = removeTag(input, "<" + tagNameUpper + ">", "</" + tagNameUpper + ">");
            // The escaped form is matched upper-cased too, so "&lt;script&gt;" matches
            // "&LT;SCRIPT&GT;".
            input = removeTag(input, "&LT;" + tagNameUpper + "&GT;", "&LT;/" + tagNameUpper + "&GT;");
        }
        return input;
    }

    /**
     * Remove all occurrences of a tag from an input, not case sensitive and including the contents.
     *
     * @param input input string to be processed
     * @param openTag the opening tag
     * @param closeTag the closing tag
     * @return string with all contents removed from opening tag to closing tag
     */
    private static String removeTag(
            String input,
            String openTag,
            String closeTag)
    {
        String caseInput = upperCaseSameLength(input);
        String[] contentBetweenTags = StringUtils.substringsBetween(caseInput, openTag, closeTag);
        if (contentBetweenTags != null)
        {
            for (String content : contentBetweenTags)
            {
                // Remove tags from opening to closing...
                String fullTag = openTag + content + closeTag;
                // Positions are found in the upper-cased copy and cut from the original input. The
                // copy is rebuilt after each cut so later searches see the shortened text.
                int startIndex = caseInput.indexOf(fullTag);
                if (startIndex != -1)
                {
                    input = input.substring(0, startIndex) + input.substring(startIndex + fullTag.length());
                    caseInput = upperCaseSameLength(input);
                }
            }
        }

        return input;
    }

    /**
     * Upper-case each character on its own, so the result has the same length as the input.
     *
     * @param s string to upper-case
     * @return upper-cased string of equal length
     */
    private static String upperCaseSameLength(
            String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = Character.toUpperCase(chars[i]);
        }
        return new String(chars);
    }

    /**
     * Replace all occurrences of a pattern in a string. Each match is replaced by the prefix
     * followed by the upper-cased first group. We do this to neutralize 'on' javascript stuff.
     *
     * @param input input string
     * @param pattern the pattern to be replaced
     * @param replacementPrefix prefix to the replacement.
     * @return string with replacements
     */
    static String replacePatternWithPrefix(
            String input,
            Pattern pattern,
            String replacementPrefix)
    {
        StringBuilder result = new StringBuilder();
        Matcher matcher = pattern.matcher(input);

        while (matcher.find())
        {
            // The pattern must have a capturing group 1. The replacement is the prefix plus that
            // group's text upper-cased.
            matcher.appendReplacement(result, replacementPrefix + matcher.group(1).toUpperCase());
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Determine if the input string looks like a proper text message rather than spam. We determine
     * this by looking for alphanumeric characters.
     *
     * @param input string to be inspected
     * @return true if the string appears to contain some alphanumeric chars that look like a
     *     message
     */
    private static boolean containsAlphanumeric(
            String input)
    {
        for (char c : input.toCharArray())
        {
            // isLetterOrDigit covers Unicode letters and digits, so non-Latin text counts as a
            // message. "!!!" is emptied, while "ok!" is kept.
            if (Character.isLetterOrDigit(c))
            {
                return true;
            }
        }
        return false;
    }
}

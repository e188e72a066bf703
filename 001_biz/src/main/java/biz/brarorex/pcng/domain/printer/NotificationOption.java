/*
 * Persists one notification's settings in a ConfigManager and reads them back. save writes, and
 * load reads, keys of the form notify.<code>.enabled, .message, .subject and .method.<method
 * name>, where <code> is the lowercased notification code. load must be given a non-blank code and
 * sets it before reading. save, areDefaultsSaved and the key helpers all build keys from that
 * code, so it has to be set first. Each NotificationMethod is kept as a flag in a map, and load
 * switches the option off when no method is on or the message is blank.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.service.ConfigManager;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationOption {

    private static final Logger logger = LoggerFactory.getLogger(NotificationOption.class);

    /* Attribute prefix */
    private static final String KEY_PREFIX = "notify.";
    /**
     * Key suffixes joined to the per-code prefix; for code print.no_credit the enabled key is
     * notify.print.no_credit.enabled.
     */
    private static final String ENABLED = "enabled";
    private static final String MESSAGE = "message";
    private static final String SUBJECT = "subject";
    private static final String METHOD_PREFIX = "method.";

    private String notificationCode;
    private boolean enabled;
    private String message;
    private String subject;
    private boolean showSubject;
    private Object reason;

    /**
     * A method with no entry counts as disabled; load puts one entry for each NotificationMethod.
     */
    private final Map<NotificationMethod, Boolean> methodsEnabled = new HashMap<>();


    public void save(final ConfigManager configManager) {
        logger.debug("saving print event message option");

        // setNotificationCode turns null into an empty string, so this check only fails when the
        // code was never set at all.
        Preconditions.checkNotNull(getNotificationCode(),
                "the NotificationOptions's reason property should not be null");

        // An option with no message is stored as disabled, and this object's own enabled flag is
        // changed as well.
        if (StringUtils.isBlank(getMessage())) {
            setEnabled(false); // if there's no message...
        }

        // get saving prefixes ready
        final String prefix = getKeyPrefix();
        final String methodPrefix = prefix + METHOD_PREFIX;

        configManager.setBoolean(prefix + ENABLED, isEnabled());
        configManager.setString(prefix + MESSAGE, getMessage());
        // A blank subject writes nothing, so any subject stored earlier under this key is left as
        // it was.
        if (StringUtils.isNotBlank(getSubject())) {
            configManager.setString(prefix + SUBJECT, getSubject());
        }

        for (NotificationMethod method : NotificationMethod.getEnumList()) {
            if (isNotificationMethodEnabled(method)) {
                configManager.setBoolean(getMethodKey(methodPrefix, method), true);
            } else {
                // Disabled methods are removed rather than stored as false; load reads a missing
                // key as false, so both give the same result.
                configManager.deleteProperty(getMethodKey(methodPrefix, method));
            }
        }
    }

    public void load(final String notificationCode, final ConfigManager configManager) {
        if (StringUtils.isBlank(notificationCode))
            throw new IllegalArgumentException("The notificationCode should not be empty");

        logger.debug("loading a notification option for: {}", notificationCode);

        // this is our option
        setNotificationCode(notificationCode);

        // get loading prefixes ready
        final String prefix = getKeyPrefix();
        final String methodPrefix = prefix + METHOD_PREFIX;

        // Defaults to enabled when no key exists, but the check after the loop still turns it off
        // when no method key is set.
        setEnabled(configManager.getBoolean(prefix + ENABLED, true));
        // setMessage trims and maps null to an empty string, so a missing message key becomes an
        // empty message and counts as blank below.
        setMessage(configManager.getString(prefix + MESSAGE));
        // Without a stored subject the field keeps whatever value this object already held.
        if (configManager.propertyExists(prefix + SUBJECT)) {
            setSubject(configManager.getString(prefix + SUBJECT));
        }

        // Counts the methods read as enabled; a count of zero, or a blank message, disables the
        // option after the loop.
        int enabledMethods = 0;
        boolean enabled;
        for (NotificationMethod method : NotificationMethod.getEnumList()) {
            setNotificationMethodEnabled(method,
                    enabled = configManager.getBoolean(getMethodKey(methodPrefix, method), false));

            if (enabled)
                ++enabledMethods;
        }

        // big safety check to stop enabling opts that will never fire!
        if (enabledMethods == 0 || StringUtils.isBlank(getMessage()))
            setEnabled(false);

    }

    /**
     * True once the enabled key exists for the current code, which any save writes; the code must
     * be set before calling.
     */
    public boolean areDefaultsSaved(ConfigManager configManager) {
        final String prefix = getKeyPrefix();

        return configManager.propertyExists(prefix + ENABLED);
    }

    /**
     * Maps a denied reason to its notification code, so a reason named TOO_MANY_PAGES gives
     * print.too_many_pages.
     */
    public static String getNotificationCodeForPrintDenyReason(final PrintDeniedReasonEnum reason) {
        return "print." + reason.getName().toLowerCase();
    }

    private String getKeyPrefix() {
        return (KEY_PREFIX + getNotificationCode() + ".");
    }

    private String getMethodKey(final String prefix, final NotificationMethod method) {
        return prefix + method.getName().toLowerCase();
    }

    public boolean isNotificationMethodEnabled(final NotificationMethod method) {
        // A method with no entry yields false rather than failing on unboxing.
        Boolean b = methodsEnabled.get(method);
        return b != null && b;
    }

    public void setNotificationMethodEnabled(final NotificationMethod method, final boolean enabled) {
        methodsEnabled.put(method, enabled);
    }

    public List<NotificationMethod> getEnabledNotificationMethods() {
        // Result order follows NotificationMethod.getEnumList, not map order; the map size is only
        // a capacity hint.
        List<NotificationMethod> l = new ArrayList<>(methodsEnabled.size());

        l.addAll(
                NotificationMethod.getEnumList()
                        .stream()
                        .filter(this::isNotificationMethodEnabled)
                        .toList()
        );

        return l;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        this.message = StringUtils.trimToEmpty(msg);
    }

    public String getNotificationCode() {
        return notificationCode;
    }

    public void setNotificationCode(String notificationCode) {
        // Codes are trimmed and lowercased, so " Print.X " and "print.x" share the same config
        // keys.
        this.notificationCode = StringUtils.trimToEmpty(notificationCode).toLowerCase();
    }

    public void setSubject(@Nullable final String subject) {
        this.subject = subject;
    }

    @Nullable
    public String getSubject() {
        return subject;
    }

    public Object getReason() {
        return reason;
    }

    public void setReason(final Object reason) {
        this.reason = reason;
    }

    public void setShowSubject(final boolean showSubject) {
        this.showSubject = showSubject;
    }

    public boolean isShowSubject() {
        return showSubject;
    }

}

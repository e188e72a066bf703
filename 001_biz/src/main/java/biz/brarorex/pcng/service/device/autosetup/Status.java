/*
 * Holds one snapshot of an auto-setup task's progress: a status value, one or more progress
 * messages, an optional device id and an optional error. The error is stored untranslated and
 * turned into text for a given locale only when a caller asks for it.
 */
package biz.brarorex.pcng.service.device.autosetup;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public class Status {

    private final StatusEnum value;
    private final List<String> messages;
    @Nullable
    private final String deviceId;
    @Nullable
    private final AutoSetupError error;

    public Status(StatusEnum value, List<String> messages, @Nullable String deviceId, @Nullable AutoSetupError error) {
        this.value = value;
        this.messages = messages;
        this.deviceId = deviceId;
        this.error = error;
    }

    /**
     * Wraps a single message in a one-element list, so getLatestMessage and getMessages behave the
     * same as with the list constructor.
     */
    public Status(StatusEnum value, String message, @Nullable String deviceId, @Nullable AutoSetupError error) {
        this.value = value;
        this.messages = Collections.singletonList(message);
        this.deviceId = deviceId;
        this.error = error;
    }

    public StatusEnum getValue() {
        return value;
    }

    public String getLatestMessage() {
        // An empty message list gives an empty string rather than an index error.
        if (messages.size() < 1) {
            return "";
        }

        return messages.get(messages.size() - 1);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Nullable
    public String getDeviceId() {
        return deviceId;
    }

    @Nullable
    public String getLocalizedError(Locale locale) {
        // No error yields null, not an empty string, so callers can tell "no error" from a blank
        // message.
        if (error == null) {
            return null;
        }

        // Status.class is passed to the error as the class whose message bundle is used for the
        // lookup.
        return error.getErrorMessage(Status.class, locale);
    }

    @Nullable
    public String getLocalizedErrorResolution(Locale locale) {
        if (error == null) {
            return null;
        }

        return error.getResolution(Status.class, locale);
    }
}

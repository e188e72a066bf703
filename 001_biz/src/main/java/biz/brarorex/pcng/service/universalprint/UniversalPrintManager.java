package biz.brarorex.pcng.service.universalprint;

import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

public interface UniversalPrintManager {
    /**
     * Fallback base URL for the proxy, used whenever the configured server URL is blank.
     */
    String DEFAULT_UNIVERSAL_PRINT_URL = "https://localhost:9151";

    enum UniversalPrintStatus {
        DISABLED,
        NOT_CONFIGURED,
        RUNNING;

        /**
         * The message key is built from the constant name, so RUNNING looks up
         * "UniversalPrintManager.Status.RUNNING". Renaming a constant needs a matching message
         * entry.
         */
        public String getLocalizedDescription(Locale locale) {
            String key = "UniversalPrintManager.Status." + this.name();
            return Messages.getString(UniversalPrintManager.class, locale, key);
        }
    }

    /**
     * Returns the current status of Universal Print. In certain cases retrieving the status can
     * result in a database or external server request so this call should be used sparingly.
     *
     * @return result of simple status enumeration.
     */
    UniversalPrintStatus getStatus();

    /**
     * Quick call to determine if Universal Print is supposed to be active.
     *
     * It should be noted that this does not guarantee that Universal Print is currently available.
     * To check current status of Universal Print {@link #getStatus()} should be used.
     *
     * @return true if Universal Print has been enabled
     */
    boolean isEnabled();

    /**
     * Allows Universal Print support to be toggled on/off. Note that if the current state matches the passed
     * in parameter then this method is no-op. If the value differs then the "enabled/disabled" event is
     * logged to the central application log. If Universal Print is being enabled then this method will also
     * perform the addition steps required.
     *
     * This method is thread safe.
     *
     * @param enabled set if Universal Print should be enabled
     */
    void setEnabled(boolean enabled);
}

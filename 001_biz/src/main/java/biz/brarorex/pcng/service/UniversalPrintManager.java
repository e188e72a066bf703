/*
 * Declares the contract for reading and switching the Universal Print feature on or off, and for
 * reporting its three-state status with a localized label.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

public interface UniversalPrintManager {

    enum UniversalPrintStatus {
        DISABLED,
        /** Enabled but the service is not available */
        NOT_CONFIGURED,
        RUNNING;

        public String getLocalizedDescription(Locale userLocale) {
            // The message key is a fixed prefix plus the constant name, so RUNNING looks up
            // UniversalPrintManager.Status.RUNNING with no arguments.
            return Messages.getString(EmailPrintingManager.class, userLocale, "UniversalPrintManager.Status." + name(),
                    new String[0]);
        }
    }

    UniversalPrintStatus getStatus();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}

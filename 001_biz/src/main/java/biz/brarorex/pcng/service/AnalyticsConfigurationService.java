/*
 * Contract for an analytics on/off setting and an admin-notified flag.
 */
package biz.brarorex.pcng.service;

public interface AnalyticsConfigurationService {
    boolean isEnabled();

    void initialize(boolean enabled);

    void setEnabled(boolean enabled);

    boolean isAdminNotified();

    void adminNotified();
}

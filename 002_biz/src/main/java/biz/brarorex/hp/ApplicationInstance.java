package biz.brarorex.hp;

import java.util.Locale;

/**
 * The running application as seen by its agents and screens.
 */
interface ApplicationInstance {

    /**
     * @return the locale the application is set to use, or null to use the printer's language
     */
    Locale getLocaleOverride();

    /**
     * Whether the device is busy printing; set from the job count that JobCounter reports.
     */
    boolean isBusyPrinting();

    void setJobCount(int jobCount);

    int getJobCountTimeoutSecs();
}

/*
 * Shared string identifiers: an application-name prefix and the authentication app name built from
 * it, a registration ID, a node-name prefix, a personal account code, and job screen IDs.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

public interface CustomizationConstants {
    public static final String APP_NAME_PREFIX = "PaperCut";
    public static final String APP_NAME_AUTH = APP_NAME_PREFIX + " Authentication";
    public static final String REGISTATION_ID = "PAPERCUT";
    public static final String NODE_NAME_PREFIX = "PPCT";
    public static final String PERSONAL_ACCOUNT_CODE = "0";

    public static final String JOB_LIST_SCREEN_ID = "JobListScreen";
    public static final String JOB_DETAILS_PREFIX = "JobDetail";
}

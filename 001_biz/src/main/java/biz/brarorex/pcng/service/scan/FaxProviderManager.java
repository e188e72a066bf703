/*
 * Declares the fax provider service: listing providers, sending fax jobs, reading a provider's
 * contact list and checking a server connection, with static helpers that separate the single
 * "generic" provider from all others and mask secrets in settings JSON.
 */
package biz.brarorex.pcng.service.scan;

import com.papercut.server.lang.scan.fax.FaxContact;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public interface FaxProviderManager {

    String GENERIC_PROVIDER = "generic";

    String GENERIC_ID_EMAIL_SUFFIX = "emailSuffix";
    String GENERIC_ID_SERVER = "smtpServer";
    String GENERIC_ID_REJECT = "rejectUntrustedCertificates";
    String GENERIC_ID_ENCRYPTION = "encryption";
    String GENERIC_ID_PORT = "port";
    String GENERIC_ID_PASSWORD = "password";
    String GENERIC_ID_USERNAME = "username";

    String FAX_PROPERTY_PREFIX = "FaxProviderManagerImpl.label-";

    static boolean isBasicProvider(String provider) {
        return GENERIC_PROVIDER.equals(provider);
    }

    /**
     * Any name other than "generic", null included, counts as advanced, since equals on the
     * constant returns false for null.
     */
    static boolean isAdvancedProvider(String provider) {
        return !isBasicProvider(provider);
    }

    /**
     * Each "password" or "authToken" string value is replaced by three asterisks, and any spaces
     * after the colon become one; for example "password":"abc" turns into "password": "***".
     */
    static String filterPasswordJson(String json) {
        return json
                .replaceAll("\"password\": *\"[^\"]*\"", "\"password\": \"***\"")
                .replaceAll("\"authToken\": *\"[^\"]*\"", "\"authToken\": \"***\"");
    }

    List<FaxProvider> getProviders();

    void sendFaxJob(ScanFaxJob job) throws IllegalArgumentException, RuntimeException, InterruptedException;

    boolean isPhonebookSupported(String provider);

    List<FaxContact> getContactList(String provider, String userEmail, String filter, String settingsJSON) throws Exception;

    boolean isServerConnected(String connector, String settingsJson);

    String getLocalLabel(String id, String label, @Nullable Locale locale);

}

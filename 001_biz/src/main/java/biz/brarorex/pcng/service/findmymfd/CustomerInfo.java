/*
 * Builds, on first request, one CustomerInfoModel that describes this installation, then caches
 * it. The model holds the install id from configuration, version and edition from ApplicationInfo,
 * license status and organisation, the default locale and the DNS suffix of the local host.
 * DeviceInfoCollector attaches this same model to every device record, so these lookups run once
 * per bean rather than once per device. The model is set only while the cached field is null, so
 * later license or configuration changes never reach it.
 */
package biz.brarorex.pcng.service.findmymfd;

import biz.brarorex.pcng.domain.findmymfd.CustomerInfoModel;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomerInfo {
    private static final Logger logger = LoggerFactory.getLogger(CustomerInfo.class);

    private final LicenseManager licenseManager;
    private final ConfigManager configManager;
    private final ApplicationInfo applicationInfo;

    /**
     * Null until the first getCustomerInfoModel call, then holds the cached model for the life of
     * the bean.
     */
    private CustomerInfoModel customerInfoModel;

    @Autowired
    public CustomerInfo(final LicenseManager licenseManager,
                        final ConfigManager configManager) {
        this.licenseManager = licenseManager;
        this.configManager = configManager;
        this.applicationInfo = ApplicationInfo.getInstance();
    }

    private void createCustomerInfoModel() {
        final LicenseManager.License license = licenseManager.getLicenceWithoutChecks();
        customerInfoModel = new CustomerInfoModel.Builder().with(builder -> {
                builder.installId = configManager.getString("system.install-id");
                builder.versionMajor = applicationInfo.getMajorVersion();
                builder.versionMinor = applicationInfo.getMinorVersion();
                builder.versionPatch = applicationInfo.getPatchVersion();
                builder.buildNumber = getBuildId();
                // Edition and organisation type are enum constant names in lower case, so a
                // constant FOO is sent as "foo". orgType stays unset when the license carries no
                // organisation type.
                builder.edition = applicationInfo.getApplicationEdition().name().toLowerCase();
                if (license.getOrganizationType() != null) {
                    builder.orgType = license.getOrganizationType().name().toLowerCase();
                }
                builder.licenseStatus = license.getStatus().getName();
                builder.licenseOrgName = license.getOrganizationName();
                builder.systemLocale = Locale.getDefault().toString();
                builder.dnsSuffix = getDnsSuffix();
        }).build();
    }

    /**
     * Creates the model lazily on first call and returns the same instance on every later call.
     */
    CustomerInfoModel getCustomerInfoModel() {
        if (customerInfoModel == null) {
            createCustomerInfoModel();
        }
        return customerInfoModel;
    }

    /**
     * The build ID is held as a string. A value that does not parse as an int, such as "abc" or an
     * empty string, is logged and reported as -1 rather than failing the whole model.
     */
    private int getBuildId() {
        try {
            return Integer.parseInt(applicationInfo.getBuildID());
        } catch (final Exception exception) {
            logger.error("Build number not a number: {}", ApplicationInfo.getInstance().getBuildID());
            return -1;
        }
    }

    /**
     * Keeps everything after the first dot of the canonical host name, so host.corp.example.com
     * gives corp.example.com. A name with no dot gives an empty string, and so does a failed host
     * lookup.
     */
    private String getDnsSuffix() {
        try {
            final String domainName = InetAddress.getLocalHost().getCanonicalHostName();
            return StringUtils.substringAfter(domainName, ".");
        } catch (final UnknownHostException exception) {
            logger.error("Could not identify dns suffix: {}", exception.getMessage());
            return "";
        }
    }
}

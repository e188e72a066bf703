/*
 * Reports license state for the application server's health endpoints. getStatus combines the
 * license from LicenseManager with live counts of users, site servers, users with the advanced
 * client enabled and per-type device usage, pairing each count in use with its licensed allowance
 * in a LicenseStatus. healthCheck reduces the same license to healthy or unhealthy depending on
 * whether its status is VALID. Both methods are cached in healthStatusEvictAfter_Minute under keys
 * from healthStatusKeyGenerator, so repeated calls within the cache lifetime return an earlier
 * answer instead of querying again.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.status.LicenseStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserManager;

import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Provide the current status of the installed license
 */
@Component
@Profile("applicationServer")
public class LicenseReporter implements Reporter<LicenseStatus> {

    /**
     * Returned by getSelector to identify this reporter.
     */
    public static final String REPORTER_ID = "license";

    private final LicenseManager licenseManager;
    private final ServerManager serverManager;
    private final UserManager userManager;
    private final ExtDeviceManager extDeviceManager;

    @Autowired
    public LicenseReporter(
            LicenseManager licenseManager,
            ServerManager serverManager,
            UserManager userManager,
            ExtDeviceManager extDeviceManager
    ) {
        this.licenseManager = licenseManager;
        this.serverManager = serverManager;
        this.userManager = userManager;
        this.extDeviceManager = extDeviceManager;
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public LicenseStatus getStatus() {
        LicenseManager.License license = licenseManager.getLicence();
        // Each ObjectCountStatus pairs the amount in use (first) with the licensed amount
        // (second); the site server count uses the same listServers query as
        // SiteServerStatusReporter.
        return new LicenseStatus(
                isValid(license),
                license.getUpdatesExpiryDate(),
                license.getExpiryDate(),
                new LicenseStatus.ObjectCountStatus(
                        LicenseUtils.getNumberOfUsers(license),
                        license.getAvailableUsers()
                ),
                new LicenseStatus.ObjectCountStatus(
                        serverManager.listServers(ServerTypeEnum.SITE, true, false).size(),
                        license.getAvailableSiteServers()
                ),
                new LicenseStatus.ObjectCountStatus(
                        userManager.getUsersWithAdvancedClientEnabled().size(),
                        license.getLicensedAdvancedClients()
                ),
                getDeviceStatuses(license),
                license.getLicensedPackKeys()
        );
    }

    private boolean isValid(LicenseManager.License license) {
        // Calling equals on the constant means a null status simply counts as invalid, as does
        // every status other than VALID.
        return LicenseManager.LicenseStatusEnum.VALID.equals(license.getStatus());
    }

    private HashMap<String, LicenseStatus.ObjectCountStatus> getDeviceStatuses(LicenseManager.License license) {
        // Keys are the device type name with everything up to and including "EXT_" removed, so a
        // type "EXT_FOO" is reported under "FOO".
        HashMap<String, LicenseStatus.ObjectCountStatus> devices = new HashMap<>();
        for (ExtDeviceType extDeviceType : ExtDeviceTypes.getTypes()) {
            String licenseKey = extDeviceType.getLicenseExtraKey();
            devices.put(
                    StringUtils.substringAfter(extDeviceType.getType(), "EXT_"),
                    new LicenseStatus.ObjectCountStatus(
                            extDeviceManager.getDeviceLicenseInUse(licenseKey),
                            license.getExtraValue(licenseKey, 0)
                    )
            );
        }
        return devices;
    }

    @Override
    public String getSelector() {
        return REPORTER_ID;
    }

    @Override
    public boolean requiresDatabaseConnection() {
        // Only called from app server which must be able to reach the db
        return true;
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public HealthCheck healthCheck() {
        LicenseManager.License license = licenseManager.getLicence();
        // The unhealthy message includes the license status name, for example "Invalid license
        // status: " followed by that name.
        return isValid(license) ?
                healthy(healthCheckDescription()) :
                unhealthy("Invalid license status: " + license.getStatus().getName(), healthCheckDescription(), null, true);
    }

    private String healthCheckDescription() {
        // States the HTTP mapping for the health URL: 200 when the license is valid, 500
        // otherwise.
        return "This URL returns HTTP status code 200 if all licenses are valid and HTTP status code 500 if any license is not valid.";
    }
}

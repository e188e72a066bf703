/*
 * Compares the license in force with the current usage it covers. getStatus pairs a used count
 * with a licensed count for users, site servers, advanced client users and each external device
 * type, and adds the update and license expiry dates and the licensed pack keys. The device counts
 * are keyed by type name without the "EXT_" prefix. healthCheck passes only when the license
 * status is VALID, and a failure is reported as critical.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.Printer;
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
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("applicationServer")
public class LicenseReporter implements Reporter<LicenseStatus> {

    public static final String REPORTER_ID = "license";

    private final LicenseManager licenseManager;
    private final ServerManager serverManager;
    private final UserManager userManager;
    private final ExtDeviceManager extDeviceManager;

    @Autowired
    public LicenseReporter(final LicenseManager licenseManager,
                           final ServerManager serverManager,
                           final UserManager userManager,
                           final ExtDeviceManager extDeviceManager) {
        this.licenseManager = licenseManager;
        this.serverManager = serverManager;
        this.userManager = userManager;
        this.extDeviceManager = extDeviceManager;
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public LicenseStatus getStatus() {
        // The license is read once so that every figure in the report comes from the same license
        // object.
        final LicenseManager.License l = licenseManager.getLicence();
        return new LicenseStatus(
                isValid(l),
                l.getUpdatesExpiryDate(),
                l.getExpiryDate(),
                new LicenseStatus.ObjectCountStatus(LicenseUtils.getNumberOfUsers(l), l.getAvailableUsers()),
                new LicenseStatus.ObjectCountStatus(serverManager.listServers(ServerTypeEnum.SITE, true, false).size(), l.getAvailableSiteServers()),
                new LicenseStatus.ObjectCountStatus(userManager.getUsersWithAdvancedClientEnabled().size(), l.getLicensedAdvancedClients()),
                getDeviceStatuses(l),
                l.getLicensedPackKeys());
    }

    private boolean isValid(final LicenseManager.License l) {
        // Any status other than VALID counts as invalid.
        return LicenseManager.LicenseStatusEnum.VALID.equals(l.getStatus());
    }

    private HashMap<String, LicenseStatus.ObjectCountStatus> getDeviceStatuses(LicenseManager.License l) {
        final HashMap<String, LicenseStatus.ObjectCountStatus> statuses = new HashMap<>();
        // All devices are loaded once and reused for each device type's in-use count, not reloaded
        // per type.
        final List<Printer> devices = extDeviceManager.getAllDevices();
        for (ExtDeviceType extDeviceType : ExtDeviceTypes.getTypes()) {
            final String licenseKey = extDeviceType.getLicenseExtraKey();
            // substringAfter gives an empty string when "EXT_" is absent, so such a type would be
            // stored under the empty key. For example, "EXT_ABC" is stored under "ABC".
            statuses.put(StringUtils.substringAfter(extDeviceType.getType(), "EXT_"),
                    new LicenseStatus.ObjectCountStatus(extDeviceManager.getDeviceLicenseInUse(licenseKey, devices),
                            l.getExtraValue(licenseKey, 0)));
        }
        return statuses;
    }

    @Override
    public String getSelector() {
        return REPORTER_ID;
    }

    @Override
    public boolean requiresDatabaseConnection() {
        return true;
    }

    /**
     * The health check is successful if the license is valid.
     */
    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public HealthCheck healthCheck() {
        final LicenseManager.License l = licenseManager.getLicence();
        // A failure is critical and its message includes the license status name, while the
        // description text is the same for both outcomes.
        return isValid(l) ? healthy(healthCheckDescription()) :
                unhealthy("Invalid license status: " + l.getStatus().getName(), healthCheckDescription(), null, true);
    }

    private String healthCheckDescription() {
        return "This URL returns HTTP status code 200 if all licenses are valid and HTTP status code 500 if any license is not valid.";
    }
}

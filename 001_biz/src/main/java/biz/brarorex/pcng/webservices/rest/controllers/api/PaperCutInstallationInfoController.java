/*
 * Serves a GET endpoint that returns a JSON snapshot of the installation and the calling user. The
 * snapshot covers licence holder and type, trial status, version and edition, install and expiry
 * instants, licence ID, a per-user identifier and the usage-sharing flag. Each request first
 * passes the admin UI security check, and a rejection yields 401 with a null body. Otherwise the
 * licence is read, the visiting user's name is resolved to a numeric id, and values from the
 * licence, config manager, application info and analytics service are combined into one immutable
 * PaperCutInfo.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.AnalyticsConfigurationService;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.services.WebVisit;
import biz.brarorex.pcng.web.util.WebUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.papercut.server.lang.service.ServiceException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;

import java.time.Instant;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PaperCutInstallationInfoController {
    private static final Logger logger = LoggerFactory.getLogger(PaperCutInstallationInfoController.class);

    private final WebVisit webVisit;
    private final LicenseManager licenseManager;
    private final ConfigManager configManager;
    private final AnalyticsConfigurationService analyticsService;
    private final UserManager userManager;

    @Autowired
    public PaperCutInstallationInfoController(final WebVisit webVisit,
                                                final LicenseManager licenseManager,
                                                final ConfigManager configManager,
                                                final AnalyticsConfigurationService analyticsService,
                                                final UserManager userManager) {
        this.webVisit = webVisit;
        this.licenseManager = licenseManager;
        this.configManager = configManager;
        this.analyticsService = analyticsService;
        this.userManager = userManager;
    }

    /**
     * There are no getters, so ANY field visibility makes Jackson serialize these final fields
     * directly, and the field names become the JSON keys.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    static class PaperCutInfo {

        final String orgName;
        final LicenseManager.License.OrganizationType orgType;
        final boolean trial;
        final String userID;
        final String customerRefNo;
        final String version;
        final ApplicationEdition edition;
        final Instant installDate;
        final String licenseId;
        final Instant expiryDate;
        final boolean shareUsageData;

        PaperCutInfo(
                final String orgName,
                final LicenseManager.License.OrganizationType orgType,
                final boolean isTrialLicense,
                final String userID,
                final String customerRefNo,
                final String version,
                final ApplicationEdition edition,
                final Date installDate,
                final String licenseId,
                final Date expiryDate,
                final boolean shareUsageData) {
            this.orgName = orgName;
            this.orgType = orgType;
            this.trial = isTrialLicense;
            this.userID = userID;
            this.customerRefNo = customerRefNo;
            this.version = version;
            this.edition = edition;
            // The Date inputs are turned into Instants here, and a null date stays null instead of
            // failing on toInstant().
            this.installDate = installDate == null ? null : installDate.toInstant();
            this.expiryDate = expiryDate == null ? null : expiryDate.toInstant();
            this.licenseId = licenseId;
            this.shareUsageData = shareUsageData;
        }
    }

    @GetMapping(path = "/rest/internal/papercut-installation-info")
    public ResponseEntity<PaperCutInfo> getPaperCutInfo(final HttpServletRequest request,
                                                        final HttpServletResponse response) {
        logger.debug("Check request permissions: {} {} {} {}",
                request.getRemoteHost(), request.getProtocol(), request.getMethod(), request.getRequestURI());
        // The access check runs before any licence or user lookup, so a rejected caller triggers
        // no service reads.
        if (!isResourceAccessAllowed(request, response)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(null);
        }
        final ApplicationInfo applicationInfo = ApplicationInfo.getInstance();
        final LicenseManager.License license = licenseManager.getLicenceWithoutChecks();
        // The user comes from the web visit tied to this request, and an unknown user name throws
        // ServiceException, so the request fails rather than returning partial info.
        long userId = userManager.getUserIdFromUserName(webVisit.getVisit(request).getUserName())
                .orElseThrow(() -> new ServiceException("Could not find user"));

        return ResponseEntity.ok(new PaperCutInfo(
                license.getOrganizationName(),
                configManager.getOrgType(),
                license.isTrialLicense(),
                configManager.getString("system.install-id") + "_" + userId,
                license.getCustomerReferenceNo(),
                applicationInfo.getVersion(),
                applicationInfo.getApplicationEdition(),
                configManager.getInstallDate(),
                license.getUniqueID(),
                license.getExpiryDate(),
                analyticsService.isEnabled()
        ));
    }

    /**
     * The security helper reports rejection by throwing WebApplicationException, so this method
     * turns that exception into false and a normal return into true.
     */
    private boolean isResourceAccessAllowed(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            WebUtils.validateAdminUISecurityAndConfigureRequest(request,  response, false);
            return true;
        } catch (final WebApplicationException ex) {
            return false;
        }
    }

}

/*
 * Flattens a license, application info, configuration, server settings and platform details into
 * one read-only value for the REST layer. The constructor copies or derives every value once, so
 * the getters only return stored fields. Each input object is read only while the constructor
 * runs, except the warnings list, which is kept and handed out as given. The support email depends
 * on the license's support state at build time, so a new instance is needed to reflect later
 * changes.
 */
package biz.brarorex.pcng.webservices.rest.model;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.PlatformInfo;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class ApplicationLicense {

    private final String applicationName;
    private final String applicationFullVersion;
    private final String supportInformationUrl;
    /**
     * Licensed user allowance; usersUsed holds the current count computed by LicenseUtils, so the
     * two can be compared.
     */
    private final int users;
    private final int usersUsed;
    private final int releaseStations;
    private final String orgName;
    private final String orgType;
    private final String installDate;
    private final Date supportExpiryDate;
    private final String supportId;
    private final String customerReferenceNo;
    private final Collection<String> modules;
    private final String databaseType;
    private final String platformInfo;
    private final String supportEmail;
    private final List<ApplicationLicenceWarning> warnings;

    public ApplicationLicense(
            ApplicationInfo appInfo,
            LicenseManager.License license,
            ConfigManager configManager,
            ServerConfig serverConfig,
            PlatformInfo platformInformation,
            String supportInfoUrl,
            List<ApplicationLicenceWarning> warnings
    ) {

        this.applicationFullVersion = appInfo.getApplicationName();
        this.applicationName = appInfo.getDisplayVersion();
        this.users = license.getNumberOfLicensedUsers();
        this.usersUsed = LicenseUtils.getNumberOfUsers(license);
        this.releaseStations = license.getLicensedReleaseStations();
        this.orgName = license.getOrganizationName();
        this.customerReferenceNo = license.getCustomerReferenceNo();
        // An absent organization type becomes an empty string rather than null, so the field
        // always holds text.
        this.orgType = license.getOrganizationType() != null ? license.getOrganizationType().name() : "";
        // The install date is fetched once and fed to both the formatted date and the support id,
        // so the two stay consistent.
        Date installDate = configManager.getInstallDate();
        this.installDate = license.getFormattedInstallDate(installDate);
        this.supportExpiryDate = license.getSupportExpiryDate();
        this.supportId = license.getSupportId(installDate);
        // Premium support email is chosen only when an expiry date exists and has not passed; a
        // license with no expiry date gets the standard address.
        if (license.getSupportExpiryDate() != null && !license.hasSupportExpired()) {
            this.supportEmail = appInfo.getPremiumSupportEmail();
        } else {
            this.supportEmail = appInfo.getSupportEmail();
        }
        // Modules are commons-lang Enum values, stored by name so the result holds plain strings.
        this.modules = license.getLicensedModules().stream().map(org.apache.commons.lang.enums.Enum::getName)
                .collect(Collectors.toList());
        this.databaseType = serverConfig.getDatabaseType().toString();
        this.platformInfo = platformInformation.toString();
        this.supportInformationUrl = supportInfoUrl;
        // The caller's list is stored as is, so later changes to it show through getWarnings.
        this.warnings = warnings;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationFullVersion() {
        return applicationFullVersion;
    }

    public String getSupportInformationUrl() {
        return supportInformationUrl;
    }

    public int getUsers() {
        return users;
    }

    public int getUsersUsed() {
        return usersUsed;
    }

    public int getReleaseStations() {
        return releaseStations;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getCustomerReferenceNo() {
        return customerReferenceNo;
    }

    public String getOrgType() {
        return orgType;
    }

    public String getInstallDate() {
        return installDate;
    }

    public Date getSupportExpiryDate() {
        return supportExpiryDate;
    }

    public Collection<String> getModules() {
        return modules;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public String getPlatformInfo() {
        return platformInfo;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportId() {
        return supportId;
    }

    public List<ApplicationLicenceWarning> getWarnings() {
        return warnings;
    }

}

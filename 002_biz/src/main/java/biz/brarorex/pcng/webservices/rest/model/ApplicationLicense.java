/*
 * Holds a snapshot of application and licence details, gathered once in the constructor and then
 * exposed through getters. The values come from ApplicationInfo, the licence, ConfigManager,
 * ServerConfig and PlatformInfo. Several values are derived rather than copied: an organisation
 * type name or an empty string, an install date formatted by the licence, a support id computed
 * from that date, a premium or standard support email chosen by support expiry, and module names
 * taken from licence enum entries.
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

  /**
   * Constructor.
   * @param appInfo app information
   * @param license license details
   * @param configManager configuration manager, used for the install date
   * @param serverConfig server configuration, used for the database type
   * @param platformInformation platform information
   * @param supportInfoUrl URL where users can find information about getting support
   * @param warnings list of warnings to be displayed
   */
  public ApplicationLicense(
      final ApplicationInfo appInfo,
      final LicenseManager.License license,
      final ConfigManager configManager,
      final ServerConfig serverConfig,
      final PlatformInfo platformInformation,
      final String supportInfoUrl,
      final List<ApplicationLicenceWarning> warnings) {

    this.applicationFullVersion = appInfo.getApplicationName();
    this.applicationName = appInfo.getDisplayVersion();
    this.users = license.getNumberOfLicensedUsers();
    // users is the licensed count, while usersUsed is worked out from the licence by LicenseUtils.
    this.usersUsed = LicenseUtils.getNumberOfUsers(license);
    this.releaseStations = license.getLicensedReleaseStations();
    this.orgName = license.getOrganizationName();
    this.customerReferenceNo = license.getCustomerReferenceNo();
    // A missing organisation type becomes "" rather than null.
    this.orgType =
        (license.getOrganizationType() != null) ? license.getOrganizationType().name() : "";
    // The install date is read once and feeds both the formatted date and the support id, so both
    // come from the same value.
    final Date installDate = configManager.getInstallDate();
    this.installDate = license.getFormattedInstallDate(installDate);
    this.supportExpiryDate = license.getSupportExpiryDate();
    this.supportId = license.getSupportId(installDate);

    // The premium address is used only when an expiry date exists and has not passed; no expiry
    // date or a past one gives the standard address.
    if (license.getSupportExpiryDate() != null
        && !license.hasSupportExpired()) {
      this.supportEmail =  appInfo.getPremiumSupportEmail();
    } else {
      this.supportEmail = appInfo.getSupportEmail();
    }

    // Each licensed module becomes its commons-lang Enum name, in the order the licence's
    // collection streams them.
    this.modules = license.getLicensedModules().stream()
        .map(org.apache.commons.lang.enums.Enum::getName)
        .collect(Collectors.toList());
    this.databaseType = serverConfig.getDatabaseType();
    // Only the string form of the platform information is kept.
    this.platformInfo = platformInformation.toString();
    this.supportInformationUrl = supportInfoUrl;
    // The caller's list reference is stored as is, so later changes to that list show through
    // getWarnings.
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

/*
 * Serves a JSON description of the running server at an internal path: version parts, whether it
 * is the primary (app) or a site server, install id, licensed organization name, the usage-data
 * sharing flag and a sign-in settings block. Version, server type and install id are captured once
 * when the controller is built, while the organization name, analytics flag and sign-in setting
 * are read again on every request. The nested holder classes use field-visibility auto-detection
 * so Jackson serializes their final fields directly, with field names becoming the JSON keys.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AnalyticsConfigurationService;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.github.zafarkhaja.semver.Version;
import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ServerInfoController {

  private static final Logger logger = LoggerFactory.getLogger(ServerInfoController.class);

  public static final String PATH = "/internal/server-info";

  private final ConfigManager configManager;
  private final AnalyticsConfigurationService analyticsService;

  /**
   * Fixed for the controller's lifetime; each request only reformats it into a VersionInfo.
   */
  private final Version version;
  private final ServerTypeEnum serverType;
  private final String sysInstallId;

  private final LicenseManager licenseManager;

  @JsonAutoDetect(fieldVisibility = Visibility.ANY)
  private static class VersionInfo {
    final int major;
    final int minor;
    final int patch;
    final long build;
    final String suffix;

    private VersionInfo(
        final int major,
        final int minor,
        final int patch,
        final long build,
        final String suffix) {
      this.major = major;
      this.minor = minor;
      this.patch = patch;
      this.build = build;
      this.suffix = suffix;
    }

    /**
     * Splits a semantic version into its parts, e.g. "1.2.3-beta+45" gives major 1, minor 2, patch
     * 3, suffix "beta" and build 45.
     */
    static VersionInfo from(final Version version) {
      return new VersionInfo(
          version.getMajorVersion(),
          version.getMinorVersion(),
          version.getPatchVersion(),
          getBuildId(version.getBuildMetadata()),
          version.getPreReleaseVersion());
    }

    /**
     * Build metadata must be a plain number to be used; anything else, e.g. "abc", is logged and
     * reported as build 0 rather than failing the request.
     */
    private static long getBuildId(final String id) {
      try {
        return Long.parseLong(id);
      } catch (NumberFormatException e) {
        // The outer braces are literal, so the id is logged wrapped in braces, e.g. {abc}.
        logger.warn("Build ID, {{}}, is not numerical!", id);
        return 0;
      }
    }
  }

  @JsonAutoDetect(fieldVisibility = Visibility.ANY)
  private static class AuthConfig {
    final boolean signInWithGoogle;

    AuthConfig(final boolean signInWithGoogle) {
      this.signInWithGoogle = signInWithGoogle;
    }
  }

  @JsonAutoDetect(fieldVisibility = Visibility.ANY)
  private static class Config {
    final AuthConfig authentication;

    Config(final AuthConfig authentication) {
      this.authentication = authentication;
    }
  }

  /**
   * Constant names are lowercase because Jackson writes an enum by its name, so the JSON value is
   * exactly "app" or "site".
   */
  enum ServerType {
    app,
    site;

    /**
     * Only a primary server maps to app; every other server type is reported as site.
     */
    static ServerType from(ServerTypeEnum serverTypeEnum) {
      if (serverTypeEnum.isPrimary()) {
        return app;
      }
      return site;
    }
  }

  @JsonAutoDetect(fieldVisibility = Visibility.ANY)
  private static class ServerInfo {
    final VersionInfo version;
    final ServerType serverType;
    final String sysInstallId;
    final String orgName;
    final boolean shareUsageData;
    final Config config;

    ServerInfo(
        VersionInfo versionInfo,
        ServerType serverType,
        String sysInstallId,
        String orgName,
        boolean analyticsEnabled,
        Config config) {
      this.version = versionInfo;
      this.serverType = serverType;
      this.sysInstallId = sysInstallId;
      this.orgName = orgName;
      // The constructor's analyticsEnabled value is exposed under the JSON key shareUsageData.
      this.shareUsageData = analyticsEnabled;
      this.config = config;
    }
  }

  /**
   * Spring builds the controller through this constructor, which takes the version and server
   * config from their application-wide singletons and delegates to the constructor below.
   */
  @Autowired
  private ServerInfoController(
      final ConfigManager configManager,
      final LicenseManager licenseManager,
      final AnalyticsConfigurationService analyticsService) {
    this(
        ApplicationInfo.getInstance().getVersionObject(true),
        ServerConfig.getInstance(),
        configManager,
        licenseManager,
        analyticsService);
  }

  @VisibleForTesting
  ServerInfoController(
      final Version version,
      final ServerConfig serverConfig,
      final ConfigManager configManager,
      final LicenseManager licenseManager,
      final AnalyticsConfigurationService analyticsService) {
    this.configManager = configManager;
    this.analyticsService = analyticsService;
    this.version = version;
    this.serverType = serverConfig.getServerType();
    // Read once here, so a later change to the install id setting is not seen until the controller
    // is rebuilt.
    this.sysInstallId = configManager.getString("system.install-id");
    this.licenseManager = licenseManager;
  }

  /**
   * Each call assembles a new response, so licence, analytics and sign-in values reflect their
   * current state.
   */
  @GetMapping(
      path = PATH,
      produces = MediaType.APPLICATION_JSON_VALUE)
  public ServerInfo getServerInfo() {
    return new ServerInfo(
        VersionInfo.from(this.version),
        ServerType.from(serverType),
        sysInstallId,
        this.licenseManager.getLicenceWithoutChecks().getOrganizationName(),
        analyticsService.isEnabled(),
        config());
  }

  /**
   * Google sign-in is reported as enabled when the setting is absent, because the lookup defaults
   * to true.
   */
  private Config config() {
    return new Config(
        new AuthConfig(
            configManager.getBooleanWithDefault(
                "mobility-print.sign-in-with-google.enabled", true)));
  }
}

/*
 * Serves a GET endpoint that returns JSON describing this server. It reports the version split
 * into numeric parts, whether the server is primary ("app") or not ("site"), the system install
 * id, the organization name, the usage-sharing flag and two authentication flags. Version, server
 * type and install id are captured once at construction, while the organization name, analytics
 * flag and auth flags are read on each request. Spring uses the private autowired constructor,
 * which gets version and server config from singletons, and the package-visible constructor lets
 * tests pass them in.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AnalyticsConfigurationService;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.github.zafarkhaja.semver.Version;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Longs;

import java.util.Optional;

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
    private final Version version;
    private final ServerTypeEnum serverType;
    private final String sysInstallId;

    private final LicenseManager licenseManager;

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private record VersionInfo(
            long major,
            long minor,
            long patch,
            long build,
            String suffix
    ) {
        /**
         * Copies the three numeric parts directly, parses build metadata as a number and uses the
         * pre-release text as the suffix. For example, 1.2.3-beta+456 gives 1, 2, 3, 456 and
         * "beta", and with no metadata or pre-release the build is 0 and the suffix is "".
         */
        static VersionInfo from(final Version version) {
            return new VersionInfo(
                    version.majorVersion(),
                    version.minorVersion(),
                    version.patchVersion(),
                    getBuildId(version.buildMetadata().orElse("")),
                    version.preReleaseVersion().orElse("")
            );
        }

        /**
         * Longs.tryParse returns null for non-numeric or out-of-range text, which maps to 0, so
         * "abc" or "" gives a build of 0 instead of an exception.
         */
        private static long getBuildId(final String id) {
            return Optional.ofNullable(Longs.tryParse(id)).orElse(0L);
        }
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private record AuthConfig(
            boolean signInWithGoogle,
            boolean unifiedAuthEnabled
    ) {}

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private record Config(
            AuthConfig authentication
    ) {}

    /**
     * The lower-case constant names are what appears in the JSON, since Jackson writes enums by
     * name.
     */
    enum ServerType {
        app,
        site;

        /**
         * Any server type that is not primary is reported as site.
         */
        static ServerType from(final ServerTypeEnum serverTypeEnum) {
            if (serverTypeEnum.isPrimary()) {
                return app;
            }
            return site;
        }
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private record ServerInfo(
            VersionInfo version,
            ServerType serverType,
            String sysInstallId,
            String orgName,
            boolean shareUsageData,
            Config config
    ) {}

    @Autowired
    private ServerInfoController(final ConfigManager configManager,
                                 final LicenseManager licenseManager,
                                 final AnalyticsConfigurationService analyticsService) {
        this(ApplicationInfo.getInstance().getVersionObject(true),
                ServerConfig.getInstance(), configManager, licenseManager, analyticsService);
    }

    @VisibleForTesting
    ServerInfoController(final Version version, final ServerConfig serverConfig, final ConfigManager configManager,
                                        final LicenseManager licenseManager, final AnalyticsConfigurationService analyticsService) {
        this.configManager = configManager;
        this.analyticsService = analyticsService;
        this.version = version;
        serverType = serverConfig.getServerType();
        // The install id is read only once here, so a later config change is not reflected by this
        // instance.
        sysInstallId = configManager.getString("system.install-id");
        this.licenseManager = licenseManager;
    }

    @GetMapping(
            path = PATH,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ServerInfo getServerInfo() {
        // The licence is fetched on every call, so the organization name follows licence changes.
        return new ServerInfo(
                VersionInfo.from(version),
                ServerType.from(serverType),
                sysInstallId,
                licenseManager.getLicenceWithoutChecks().getOrganizationName(),
                analyticsService.isEnabled(),
                config()
        );
    }

    /**
     * When the keys are unset, the sign-in flag defaults to true and unified authentication
     * defaults to false.
     */
    private Config config() {
        return new Config(
                new AuthConfig(
                        configManager.getBooleanWithDefault("mobility-print.sign-in-with-google.enabled", true),
                        configManager.getBooleanWithDefault("auth.unified.enabled", false)
                )
        );
    }
}

/*
 * Reports job-ticketing state: whether its version file exists under the install home in either of
 * two directory names, whether a print room registration arrived recently, and whether a given
 * user may use it. handlePrintRoomRegistration, called by JarrahPrintRoomRegistration after each
 * registration, writes a true flag into a six-minute cache, and isRunning reads it back, so
 * running stays true only while registrations keep arriving.
 */
package biz.brarorex.pcng.service.jarrah;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.StringDataUtils;

import com.google.api.client.util.Objects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JarrahStatus {
    private static final String RUNNING_KEY = "running";

    // Indicates application version.
    private static final String INSTALL_FILE = ".version";
    private static final String OLD_INSTALL_DIR = "project-jarrah";
    private static final String INSTALL_DIR = "job-ticketing";

    private final Cache<String, Boolean> statusCache;
    private final ServerConfig serverConfig;
    private final ConfigManager configManager;
    private final UserManager userManager;

    @Autowired
    public JarrahStatus(final ServerConfig serverConfig, final ConfigManager configManager, final UserManager userManager){
        this.serverConfig = serverConfig;
        this.configManager = configManager;
        this.userManager = userManager;
        // Expiry counts from the last put, so every registration restarts the six-minute window.
        this.statusCache = CacheBuilder.newBuilder().expireAfterWrite(6, TimeUnit.MINUTES).build();
    }

    // Check if job-ticketing has been installed.
    public boolean isInstalled(){
        // Check for the new install
        boolean newInstall = Files.exists(Paths.get(serverConfig.getInstallHome(), INSTALL_DIR, INSTALL_FILE));
        // Check for the old install
        boolean oldInstall = Files.exists(Paths.get(serverConfig.getInstallHome(), OLD_INSTALL_DIR, INSTALL_FILE));
        // Either directory counts, so an install under the older directory name is still reported
        // as installed.
        return newInstall || oldInstall;
    }

    public boolean isRunning(){
        // An absent or expired entry yields null, which Objects.equal turns into false instead of
        // failing on unboxing.
        return Objects.equal(statusCache.getIfPresent(RUNNING_KEY), true);
    }

    public void handlePrintRoomRegistration() {
        statusCache.put(RUNNING_KEY, true);
    }

    @Transactional
    public boolean userAccessEnabled(final User user) {
        // With the feature disabled, access is denied whatever the group setting holds.
        if(configManager.getBoolean("user.job-ticketing.enabled")){
            List<String> accessToUserGroups = StringDataUtils.stringToListOfStrings(configManager.getLongString("user.job-ticketing.limit-access-to-groups", ""));

            // An empty group list means access is not limited to groups, so every user is allowed.
            if(accessToUserGroups.isEmpty()){
                return true;
            }

            // The user needs membership in at least one listed group, and anyMatch stops at the
            // first match.
            return accessToUserGroups.stream()
                    .anyMatch(groupName -> userManager.isUserMemberOfGroup(user, groupName));
        }
        return false;
    }
}

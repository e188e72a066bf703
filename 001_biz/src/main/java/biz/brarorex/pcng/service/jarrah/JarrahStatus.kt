/*
 * Spring service that reports on the job-ticketing component: whether it is installed, whether it
 * is running, and whether a user may use it. It counts as installed when a version file exists
 * under either of two directories in the install home. Running status is a cache entry that
 * handlePrintRoomRegistration writes. isRunning turns false once that entry is more than six
 * minutes old, unless registration is repeated.
 */
package biz.brarorex.pcng.service.jarrah

import biz.brarorex.pcng.domain.User
import biz.brarorex.pcng.server.ServerConfig
import biz.brarorex.pcng.service.ConfigManager
import biz.brarorex.pcng.service.UserManager
import biz.brarorex.pcng.util.StringDataUtils

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder

import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class JarrahStatus(
        @Autowired private val serverConfig: ServerConfig,
        @Autowired private val configManager: ConfigManager,
        @Autowired private val userManager: UserManager
) {
    /**
     * Entries expire six minutes after the last write, and reads do not extend them.
     */
    private val statusCache: Cache<String, Boolean> = CacheBuilder.newBuilder().expireAfterWrite(6, TimeUnit.MINUTES)
            .build<String, Boolean>()

    fun isInstalled(): Boolean {
        val installVersionFile1 = Paths.get(serverConfig.installHome, INSTALL_DIR, INSTALL_FILE)
        val installVersionFile2 = Paths.get(serverConfig.installHome, OLD_INSTALL_DIR, INSTALL_FILE)

        return Files.exists(installVersionFile1) || Files.exists(installVersionFile2)
    }

    fun isRunning(): Boolean {
        // A missing or expired entry yields null, which does not equal true.
        return statusCache.getIfPresent(RUNNING_KEY) == true
    }

    fun handlePrintRoomRegistration() {
        statusCache.put(RUNNING_KEY, true)
    }

    /**
     * Access is denied whenever ticketing is disabled. When it is enabled, an empty group list
     * grants access to every user. Otherwise the user must belong to at least one listed group.
     */
    @Transactional
    fun userAccessEnabled(user: User): Boolean {
        if (configManager.getBoolean("user.job-ticketing.enabled")) {
            val accessToUserGroups = StringDataUtils.stringToListOfStrings(
                    configManager.getLongString("user.job-ticketing.limit-access-to-groups", ""))
            if (accessToUserGroups.isEmpty()) return true

            // anyMatch stops at the first group the user belongs to.
            if (accessToUserGroups.stream().anyMatch { s ->
                        userManager.isUserMemberOfGroup(user, s)
                    }) return true
        }
        return false
    }

    companion object {
        private const val RUNNING_KEY = "running"
        private const val INSTALL_FILE = ".version"
        private const val OLD_INSTALL_DIR = "project-jarrah"
        private const val INSTALL_DIR = "job-ticketing"
    }
}

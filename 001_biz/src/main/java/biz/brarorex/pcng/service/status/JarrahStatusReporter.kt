/*
 * Reports the health of the Job Ticketing service, and only under the applicationServer profile.
 * getStatus runs healthCheck and wraps its status and message, together with an admin link, into a
 * JarrahStatusInfo. healthCheck asks JarrahStatus whether the service is installed, and then
 * whether it is running, which gives three possible outcomes.
 */
package biz.brarorex.pcng.service.status

import biz.brarorex.pcng.domain.status.Status
import biz.brarorex.pcng.service.ConfigManager
import biz.brarorex.pcng.service.jarrah.JarrahStatus
import biz.brarorex.pcng.web.util.WebUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Profile
import org.springframework.stereotype.Component

@Component
@Profile("applicationServer")
class JarrahStatusReporter(
    @Autowired val jarrahStatus: JarrahStatus,
    @Autowired val configManager: ConfigManager
) : Reporter<JarrahStatusReporter.JarrahStatusInfo> {

    data class JarrahStatusInfo(
        val status: HealthStatus
    ) : Status

    override fun getStatus(): JarrahStatusInfo {
        return JarrahStatusInfo(healthCheck().let { hc ->
            HealthStatus(hc.status, adminLink, hc.message)
        })
    }

    override fun getSelector(): String = "job-ticketing"

    override fun requiresDatabaseConnection(): Boolean = false

    /**
     * The three cases: installed and running is healthy. Installed but not running is unhealthy,
     * with a message naming the admin link and true as the last argument. Not installed is
     * unhealthy, with false as the last argument.
     */
    override fun healthCheck(): HealthCheck {
        return if (jarrahStatus.isInstalled()) {
            if (jarrahStatus.isRunning()) {
                healthy(healthCheckDescription())
            } else {
                unhealthy(errorMessage(), healthCheckDescription(), null, true)
            }
        } else {
            unhealthy(notInstalledMessage(), healthCheckDescription(), null, false)
        }
    }

    data class HealthStatus(
        val status: String,
        val adminLink: String,
        val message: String?
    )

    private fun healthCheckDescription(): String {
        val propString =
            "This URL returns an HTTP status code 200 if the Job Ticketing service is running and 500 if the Job Ticketing service is in error, or not contactable in the last 6 minutes, or not installed.";
        /**
         * String.format is called with no arguments, and the text holds no format specifiers, so
         * the text comes back unchanged.
         */
        return java.lang.String.format(propString);
    }

    private fun errorMessage(): String {
        return "$adminLink requires attention. "
    }

    private fun notInstalledMessage(): String {
        return "Job Ticketing is not installed.";
    }

    /**
     * Recomputed on every read, so getStatus checks isInstalled again here. If installed, it gives
     * the user-facing server base URL followed by /job-ticketing/operator/rooms; otherwise it
     * gives "NA".
     */
    private val adminLink: String
        get() {
            return if (jarrahStatus.isInstalled()) {
                WebUtils.getServerBaseUrlUserFacing(configManager)
                    .path("/job-ticketing/operator/rooms").build().toString()
            } else "NA"
        }
}

/*
 * Reports whether the job ticketing service is installed and running by asking an injected
 * JarrahStatus. healthCheck sorts the service into three outcomes, and getStatus wraps that
 * result's status string and message, together with an admin link, in a JarrahStatusInfo. The
 * admin link is a user-facing URL built from configuration when the service is installed and "NA"
 * otherwise. Both nested classes are immutable value holders with field-based equality.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.status.Status;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.jarrah.JarrahStatus;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("applicationServer")
public class JarrahStatusReporter implements Reporter<JarrahStatusReporter.JarrahStatusInfo> {

    public static final String REPORTER_ID = "job-ticketing";

    private final JarrahStatus jarrahStatus;
    private final ConfigManager configManager;

    @Autowired
    public JarrahStatusReporter(final JarrahStatus jarrahStatus,
                                final ConfigManager configManager) {
        this.jarrahStatus = jarrahStatus;
        this.configManager = configManager;
    }

    @Override
    public JarrahStatusInfo getStatus() {
        HealthCheck healthCheck = healthCheck();
        return new JarrahStatusInfo(
                new HealthStatus(healthCheck.getStatus(), getAdminLink(), healthCheck.getMessage()));
    }

    @Override
    public String getSelector() {
        return REPORTER_ID;
    }

    @Override
    public boolean requiresDatabaseConnection() {
        // The answer comes from JarrahStatus alone, not from the database.
        return false;
    }

    /**
     * The health check is successful if Job Ticketing is installed and running.
     */
    @Override
    public HealthCheck healthCheck() {
        // Installed and running is healthy. Installed but not running is unhealthy and critical.
        // Not installed is unhealthy but not critical, so only a stopped installed service is
        // treated as critical.
        if (getJarrahStatus().isInstalled()) {
            // Job ticketing is running and can be contacted.
            if (getJarrahStatus().isRunning()) {
                return healthy(healthCheckDescription());
            }
            return unhealthy(errorMessage(), healthCheckDescription(), null, true);
        } else {
            // Not installed is reported as unhealthy, but not critical.
            return unhealthy(notInstalledMessage(), healthCheckDescription(), null, false);
        }
    }

    private String healthCheckDescription() {
        return "This URL returns an HTTP status code 200 if the Job Ticketing service is running and 500 if the Job Ticketing service is in error, or not contactable in the last 6 minutes, or not installed.";
    }

    private String errorMessage() {
        // Because the admin link is built from configuration, this message names the URL of the
        // operator page that needs attention.
        return getAdminLink() + " requires attention. ";
    }

    private String notInstalledMessage() {
        return "Job Ticketing is not installed.";
    }

    private String getAdminLink() {
        // Checked again here because getStatus calls this method on its own, outside healthCheck.
        if (getJarrahStatus().isInstalled()) {
            // The path is added to the server's user-facing base URL. An empty argument array is
            // passed because the path has no template variables to fill.
            return WebUtils.getServerBaseUrlUserFacing(getConfigManager())
                    .path("/job-ticketing/operator/rooms")
                    .build(new Object[0])
                    .toString();
        } else {
            // Used as a placeholder link in both the status and the error message when the service
            // is absent.
            return "NA";
        }
    }

    public JarrahStatus getJarrahStatus() {
        return jarrahStatus;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public static final class JarrahStatusInfo implements Status {
        /**
         * The only field and the sole basis of equality and hash code.
         */
        private final HealthStatus status;

        public HealthStatus getStatus() {
            return status;
        }

        public JarrahStatusInfo(HealthStatus status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return "JarrahStatusInfo(status=" + status + ")";
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof JarrahStatusInfo) {
                // Objects.equals makes two instances with null statuses equal.
                return Objects.equals(this.status, ((JarrahStatusInfo) object).getStatus());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.status);
        }
    }

    public static final class HealthStatus {
        private final String status;
        private final String adminLink;
        /**
         * Null when the health check was healthy, since healthy checks carry no message.
         */
        @Nullable
        private final String message;

        public String getStatus() {
            return status;
        }

        public String getAdminLink() {
            return adminLink;
        }

        @Nullable
        public String getMessage() {
            return message;
        }

        public HealthStatus(String status, String adminLink, @Nullable String message) {
            this.status = status;
            this.adminLink = adminLink;
            this.message = message;
        }

        @Override
        public String toString() {
            return "HealthStatus(status=" + status + ", adminLink=" + adminLink + ", message=" + message + ")";
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof HealthStatus) {
                HealthStatus healthStatus = (HealthStatus) object;
                // All three fields are compared null-safely, matching the fields hashed in
                // hashCode so that equal objects hash alike.
                return (Objects.equals(this.status, healthStatus.getStatus()) && Objects.equals(this.adminLink, healthStatus.getAdminLink()) && Objects.equals(this.message, healthStatus.getMessage()));
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.status, this.adminLink, this.message);
        }
    }
}

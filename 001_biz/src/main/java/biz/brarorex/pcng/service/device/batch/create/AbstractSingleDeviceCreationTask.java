/*
 * Base for a task that creates one device from one batch row. It keeps the row's device details,
 * and run() calls the subclass's create(), then increments usage counters in ConfigManager.
 * Failures are caught and kept as an error string instead of being thrown, and other threads read
 * the volatile running, error and complete fields to learn progress.
 */
package biz.brarorex.pcng.service.device.batch.create;

import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.service.ConfigManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

abstract class AbstractSingleDeviceCreationTask implements SingleDeviceCreationTask {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSingleDeviceCreationTask.class);

    private final ExtDeviceType deviceType;
    private final String deviceName;
    private final String deviceHostnameOrIp;
    private final String deviceAdminUser;
    private final String deviceAdminPass;
    private final String siteServerUuid;

    /**
     * Chooses between the staged and direct-deployed counters after a successful creation.
     */
    private final boolean isDeviceStaged;

    private volatile boolean running;
    /**
     * Null or blank means no error; otherwise it holds the failure text shown after "ERROR: " in
     * getStatus.
     */
    private volatile String error;
    private volatile boolean complete;

    /**
     * Stays null until injected; incrementCallHomeData checks for null and skips the counters.
     */
    protected ConfigManager configManager;

    protected AbstractSingleDeviceCreationTask(
            ExtDeviceType deviceType, String deviceName, String deviceHostnameOrIp,
            String deviceAdminUser, String deviceAdminPass, String siteServerUuid, boolean isDeviceStaged
    ) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.deviceHostnameOrIp = deviceHostnameOrIp;
        this.deviceAdminUser = deviceAdminUser;
        this.deviceAdminPass = deviceAdminPass;
        this.siteServerUuid = siteServerUuid;
        this.isDeviceStaged = isDeviceStaged;
    }

    @Override
    public void run() {
        // Set before create so code that counts running tasks sees this one during creation.
        running = true;
        try {
            create();
            incrementCallHomeData();
        } catch (Exception e) {
            logger.error("Failed to complete device creation task for: {}", deviceName, e);
            // Keeps the message, or toString when the message is blank, so the stored error is
            // never blank; an exception from create also skips the counters.
            this.error = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString();
        }
        // complete is set after failures too, so it means finished, not succeeded.
        synchronized (this) {
            running = false;
            complete = true;
        }
    }

    /**
     * Each successful run increments two counters: app or site, chosen by whether the site server
     * uuid is empty, and staged or direct-deployed.
     */
    private synchronized void incrementCallHomeData() {
        if (configManager == null) {
            logger.error("ConfigManager is not set, skip updating call home data.");
            return;
        }

        if (StringUtils.isEmpty(siteServerUuid)) {
            configManager.incrementInteger("fleet-deploy.app.devices");
        } else {
            configManager.incrementInteger("fleet-deploy.site.devices");
        }

        if (isDeviceStaged) {
            configManager.incrementInteger("fleet-deploy.staged.devices");
        } else {
            configManager.incrementInteger("fleet-deploy.direct-deployed.devices");
        }
    }

    protected abstract void create();

    protected ExtDeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getDeviceHostnameOrIp() {
        return deviceHostnameOrIp;
    }

    protected String getDeviceAdminUser() {
        return deviceAdminUser;
    }

    protected String getDeviceAdminPass() {
        return deviceAdminPass;
    }

    protected String getSiteServerUuid() {
        return siteServerUuid;
    }

    protected boolean isDeviceStaged() {
        return isDeviceStaged;
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Blank counts as no error; run never stores a blank string because it falls back to toString.
     */
    protected boolean hadError() {
        return StringUtils.isNotBlank(error);
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public boolean isCompletedSuccessfully() {
        return isComplete() && !hadError();
    }

    /**
     * The batch job autowires tasks by name, and that matches against the property name taken from
     * this setter.
     */
    @Autowired
    public void setLicenseManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public String getStatus() {
        // Order matters: running is checked before error, so a failure shows only after the task
        // stops, and a task that has not run yet shows WAITING.
        return isRunning()
                ? "RUNNING"
                : hadError()
                ? "ERROR: " + error
                : isCompletedSuccessfully()
                ? "SUCCESS"
                : "WAITING";
    }


}

/*
 * A fluent builder that checks required parameters and picks the concrete auto-setup task from the
 * device type display name. A site server UUID on a primary server takes precedence over the
 * device type and yields a site-server task. Otherwise the display name selects a device-specific
 * task, some of which need a specialised params subclass. A missing task id is replaced with a
 * random UUID.
 */
package biz.brarorex.pcng.service.device.autosetup;

import biz.brarorex.pcng.ext.device.kyocera.KyoceraAutoSetupTask;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.device.autosetup.sharp.SharpAutoSetupParams;
import biz.brarorex.pcng.service.device.autosetup.sharp.SharpOsaAutoSetupTask;
import biz.brarorex.pcng.service.device.autosetup.sharp.SharpOsaN2AutoSetupTask;
import biz.brarorex.pcng.service.device.autosetup.site.SiteServerAutoSetupStatusNotifier;
import biz.brarorex.pcng.service.device.autosetup.site.SiteServerAutoSetupTask;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.UserLocaleManager;

import java.util.UUID;

public class DeviceAutoSetupTaskBuilder {

    private AutoSetupParams params;
    private String taskId;
    private ExtDeviceAPI extDeviceAPI;
    private PrinterManager printerManager;
    private SiteServerAutoSetupStatusNotifier siteServerAutoSetupStatusNotifier;
    private UserLocaleManager userLocaleManager;

    public DeviceAutoSetupTaskBuilder withParams(final AutoSetupParams params) {
        this.params = params;
        return this;
    }

    public DeviceAutoSetupTaskBuilder withTaskId(final String taskId) {
        this.taskId = taskId;
        return this;
    }

    public DeviceAutoSetupTaskBuilder withDeviceApi(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
        return this;
    }

    public DeviceAutoSetupTaskBuilder withPrinterManager(final PrinterManager printerManager) {
        this.printerManager = printerManager;
        return this;
    }

    public DeviceAutoSetupTaskBuilder withSiteServerAutoSetupStatusNotifier(final SiteServerAutoSetupStatusNotifier siteServerAutoSetupStatusNotifier) {
        this.siteServerAutoSetupStatusNotifier = siteServerAutoSetupStatusNotifier;
        return this;
    }

    public DeviceAutoSetupTaskBuilder withUserLocaleManager(final UserLocaleManager userLocaleManager) {
        this.userLocaleManager = userLocaleManager;
        return this;
    }

    /**
     * Checks run in this order: params non-null, then type, name, host, username, password, then
     * the device API, and the first failure throws. getMessage reads userLocaleManager, so it must
     * be set for these localized errors to be built.
     */
    public DeviceAutoSetupTask build() {
        // Check that we have provided the required params for the relevant auto-setup task
        Preconditions.checkNotNull(params);
        if (Strings.isNullOrEmpty(params.getDeviceDisplayName())) {
            throw new IllegalArgumentException(getMessage("empty-argument", "Device type"));
        }
        if (Strings.isNullOrEmpty(params.getDeviceName())) {
            throw new IllegalArgumentException(getMessage("empty-argument", "Device name"));
        }
        if (Strings.isNullOrEmpty(params.getHostnameOrIp())) {
            throw new IllegalArgumentException(getMessage("empty-argument", "Hostname"));
        }
        if (Strings.isNullOrEmpty(params.getAdminUsername())) {
            throw new IllegalArgumentException(getMessage("empty-argument", "Admin username"));
        }
        if (Strings.isNullOrEmpty(params.getAdminPassword())) {
            throw new IllegalArgumentException(getMessage("empty-argument", "Admin password"));
        }
        Preconditions.checkNotNull(extDeviceAPI);

        // Writes the generated id back into the builder, so calling build() again on the same
        // builder reuses it.
        taskId = taskId != null ? taskId : generateTaskId();

        // Checked before the switch, so a site-server request never depends on the display name
        // matching a supported type.
        if (isBuildingSiteServerTask()) {
            return new SiteServerAutoSetupTask(taskId, params, extDeviceAPI, printerManager, userLocaleManager,
                    siteServerAutoSetupStatusNotifier);
        }

        AbstractDeviceAutoSetupTask task;
        // Matching is exact and case-sensitive on the display name. Two display names map to the
        // same task type.
        switch (params.getDeviceDisplayName()) {

            case "Sharp OSA":
                // Guards the cast below, so a plain params object gives a localized
                // IllegalArgumentException instead of a ClassCastException.
                if (!(params instanceof SharpAutoSetupParams)) {
                    throw new IllegalArgumentException(getMessage("must-pass-sharp-params"));
                }
                task = new SharpOsaAutoSetupTask(taskId, (SharpAutoSetupParams) params,
                        extDeviceAPI, printerManager, userLocaleManager);
                break;

            case "Sharp OSA (HTML Browser n2.0+)":
            case "Sharp OSA (HTML Browser n2.0+) (Printer Only)":
                if (!(params instanceof SharpAutoSetupParams)) {
                    throw new IllegalArgumentException(getMessage("must-pass-sharp-osa-n2-params"));
                }
                task = new SharpOsaN2AutoSetupTask(taskId, (SharpAutoSetupParams) params,
                        extDeviceAPI, printerManager, userLocaleManager);
                break;

            case "Kyocera (HyPAS)":
                // This branch explicitly requires a locale manager and fails fast with
                // NullPointerException when none was set.
                Preconditions.checkNotNull(userLocaleManager);
                task = new KyoceraAutoSetupTask(taskId, params,
                        extDeviceAPI, printerManager, userLocaleManager);
                break;

            // Unsupported display names throw IllegalStateException, unlike the
            // IllegalArgumentException used by the parameter checks.
            default:
                throw new IllegalStateException(
                        getMessage("device-type-does-not-support-auto-setup", params.getDeviceDisplayName()));
        }
        return task;
    }

    /**
     * Needs both a non-empty site server UUID and a primary server type. On a non-primary server
     * the UUID is ignored and the device type decides.
     */
    private boolean isBuildingSiteServerTask() {
        return !Strings.isNullOrEmpty(params.getSiteServerUuid())
                && ServerConfig.getInstance().getServerType().isPrimary();
    }

    private String generateTaskId() {
        return UUID.randomUUID().toString();
    }

    private String getMessage(String key, String... args) {
        return Messages.getString(DeviceAutoSetupTaskBuilder.class, userLocaleManager.getUserLocale(), key, args);
    }

}

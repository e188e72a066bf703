/*
 * Answers licensing questions by handing each call to static LicenseUtils methods together with
 * the managers this class holds. The managers arrive through the setters, so each must be set
 * before any method that uses it runs. The user manager is reached only when LicenseUtils calls
 * the lambda built in initialiseLicensing.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseHelper;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserManager;

public class LicenseHelperImpl implements LicenseHelper {

    private ConfigManager _configManager;
    private PrinterManager _printerManager;
    private UserManager _userManager;
    private ServerManager _serverManager;
    private ApplicationLogManager _applicationLogManager;

    @Override
    public String getSupportId() {
        // The support id comes from the licence loaded by getLicenceWithoutChecks, combined with
        // the install date recorded in config.
        return LicenseUtils.getLicenceWithoutChecks(_configManager)
                .getSupportId(_configManager.getInstallDate());
    }

    @Override
    public void initialiseLicensing() {
        // The user count is passed as a lambda, so countUsersWithAccount(null) runs only if and
        // when LicenseUtils calls it.
        LicenseUtils.initialiseLicensing(_configManager, _serverManager, _applicationLogManager,
                () -> _userManager.countUsersWithAccount(null));
    }

    @Override
    public boolean isModuleEnabled(ApplicationModuleEnum module) {
        // Module checks load the licence with getLicenseInternal, not the no-checks variant used
        // for the support id.
        return LicenseUtils.getLicenseInternal(_configManager)
                .getModuleStatus(module)
                .isEnabled();
    }

    @Override
    public boolean isDeviceLicensed(long deviceId) {
        return LicenseUtils.isDeviceLicensed(_printerManager, deviceId);
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public void setPrinterManager(PrinterManager printerManager) {
        _printerManager = printerManager;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public void setServerManager(ServerManager serverManager) {
        _serverManager = serverManager;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }
}

/*
 * Answers licence questions for the rest of the server by passing its injected managers to static
 * LicenseUtils calls and to a LicenseHelper. Collaborators arrive through setters. init runs after
 * injection and starts a thread that, every 15 seconds, counts users with an account and hands the
 * number to LicenseUtils. getCurrentUserCount and getLicence then ask LicenseUtils for the number,
 * with the same null first argument. The grows manager is fetched from the web application context
 * on each install and is not injected.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseDataLoader;
import biz.brarorex.pcng.service.LicenseHelper;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.grows.GrowsManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.util.concurrent.Uninterruptibles;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.web.context.support.WebApplicationContextUtils;

public class LicenseManagerImpl extends ServiceBase implements LicenseManager {
    /**
     * Used only by validateLicense, to read a licence file before it is checked.
     */
    private final LicenseDataLoader licenseDataLoader = new LicenseDataLoader();

    /**
     * This and the fields below are filled only by the setters at the end of the class.
     */
    private ConfigManager _configManager;
    private LicenseHelper _licenseHelper;
    private PrinterManager _printerManager;
    private UserManager _userManager;
    private ServerManager _serverManager;
    private ApplicationLogManager _applicationLogManager;
    private SubscriptionsStateManager _subscriptionsStateManager;
    /**
     * Needed only for the web application context lookup in getGrowsManager.
     */
    private ServletContext servletContext;

    @PostConstruct
    public void init() {

        // The loop has no exit, and sleepUninterruptibly waits the full 15 seconds even if the
        // thread is interrupted. So the first count is taken at once and then repeated for as long
        // as the process runs.
        Thread t = new Thread(() -> {
            while (true) {
                // _userManager must already be set, so this depends on init running after
                // injection, as @PostConstruct provides.
                LicenseUtils.setCurrentNumberOfUsers(null, _userManager.countUsersWithAccount(null));
                Uninterruptibles.sleepUninterruptibly(15, TimeUnit.SECONDS);
            }
        });
        t.start();

    }

    @Override
    public Pair<LicenseStatusEnum, String> installLicense(File file) {
        // The grows manager is looked up at call time, and the current application user is passed
        // along with the file.
        return LicenseUtils.installLicense(_configManager, _applicationLogManager, getGrowsManager(), getCurrentApplicationUser(), file);
    }

    @Override
    public Pair<LicenseStatusEnum, String> validateLicense(File file) {
        // The file is loaded and validated but installLicense is not called, so nothing is
        // installed here.
        return LicenseUtils.validate(licenseDataLoader.loadLicenseFile(file), _applicationLogManager, _subscriptionsStateManager, _configManager, getCurrentApplicationUser());
    }

    @Override
    public License getLicence() {
        // Passes the current user count and a supplier of site servers from the server manager.
        // The supplier delays that server query until LicenseUtils calls it, if it ever does.
        return LicenseUtils.getLicence(_configManager,
                _serverManager,
                _applicationLogManager,
                Optional.of(getCurrentUserCount()),
                Optional.of((Supplier<List<Server>>) () -> _serverManager.listServers(ServerTypeEnum.SITE, true, false))
        );
    }

    @Override
    public License getLicenceWithoutChecks() {
        return LicenseUtils.getLicenceWithoutChecks(_configManager);
    }

    /**
     * @return the license file, or empty if the license is a trial license.
     */
    @Override
    public Optional<File> getLicenseFile() {
        // A trial licence has no file. Otherwise the path is application.license under the server
        // config home, built whether or not the file exists.
        final License license = getLicenceWithoutChecks();

        if (license.isTrialLicense()) {
            return Optional.empty();
        } else {
            return Optional.of(new File(ServerConfig.getInstance().getServerConfigHome(), "application.license"));
        }
    }

    /**
     * <p>This method has rather more relaxed semantics than {@link
     * biz.brarorex.pcng.service.LicenseManager#getLicence()}.
     *
     * <p>Do not rely on this method for critical licensing or determining the current user count.</p>
     */
    @Override
    public License getLicenceWithoutUserCountCheck() {
        // Makes the same LicenseUtils call as getLicenceWithoutChecks.
        return LicenseUtils.getLicenceWithoutChecks(_configManager);
    }

    @Override
    public int enforceAdvancedClientLicenseLimit() {
        return LicenseUtils.enforceAdvancedClientLicenseLimit(_configManager, _userManager, _applicationLogManager);
    }

    @Override
    public boolean setModuleEnabled(ApplicationModuleEnum module, boolean enable) {
        return LicenseUtils.setModuleEnabled(_configManager, module, enable);
    }

    @Override
    public boolean isModuleEnabled(ApplicationModuleEnum module) {
        // A module that reports itself unavailable counts as disabled without asking the helper.
        if (module.isAvailable()) {
            return _licenseHelper.isModuleEnabled(module);
        } else {
            return false;
        }
    }

    @Override
    public ModuleLicenseStatus getModuleStatus(ApplicationModuleEnum module) {
        return LicenseUtils.getModuleStatus(_configManager, module);
    }

    @Override
    public void initialiseLicensing() {
        _licenseHelper.initialiseLicensing();
    }

    @Override
    public int getCurrentUserCount() {
        // Does not count users itself; the counting happens in the thread started by init.
        return LicenseUtils.getNumberOfUsers(null);
    }

    @Override
    public void initLicenseGracePeriodDevices() {
        LicenseUtils.initLicenseGracePeriodDevices(_configManager);
    }

    @Override
    public void resetLastDevicesWarnDate() {
        LicenseUtils.resetLastDevicesWarnDate(_configManager);
    }

    @Override
    public String getSupportId() {
        return _licenseHelper.getSupportId();
    }

    @Override
    public boolean isDeviceLicensed(long deviceId) {
        try {
            // If the helper throws anything, LicenseUtils decides instead using the printer
            // manager, so no helper exception escapes this method.
            return _licenseHelper.isDeviceLicensed(deviceId);
        } catch (Exception e) {
            // silently eat any exception this call throws
            // and fall back to the original licensing method
            return LicenseUtils.isDeviceLicensed(_printerManager, deviceId);
        }
    }

    @Override
    public void setDeviceLicensed(long deviceId, boolean licensed) {
        // Writes only through LicenseUtils and the printer manager; the helper consulted by
        // isDeviceLicensed is not called.
        LicenseUtils.setDeviceLicensed(_printerManager, deviceId, licensed);
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public void setLicenseHelper(LicenseHelper licenseHelper) {
        _licenseHelper = licenseHelper;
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

    public void setSubscriptionsStateManager(SubscriptionsStateManager subscriptionsStateManager) {
        _subscriptionsStateManager = subscriptionsStateManager;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    private GrowsManager getGrowsManager() {
        // Looked up by bean name on each call, so servletContext must be set before any install.
        return WebApplicationContextUtils.getWebApplicationContext(servletContext).getBean("growsManager", GrowsManager.class);
    }
}

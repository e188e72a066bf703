/*
 * Keeps a compiled device job script state for each device, user and usage log, so job-log hooks
 * can run against it and their results can be read back. initialiseDeviceJobScripts compiles the
 * printer's script into a DeviceJobScriptState and caches it. runDeviceJobScriptHooks runs the
 * job-log hook with that state, and getJobCostOverride and getJobComment then read what the state
 * holds. All four methods rebuild the same string key from their arguments, so they reach the same
 * state only when given equal device, user and usage-log values within fifteen minutes of the put.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.scripting.ScriptUtils;
import biz.brarorex.pcng.scripting.device.DeviceHookPoints;
import biz.brarorex.pcng.scripting.device.DeviceHookService;
import biz.brarorex.pcng.scripting.device.DeviceScriptCompiler;
import biz.brarorex.pcng.scripting.device.jobs.DeviceJobScriptActions;
import biz.brarorex.pcng.scripting.device.jobs.DeviceJobScriptInputs;
import biz.brarorex.pcng.scripting.device.jobs.DeviceJobScriptState;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CostCalculator;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.tuple.Triple;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.Script;
import org.springframework.stereotype.Service;

@Service("extDeviceJobScriptManager")
public class ExtDeviceJobScriptManagerImpl implements ExtDeviceJobScriptManager {
    /**
     * Expiry counts from each put, not from reads, so fifteen minutes after initialisation the
     * hooks stop running and the getters return null.
     */
    private final Cache<String, DeviceJobScriptState> _cachedDeviceJobStates =
                    Caffeine.newBuilder().expireAfterWrite(15, TimeUnit.MINUTES).build();
    private final ApplicationLogManager applicationLogManager;
    private final PrinterManager printerManager;
    private final ConfigManager configManager;
    private final UserManager userManager;
    private final NotificationManager notificationManager;
    private final DeviceScriptCompiler scriptCompiler;
    private final AccountManager accountManager;
    private final CreditUtilities creditUtilities;
    private final DeviceHookService deviceHookService;
    private final CostCalculator costCalculator;

    public ExtDeviceJobScriptManagerImpl(
            ApplicationLogManager applicationLogManager, PrinterManager printerManager, ConfigManager configManager,
            UserManager userManager, NotificationManager notificationManager, DeviceScriptCompiler scriptCompiler,
            AccountManager accountManager, CreditUtilities creditUtilities, DeviceHookService deviceHookService,
            CostCalculator costCalculator) {
        this.applicationLogManager = applicationLogManager;
        this.printerManager = printerManager;
        this.configManager = configManager;
        this.userManager = userManager;
        this.notificationManager = notificationManager;
        this.scriptCompiler = scriptCompiler;
        this.accountManager = accountManager;
        this.creditUtilities = creditUtilities;
        this.deviceHookService = deviceHookService;
        this.costCalculator = costCalculator;
    }

    @Override
    public void initialiseDeviceJobScripts(final long deviceId, final long userId, final PrinterUsageLog usageLog) {
        // The key is built first so the disabled branch removes exactly the entry the enabled
        // branch would have written.
        String compositeKey = getCompositeKey(deviceId, userId, usageLog);

        Printer printer = printerManager.getPrinterById(deviceId);
        // Both the printer's own setting and the server-wide switch must allow scripting.
        if (ScriptUtils.isScriptingEnabled(printer) && SecurityConfig.isPrintAndDeviceScriptEnabled()) {
            Triple<Script, Set<? extends Enum<?>>, String> scriptDef = scriptCompiler.initialiseScript(printer);
            // A null definition leaves the cache as it is, so any earlier state under this key
            // stays until it expires.
            if (scriptDef != null) {
                // The raw Set cast is unchecked and lets the wildcard set fit the state
                // constructor. A put replaces any state under the key and restarts its expiry
                // clock.
                _cachedDeviceJobStates.put(
                        compositeKey, new DeviceJobScriptState(
                                scriptDef.get0(), (Set) scriptDef.get1(), scriptDef.get2()));
            }
        } else {
            // not scripting enabled, so flush cache if it is there
            Optional.ofNullable(_cachedDeviceJobStates.getIfPresent(compositeKey))
                    .ifPresent(state -> _cachedDeviceJobStates.invalidate(compositeKey));
        }
    }

    @Override
    public void runDeviceJobScriptHooks(final long deviceId, final long userId, final PrinterUsageLog usageLog) {
        // With no cached state this does nothing: no inputs or actions are built and the hook
        // service is not called.
        getDeviceScriptState(deviceId, userId, usageLog).ifPresent(state -> {
            // Inputs carry the usage log and cost calculator, so the hook can see the job being
            // logged.
            DeviceJobScriptInputs inputs = new DeviceJobScriptInputs(
                    deviceId, userId, userManager, printerManager, configManager, creditUtilities, accountManager,
                    usageLog, costCalculator);
            // The actions get the cached state object itself, the same one the two getters below
            // read from.
            DeviceJobScriptActions actions = new DeviceJobScriptActions(
                    state, applicationLogManager, userManager, configManager, notificationManager);

            deviceHookService.runDeviceHooks(
                    deviceId, userId, state, inputs, actions, DeviceHookPoints.DeviceJobLogHook);
        });
    }

    @Override
    public Double getJobCostOverride(final long deviceId, final long userId, final PrinterUsageLog usageLog) {
        // Optional.map turns a null from the getter into an empty result, so null comes back both
        // when there is no state and when no override was set.
        return getDeviceScriptState(deviceId, userId, usageLog)
                .map(DeviceJobScriptState::getActionOverrideJobCost)
                .orElse(null);
    }

    @Override
    public String getJobComment(final long deviceId, final long userId, final PrinterUsageLog usageLog) {
        // Same fallback as the cost override: null for no state or no comment.
        return getDeviceScriptState(deviceId, userId, usageLog)
                .map(DeviceJobScriptState::getActionAddComment)
                .orElse(null);
    }

    private Optional<DeviceJobScriptState> getDeviceScriptState(final long deviceId,
                                                                final long userId, final PrinterUsageLog usageLog) {
        String compositeKey = getCompositeKey(deviceId, userId, usageLog);
        DeviceJobScriptState state = _cachedDeviceJobStates.getIfPresent(compositeKey);
        return Optional.ofNullable(state);
    }

    /**
     * usageLog and its job type and paper size must be non-null, because toString on a null throws
     * NullPointerException; a null date just prints "null". Example: device 7, user 42 and a
     * duplex job give "7:42:<job type>:true:<paper size>:<date>", with the date in Date.toString
     * form, which stops at seconds, so logs that differ by less than a second share a key.
     */
    private String getCompositeKey(final long deviceId, final long userId, final PrinterUsageLog log) {
        String type = log.getJobType().toString();
        String isDuplex = String.valueOf(log.isDuplex());
        String size = log.getPaperSize().toString();
        Date usageDate = log.getUsageDate();
        return String.format("%s:%s:%s:%s:%s:%s", deviceId, userId, type, isDuplex, size, usageDate);
    }
}

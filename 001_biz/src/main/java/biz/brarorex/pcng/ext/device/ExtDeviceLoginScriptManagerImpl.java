/*
 * Caches a compiled device login script state for each device and user, and answers login and copy
 * access questions from it. initialiseDeviceScripts compiles the printer's script into a
 * DeviceLoginScriptState when both the printer and the server allow scripting, and otherwise drops
 * any cached state. runDeviceScriptLoginHooks runs the login hook against that state, and the
 * boolean getters and the whitelist getter read what the state holds afterwards. The key is only
 * device and user, so one state serves repeated calls until it is reinitialised or expires sixty
 * minutes after it was written. With no state each boolean getter returns false and the whitelist
 * getter returns null.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.scripting.ScriptUtils;
import biz.brarorex.pcng.scripting.device.DeviceHookPoints;
import biz.brarorex.pcng.scripting.device.DeviceHookService;
import biz.brarorex.pcng.scripting.device.DeviceScriptCompiler;
import biz.brarorex.pcng.scripting.device.DeviceScriptInputs;
import biz.brarorex.pcng.scripting.device.login.DeviceLoginScriptActions;
import biz.brarorex.pcng.scripting.device.login.DeviceLoginScriptState;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.tuple.Triple;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.mozilla.javascript.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("extDeviceLoginScriptManager")
public class ExtDeviceLoginScriptManagerImpl implements ExtDeviceLoginScriptManager  {
    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceLoginScriptManagerImpl.class);

    /**
     * Expiry counts from each put, not from reads, so an hour after initialisation every getter
     * answers as if no script had run.
     */
    private final Cache<String, DeviceLoginScriptState> _cachedDeviceLoginStates =
                                Caffeine.newBuilder().expireAfterWrite(60, TimeUnit.MINUTES).build();
    private final ApplicationLogManager applicationLogManager;
    private final PrinterManager printerManager;
    private final ConfigManager configManager;
    private final UserManager userManager;
    private final NotificationManager notificationManager;
    private final DeviceScriptCompiler scriptCompiler;
    private final AccountManager accountManager;
    private final CreditUtilities creditUtilities;
    private final DeviceHookService deviceHookService;

    public ExtDeviceLoginScriptManagerImpl(ApplicationLogManager applicationLogManager,
                                           ConfigManager configManager,
                                           PrinterManager printerManager, UserManager userManager,
                                           NotificationManager notificationManager, CreditUtilities creditUtilities,
                                           AccountManager accountManager,
                                           DeviceScriptCompiler scriptCompiler,
                                           DeviceHookService deviceHookService) {
        this.applicationLogManager = applicationLogManager;
        this.printerManager = printerManager;
        this.configManager = configManager;
        this.userManager = userManager;
        this.notificationManager = notificationManager;
        this.scriptCompiler = scriptCompiler;
        this.accountManager = accountManager;
        this.creditUtilities = creditUtilities;
        this.deviceHookService = deviceHookService;
    }

    @Override
    public void initialiseDeviceScripts(final long deviceId, final long userId) {
        // The key is built first so the disabled branch removes exactly the entry the enabled
        // branch would have written.
        String compositeKey = getCompositeKey(deviceId, userId);

        Printer printer = printerManager.getPrinterById(deviceId);
        // Both the printer's own setting and the server-wide switch must allow scripting.
        if (ScriptUtils.isScriptingEnabled(printer) && SecurityConfig.isPrintAndDeviceScriptEnabled()) {
            Triple<Script, Set<? extends Enum<?>>, String> scriptDef = scriptCompiler.initialiseScript(printer);
            // A null definition leaves the cache as it is, so an earlier state under this key
            // stays until it expires.
            if (scriptDef != null) {
                // The raw Set cast is unchecked and lets the wildcard set fit the state
                // constructor. A put replaces any existing state and restarts its expiry clock.
                _cachedDeviceLoginStates.put(
                        compositeKey, new DeviceLoginScriptState(
                                scriptDef.get0(), (Set) scriptDef.get1(), scriptDef.get2()));
            }
        } else {
            // not scripting enabled, so flush cache if it is there
            Optional.ofNullable(_cachedDeviceLoginStates.getIfPresent(compositeKey))
                    .ifPresent(state -> _cachedDeviceLoginStates.invalidate(compositeKey));
        }
    }

    /**
     * Example: device 7 and user 42 give "7:42". Nothing about a job goes into the key.
     */
    private String getCompositeKey(final long deviceId, final long userId) {
        return String.format("%s:%s", deviceId, userId);
    }

    @Override
    public void runDeviceScriptLoginHooks(final long deviceId, final long userId) {
        // With no cached state this does nothing: no inputs or actions are built and the hook
        // service is not called.
        getDeviceScriptState(deviceId, userId).ifPresent(state -> {
            DeviceScriptInputs inputs = new DeviceScriptInputs(
                    deviceId, userId, userManager, printerManager, configManager, creditUtilities, accountManager);
            // The actions get the cached state object itself, the same one the getters below read
            // from.
            DeviceLoginScriptActions actions = new DeviceLoginScriptActions(
                    state, applicationLogManager, userManager, configManager, notificationManager, accountManager);

            deviceHookService.runDeviceHooks(
                    deviceId, userId, state, inputs, actions, DeviceHookPoints.DeviceLoginHook);
        });
    }

    @Override
    public boolean isDenyLoginAccess(final long deviceId, final long userId) {
        // No state means false, so when scripting is off, the compiler returned nothing or the
        // entry expired, this check denies nothing.
        return getDeviceScriptState(deviceId, userId)
                .map(DeviceLoginScriptState::isDenyLoginAccess)
                .orElse(false);
    }

    @Override
    public boolean isBypassLoginFilters(final long deviceId, final long userId) {
        // Same false default: without state no login filters are bypassed.
        return getDeviceScriptState(deviceId, userId)
                .map(DeviceLoginScriptState::isBypassLoginFilters)
                .orElse(false);
    }

    @Override
    public boolean isDenyCopyAccess(final long deviceId, final long userId) {
        // Same false default for copy access.
        return getDeviceScriptState(deviceId, userId)
                .map(DeviceLoginScriptState::isDenyCopyAccess)
                .orElse(false);
    }

    @Override
    public boolean isDenyColorCopyAccess(final long deviceId, final long userId) {
        return getDeviceScriptState(deviceId, userId)
                .map(DeviceLoginScriptState::isDenyColorCopyAccess)
                .orElse(false);
    }

    @Override
    public boolean isBypassColorCopyFilters(final long deviceId, final long userId) {
        // Same false default for colour copy filters.
        return getDeviceScriptState(deviceId, userId)
                .map(DeviceLoginScriptState::isBypassColorCopyFilters)
                .orElse(false);
    }

    @Override
    public List<Long> getSharedAccountsWhitelist(@Nullable final Long deviceId, final long userId) {
        // Null covers three cases: a null deviceId, no cached state, and a state whose list is
        // null, since Optional.map turns a null result into empty.
        return getDeviceScriptState(deviceId, userId)
                .map(DeviceLoginScriptState::getActionFilteredSharedAccounts)
                .orElse(null);
    }

    /**
     * Only getSharedAccountsWhitelist can pass a null here. The other public methods pass a
     * primitive long, which is boxed and never null, so only that method can reach the empty
     * branch.
     */
    private Optional<DeviceLoginScriptState> getDeviceScriptState(@Nullable final Long deviceId, final long userId) {
        if (deviceId != null) {
            String compositeKey = getCompositeKey(deviceId, userId);
            DeviceLoginScriptState state = _cachedDeviceLoginStates.getIfPresent(compositeKey);
            return Optional.ofNullable(state);
        }
        return Optional.empty();
    }
}

/*
 * Holds the outcome of device release scripts for each device and held print event in a Caffeine
 * cache whose entries expire 15 minutes after they are written. initialiseDeviceReleaseScripts
 * must run first for a device and event: it compiles the printer's script and stores a fresh state
 * under that key, or drops the key when scripting is off. runDeviceReleaseScriptHooks then runs
 * the release hook against that cached state, and isBlockedReleaseJob and getDeniedReason read the
 * same state object afterwards. With no entry, because none was stored or it has expired, hooks do
 * nothing, the job is not blocked and the reason is null.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.scripting.ScriptUtils;
import biz.brarorex.pcng.scripting.device.DeviceHookPoints;
import biz.brarorex.pcng.scripting.device.DeviceHookService;
import biz.brarorex.pcng.scripting.device.DeviceScriptCompiler;
import biz.brarorex.pcng.scripting.device.release.DeviceReleaseScriptActions;
import biz.brarorex.pcng.scripting.device.release.DeviceReleaseScriptInputs;
import biz.brarorex.pcng.scripting.device.release.DeviceReleaseScriptState;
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

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.mozilla.javascript.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("extDeviceReleaseScriptManager")
public class ExtDeviceReleaseScriptManagerImpl implements ExtDeviceReleaseScriptManager {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceReleaseScriptManagerImpl.class);

    // Caches script states per device and event
    private final Cache<String, DeviceReleaseScriptState> _cachedDeviceReleaseStates = Caffeine.newBuilder()
            .expireAfterWrite(15, TimeUnit.MINUTES)
            .build();

    private final ApplicationLogManager applicationLogManager;
    private final PrinterManager printerManager;
    private final ConfigManager configManager;
    private final UserManager userManager;
    private final NotificationManager notificationManager;
    private final DeviceScriptCompiler scriptCompiler;
    private final AccountManager accountManager;
    private final CreditUtilities creditUtilities;
    private final DeviceHookService deviceHookService;

    public ExtDeviceReleaseScriptManagerImpl(final ApplicationLogManager applicationLogManager, final PrinterManager printerManager,
                                             final ConfigManager configManager, final UserManager userManager,
                                             final NotificationManager notificationManager, final DeviceScriptCompiler scriptCompiler,
                                             final AccountManager accountManager, final CreditUtilities creditUtilities,
                                             final DeviceHookService deviceHookService) {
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
    public void initialiseDeviceReleaseScripts(final long deviceId, final String eventId) {
        final String compositeKey = getCompositeKey(deviceId, eventId);
        final Printer printer = printerManager.getPrinterById(deviceId);

        // Scripts are set up only when the printer has scripting enabled and the global print and
        // device script switch is also on; if either is off, the else branch removes any cached
        // state instead.
        if (ScriptUtils.isScriptingEnabled(printer) && SecurityConfig.isPrintAndDeviceScriptEnabled()) {
            // The triple carries the compiled script, a set of enum values and a string, which are
            // handed to the new state in that order.
            final Triple<Script, Set<? extends Enum<?>>, String> scriptDef = scriptCompiler.initialiseScript(printer);
            // A null result stores nothing and, unlike the disabled branch, leaves any entry
            // already cached for this key in place.
            if (scriptDef != null) {
                // Each put replaces any earlier state for the key, so results from a previous run
                // on the same event are discarded, and it restarts the 15 minute expiry.
                _cachedDeviceReleaseStates.put(compositeKey, new DeviceReleaseScriptState(scriptDef.get0(), (Set) scriptDef.get1(), scriptDef.get2()));
            }
        } else {
            // Removing the entry makes the later queries report the job as not blocked and give no
            // denied reason for this device and event.
            Optional.ofNullable(_cachedDeviceReleaseStates.getIfPresent(compositeKey)).ifPresent(
                    state -> _cachedDeviceReleaseStates.invalidate(compositeKey)
            );
        }
    }

    @Override
    public void runDeviceReleaseScriptHooks(final HeldPrintEvent event, final long deviceId, final String username) {
        // Without a cached state, no user lookup and no hook run happens at all.
        getDeviceScriptState(deviceId, event.getEventID()).ifPresent(
                state -> {

                    final Long userId = userManager.getUserIdFromUserName(username).orElse(null);
                    // An unknown username stops here after logging, so the state is left as it was
                    // initialised and no hook gets a chance to block the job.
                    if (userId == null) {
                        logger.error("Unable to find userId for user '{}'. Not running device scripts.", username);
                        return;
                    }
                    DeviceReleaseScriptInputs inputs = new DeviceReleaseScriptInputs(
                            deviceId, userId, userManager, printerManager, configManager, creditUtilities, accountManager, event);
                    // The actions receive the cached state object itself, so whatever they record
                    // on it is what isBlockedReleaseJob and getDeniedReason later read.
                    DeviceReleaseScriptActions actions = new DeviceReleaseScriptActions(state, applicationLogManager,
                            userManager, configManager, notificationManager);

                    // Only the DevicePrintReleaseHook point is run from this method.
                    deviceHookService.runDeviceHooks(deviceId, userId, state, inputs, actions, DeviceHookPoints.DevicePrintReleaseHook);
                });
    }

    @Override
    public boolean isBlockedReleaseJob(final long deviceId, final String eventId) {
        // Returns false when no state is cached for the device and event.
        return getDeviceScriptState(deviceId, eventId).map(DeviceReleaseScriptState::isBlockJobRelease).orElse(false);
    }

    @Override
    @Nullable
    public String getDeniedReason(final long deviceId, final String eventId) {
        // Null both when no state is cached and when the cached state holds no reason.
        return getDeviceScriptState(deviceId, eventId).map(DeviceReleaseScriptState::getActionDeniedReason).orElse(null);
    }

    private Optional<DeviceReleaseScriptState> getDeviceScriptState(final long deviceId, final String eventId) {
        final String compositeKey = getCompositeKey(deviceId, eventId);
        DeviceReleaseScriptState state = _cachedDeviceReleaseStates.getIfPresent(compositeKey);
        return Optional.ofNullable(state);
    }

    private String getCompositeKey(final long deviceId, final String eventId) {
        // Example: device 42 and event "ab" give the key "42:ab"; a null event id gives "42:null".
        return String.format("%s:%s", deviceId, eventId);
    }
}

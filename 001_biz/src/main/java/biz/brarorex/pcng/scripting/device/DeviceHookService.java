/*
 * Runs a device script's hook functions for one device and user inside a Rhino context.
 * runDeviceHooks keeps only the requested hooks that the DeviceScriptState lists as defined. It
 * then builds a scope and runs the common script and the device script, so that their functions
 * exist. Next it looks up each hook function by name and calls it with the inputs and actions
 * objects. A failing hook is logged and recorded on the printer's attributes, later hooks still
 * run, and script properties are saved once after all hooks. The context factory's timeout
 * callback reads the run-time limit that this class updates.
 */
package biz.brarorex.pcng.scripting.device;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.scripting.ScriptPropertiesService;
import biz.brarorex.pcng.scripting.ScriptTimeoutError;
import biz.brarorex.pcng.scripting.StandardRhinoContextFactory;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Messages;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("deviceHookService")
public class DeviceHookService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceHookService.class);

    /**
     * Holds the maximum run time for executing device script hooks.
     */
    private volatile long maxScriptRunTimeMillis = 5 * 1000;

    /**
     * The callback measures time since the context's start time and aborts the script with
     * ScriptTimeoutError once that reaches maxScriptRunTimeMillis. The field is read on every
     * check, so a limit set by any call applies to scripts already running.
     */
    private final StandardRhinoContextFactory rhinoScriptFactory = new StandardRhinoContextFactory(
            (cx, instructionCount) -> {
                long elapsed = System.currentTimeMillis() - cx.getStartTime();

                // With the default limit, a script that has run for 5000 ms or more is stopped;
                // with a limit of 0, every check throws.
                if (elapsed >= maxScriptRunTimeMillis) {
                    throw new ScriptTimeoutError("Script timed out after " + elapsed + "ms. "
                            + "Max run time: " + maxScriptRunTimeMillis + "ms.");
                }
            }, 10000);

    private final ApplicationLogManager applicationLogManager;
    private final PrinterManager printerManager;
    private final ConfigManager configManager;
    private final UserManager userManager;
    private final DeviceScriptCompiler scriptCompiler;
    private final ScriptPropertiesService propertiesService;

    public DeviceHookService(
            ApplicationLogManager applicationLogManager,
            PrinterManager printerManager,
            ConfigManager configManager,
            UserManager userManager,
            DeviceScriptCompiler scriptCompiler,
            ScriptPropertiesService propertiesService) {

        this.applicationLogManager = applicationLogManager;
        this.printerManager = printerManager;
        this.configManager = configManager;
        this.userManager = userManager;
        this.scriptCompiler = scriptCompiler;
        this.propertiesService = propertiesService;
    }

    /**
     * Returns without entering a Rhino context when scripting is disabled or no requested hook is
     * defined. A hook listed twice in hooks is kept twice and runs twice.
     */
    public void runDeviceHooks(
            final long deviceId,
            final long userId,
            DeviceScriptState scriptState,
            DeviceScriptInputs scriptInputs,
            DeviceScriptActions scriptActions,
            DeviceHookPoints... hooks) {
        if (!SecurityConfig.isPrintAndDeviceScriptEnabled()) {
            return;
        }

        List<DeviceHookPoints> hooksToRun = new ArrayList<>(hooks.length);
        User user = userManager.getUserById(userId);
        // User and printer are looked up once, before any script runs, and reused for logging,
        // error attributes and the property save.
        Printer printer = printerManager.getPrinterById(deviceId);

        // Determine hooks that need to run as defined in this script
        for (final DeviceHookPoints hook : hooks) {
            if (scriptState.getDefinedHooks().contains(hook)) {
                hooksToRun.add(hook);
            }
        }

        if (hooksToRun.isEmpty()) {
            return;
        }

        // Paired with Context.exit in the finally block, so the context is left on this thread
        // whether the scripts succeed or fail.
        Context ctx = rhinoScriptFactory.enterContext();

        try {
            // 2) Prepare script execution environment
            ScriptableObject scope = SecurityConfig.isDeviceScriptAllowUnsafeCode()
                    ? ctx.initStandardObjects()
                    : ctx.initSafeStandardObjects();

            // add any common code to the scope
            Script commonScript = scriptCompiler.compileCommonScript(ctx);
            // The common script may be absent. When present, it runs before the device script so
            // the device script can use what it defines.
            if (commonScript != null) {
                commonScript.exec(ctx, scope);
            }

            // execute the script - this defines the hooks.
            scriptState.getScript().exec(ctx, scope);

            // Try and update the script max run time.
            int confMaxTimeSecs = configManager.getInteger("print.script.max-run-time-secs");

            // A negative setting keeps the current limit, and larger values are capped at 20 s.
            // For example, 30 becomes 20000 ms, 3 becomes 3000 ms and 0 becomes 0 ms. The common
            // and device script bodies above ran under the limit in force before this update.
            if (confMaxTimeSecs >= 0) {
                // Enforce min 0 secs, max 20 secs
                confMaxTimeSecs = Math.min(confMaxTimeSecs, 20);

                maxScriptRunTimeMillis = confMaxTimeSecs * 1000L;
            }

            // 3) Execute each hook in turn and handle any exceptions
            for (final DeviceHookPoints hook : hooksToRun) {
                final String hookMethod = hook.getMethodName();
                Object funcObj = scope.get(hookMethod, scope);

                // The name may be bound to something other than a function, for example if the
                // script reassigned it; that hook is logged and skipped.
                if (funcObj == Scriptable.NOT_FOUND || !(funcObj instanceof Function func)) {
                    logger.warn("Unexpected value for: {}: {}", hook.getMethodName(), funcObj);
                    continue;
                }

                logger.debug("Running hook: {} for device {}\\\\{}", hookMethod, printer.getId(),
                        printer.getPrinterName());
                long startTime = System.currentTimeMillis();

                try {
                    // Enter the script and call the hook function

                    Object[] funcArgs = { Context.javaToJS(scriptInputs, scope), Context.javaToJS(scriptActions, scope) };
                    // The scope serves as both the call scope and this. The arguments are the
                    // inputs object first, then the actions object.
                    func.call(ctx, scope, scope, funcArgs);

                    long endTime = System.currentTimeMillis();
                    logger.debug("Completed hook: {} (Took {} ms)", hookMethod, endTime - startTime);

                } catch (Throwable e) {
                    // Catches any Throwable, including a timeout, so one failing hook does not
                    // stop the hooks after it.
                    Attributes<PrinterAttribute> attr = printer.getAttributes();
                    // Record failure and state
                    int errorCount = attr.getInteger("script.error-count", 0);
                    errorCount++;

                    // Try to clean up internal wrapper messages
                    String cleanedMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                    // For example, "Wrapped java.lang.IllegalStateException: boom" becomes "boom";
                    // only the first such prefix is removed.
                    cleanedMsg = cleanedMsg.replaceFirst("Wrapped [^:]*: ", "");

                    logger.error(
                            "Error occurred running device script: {} for device: {}\\\\{},"
                                    + "Error Count : {}. Error: {}. Source: {}",
                            hookMethod, printer.getId(), printer.getPrinterName(), errorCount, cleanedMsg,
                            scriptState.getScriptSource(), e);

                    // Log the error
                    applicationLogManager.logError(this.getClass(), "DeviceHookService.script-failed-run-app-log",
                            new String[] { hookMethod, String.valueOf(printer.getId()), String.valueOf(user),
                                    cleanedMsg });

                    attr.setLong("script.error-time", System.currentTimeMillis());
                    // The count is read with a default of 0 and incremented, so the first failure
                    // stores 1.
                    attr.setInteger("script.error-count", errorCount);

                    String uiError = Messages.getString(this.getClass(), "DeviceHookService.script-failed-run-ui",
                            new String[] { hookMethod, cleanedMsg });

                    attr.setString("script.error-desc", uiError);

                }
            }

            // Now try and save any properties that might have been changed by the script
            propertiesService.saveScriptProperties(scriptState, user, printer, true);

        } catch (Throwable e) {
            // Anything escaping the hook loop, such as an error in the common or device script
            // body, is logged only at debug level, and the property save is skipped.
            logger.debug("Device script issue");
            logger.debug(e.getMessage());
        } finally {
            Context.exit();
        }
    }

}

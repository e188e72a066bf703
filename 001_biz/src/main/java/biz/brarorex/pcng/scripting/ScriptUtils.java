/*
 * Provides static helpers that scripts and their hosts share: one-time installation of the global
 * Rhino context factory, conversion of a JavaScript options object into a Java map, boolean option
 * parsing, a server date string, and printer-based checks and naming for scripts.
 * getSaveWhenCancelledArg chains nativeObjectToNameMap into parseOptionBoolean, so a null or
 * malformed options object falls back to the default rather than failing. The class holds no
 * mutable state.
 */
package biz.brarorex.pcng.scripting;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScriptUtils {

    private static final Logger logger = LoggerFactory.getLogger(ScriptUtils.class);

    private static final String PRINT_SCRIPT_NAME = "printer-script";
    private static final String DEVICE_SCRIPT_NAME = "device-script";

    /**
     * Setup/initializes the global RHINO JavaScript engine to have all the required features/characteristics
     * needed/expected for PCNG
     */
    public static void setupGlobalRhinoScriptEngine() {
        // First check if the global already exists. We only want to set this up once.
        if (!ContextFactory.hasExplicitGlobal()) {
            // ContextFactory.initGlobal throws if a global factory is already installed, so the
            // check above makes repeated calls harmless. The no-argument factory sets no
            // instruction observer, so scripts run under it have no time limit.
            logger.debug("Setting Javascript context factory");
            ContextFactory.initGlobal(new StandardRhinoContextFactory());
        }
    }

    /**
     * A null object returns null, which parseOptionBoolean treats as "use the default" for every
     * option.
     */
    public static Map<String, Object> nativeObjectToNameMap(NativeObject nativeObj) {

        if (nativeObj == null) {
            return null;
        }

        // Only String ids are copied into the map; other id types are skipped.
        Map<String, Object> map = new HashMap<>(nativeObj.getIds().length);
        for (Object id : nativeObj.getIds()) {
            if (id instanceof String) {
                String name = (String) id;
                // The object itself is passed as the start scope, so the lookup resolves against
                // this object and its prototype chain.
                Object value = nativeObj.get(name, nativeObj);
                map.put(name, value);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Ignoring unexpected name type: {} ({})", id, id.getClass());
                }
            }
        }
        return map;
    }

    private ScriptUtils() {

    }

    /**
     * Uses the server's default time zone, so the date can differ from the client's near midnight;
     * the result is a four-digit year, then two-digit month and day, joined by hyphens.
     */
    public static String getServerDateString() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return LocalDateTime.now().format(formatter);
    }

    /**
     * Only a Boolean or the strings "true"/"false" in any case are honoured. For example "TRUE"
     * yields true, while "yes", 1 or an empty string each log and return defaultVal, as does a
     * missing key or a null map.
     */
    public static Boolean parseOptionBoolean(final @Nullable Map<String, Object> optionalArgs, final String name, final Boolean defaultVal) {
        if (optionalArgs == null) {
            return defaultVal;
        }
        Object obj = optionalArgs.get(name);
        return switch (obj) {
            case null -> defaultVal;
            case Boolean b -> b;
            case String s -> {
                if (s.equalsIgnoreCase("true")) {
                    logger.debug("Converting string 'true' to boolean for '{}'", name);
                    yield true;
                } else if (s.equalsIgnoreCase("false")) {
                    logger.debug("Converting string 'false' to boolean for '{}'", name);
                    yield false;
                } else {
                    logger.debug("Unexpected value for boolean argument: {}: {} - {}", name, defaultVal, obj.getClass().getSimpleName());
                    yield defaultVal;
                }
            }
            default -> {
                logger.debug("Unexpected value for boolean argument: {}: {} - {}", name, defaultVal, obj.getClass().getSimpleName());
                yield defaultVal;
            }
        };
    }

    public static boolean getSaveWhenCancelledArg(final NativeObject optionalArgs) {
        Map<String, Object> optionalMap = nativeObjectToNameMap(optionalArgs);
        // The default is false and never null, so unboxing the result into the primitive return
        // type always has a value to unbox.
        return parseOptionBoolean(optionalMap, "saveWhenCancelled", false);
    }

    /**
     * A null printer, or one without the "script.enabled" attribute, counts as disabled.
     */
    public static boolean isScriptingEnabled(final Printer printer) {
        if (printer != null) {
            Attributes<PrinterAttribute> attr = printer.getAttributes();
            return attr.getBoolean("script.enabled", false);
        }
        return false;
    }

    public static String getScriptSourceName(final Printer printer) {
        // The printer must be non-null; external devices get the device source name, and all
        // others get the printer name.
        return printer.isExternalDevice() ? DEVICE_SCRIPT_NAME : PRINT_SCRIPT_NAME;
    }

    public static Scriptable createScope(final Context ctx, final boolean isSafe) {
        // initSafeStandardObjects leaves out Rhino's Java package access objects, so callers pass
        // true when scripts should not reach Java classes by package name.
        return (isSafe ? ctx.initSafeStandardObjects() : ctx.initStandardObjects());
    }

}

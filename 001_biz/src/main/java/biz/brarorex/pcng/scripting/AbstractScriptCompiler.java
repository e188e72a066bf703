/*
 * Compiles a printer's or device's stored script body into a Rhino Script and runs it once in a
 * new scope so the subclass can report which hooks it defines. The result is cached under the MD5
 * of the source, so printers with identical bodies share one compiled script. A shared context
 * factory aborts scripts that run too long. When compiling fails or finds no hooks, scripting is
 * switched off on that printer and the reason is stored in its attributes and written to the
 * application log. Separately, compileCommonScript compiles a file from disk and recompiles it
 * only when the file's modification time changes.
 */
package biz.brarorex.pcng.scripting;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.util.tuple.Triple;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractScriptCompiler {

    private static final Logger logger = LoggerFactory.getLogger(AbstractScriptCompiler.class);

    /**
     * Last-modified time paired with the compiled common script. It is null until the first
     * successful compile and is only read or written inside the synchronized compileCommonScript.
     */
    @Nullable
    private Pair<Long, Script> cachedScript;

    /**
     * Run-time limit in milliseconds, checked by the observer below. A script whose context
     * started at time t and is still running at t+5000 ms gets a ScriptTimeoutError.
     */
    private final long maxScriptRunTimeMillis = 5000;

    /**
     * The callback compares wall-clock time against the context's start time and throws once the
     * limit is reached. Because ScriptTimeoutError extends Error, it is caught here only by the
     * Throwable handler in initialiseScript.
     */
    private final StandardRhinoContextFactory rhinoScriptFactory = new StandardRhinoContextFactory(
            (cx, instructionCount) -> {
                final long elapsedTime = System.currentTimeMillis() - cx.getStartTime();
                if (elapsedTime >= maxScriptRunTimeMillis) {
                    throw new ScriptTimeoutError("Script timed out after " + elapsedTime + "ms. Max run time: " + maxScriptRunTimeMillis + "ms.");
                }
            },
            10_000);

    private final ApplicationLogManager applicationLogManager;


    /**
     * Keyed by the MD5 of the script source. Soft values let the garbage collector drop entries
     * under memory pressure, and each entry expires 24 hours after it was written, so the next
     * lookup recompiles it.
     */
    private final Cache<String, Triple<Script, Set<? extends Enum<?>>, String>> _cachedScripts =
            Caffeine.newBuilder()
                    .softValues()
                    .expireAfterWrite(24, TimeUnit.HOURS)
                    .build();

    protected StandardRhinoContextFactory getRhinoScriptFactory() {
        return rhinoScriptFactory;
    }

    public  AbstractScriptCompiler(ApplicationLogManager applicationLogManager){
        this.applicationLogManager = applicationLogManager;
    }

    public abstract String getCommonScriptPath();

    public abstract Set<? extends Enum<?>> getDefinedHookSet(ScriptableObject scope);

    /**
     * Returns null when printer scripting or the global print/device script switch is off, when
     * the body is empty, when compiling throws, or when no hooks are found (that case falls
     * through to the final return with triple still null). A cache hit is returned without
     * re-running the script.
     */
    public Triple<Script, Set<? extends Enum<?>>, String> initialiseScript(final Printer printer) {
        final Attributes<PrinterAttribute> attr = printer.getAttributes();
        Triple<Script, Set<? extends Enum<?>>, String> triple = null;
        if (ScriptUtils.isScriptingEnabled(printer) && SecurityConfig.isPrintAndDeviceScriptEnabled()) {
            final String source = attr.getLongString("script.body", "");
            if (source.isEmpty()) {
                return null;
            }
            final String printerType = printer.isExternalDevice() ? "device" : "printer";
            // The context is entered before the cache lookup, and the finally block exits it on
            // every path, including the early cached return.
            final Context ctx = getRhinoScriptFactory().enterContext();
            try {
                final String sourceMD5 = Checksum.getMD5Sum(source);
                triple = _cachedScripts.getIfPresent(sourceMD5);
                if (triple != null) {
                    logger.debug("Found cached script with hash {}. Total cached: {}", sourceMD5, _cachedScripts.estimatedSize());
                    return triple;
                } else {
                    logger.info("Compiling script for printer: {}", printer.getLocalizedDisplayName(Locale.getDefault()));
                    logger.debug("Compiling script ({}): \n{}", sourceMD5, source);
                    try {
                        Script script = ctx.compileString(source, ScriptUtils.getScriptSourceName(printer), 1, null);
                        ScriptableObject scope = this.createScope(printer, ctx);
                        script.exec(ctx, scope);
                        final Set<? extends Enum<?>> validHooks = getDefinedHookSet(scope);
                        if (!validHooks.isEmpty()) {
                            logger.debug("Found valid hooks: {}", validHooks);
                            // The hook set is wrapped as synchronized because the cached triple is
                            // handed to every caller that has the same source.
                            triple = Triple.from(script, Collections.synchronizedSet(validHooks), source);
                            _cachedScripts.put(sourceMD5, triple);
                            // A successful compile removes any disabled reason left by an earlier
                            // failure.
                            attr.remove("script.disabled-reason");
                            return triple;
                        } else {
                            logger.error("No valid hooks found in script for printer: {}. Disabling hook for printer. Script: {}",
                                    printer.getLocalizedDisplayName(null), source);
                            // A script with no hooks is not cached, so it is compiled again on the
                            // next call if scripting is still enabled.
                            attr.setBoolean("script.enabled", false);
                            attr.setString("script.disabled-reason",
                                    Messages.getString(AbstractScriptCompiler.class, "AbstractScriptCompiler.script-failed-reason-no-hooks", new String[0]));
                            applicationLogManager.logError(AbstractScriptCompiler.class,
                                    "AbstractScriptCompiler.script-failed-no-hooks",
                                    new String[]{printerType, printer.getLocalizedDisplayName(null)});
                        }
                    } catch (Throwable e) {
                        logger.error(
                                "Failed to compile script for printer: {}. Disabling hook for printer. Error: {} Script: {}",
                                printer.getLocalizedDisplayName(null), e.getMessage(), source, e);
                        attr.setBoolean("script.enabled", false);
                        attr.setString("script.disabled-reason",
                                Messages.getString(AbstractScriptCompiler.class, "AbstractScriptCompiler.script-failed-reason-compile-error",
                                        new String[]{printerType, e.getMessage()}));
                        applicationLogManager.logError(AbstractScriptCompiler.class,
                                "AbstractScriptCompiler.script-failed-to-compile",
                                new String[]{printerType, printer.getLocalizedDisplayName(null), e.getMessage()});
                        return null;
                    }
                }
            } finally {
                Context.exit();
            }
        }
        return triple;
    }

    private ScriptableObject createScope(final Printer printer, final Context ctx) {
        // The boolean passed is true when the matching device or print security setting does not
        // allow unsafe code.
        return (ScriptableObject) ((printer.isExternalDevice()) ? ScriptUtils.createScope(ctx, (SecurityConfig.isDeviceScriptAllowUnsafeCode() == false))
                : ScriptUtils.createScope(ctx, (SecurityConfig.isPrintScriptAllowUnsafeCode() == false)));
    }

    /**
     * Returns null when the file does not exist or cannot be read. Rhino compile errors are not
     * caught here and reach the caller. The method is synchronized so concurrent callers do not
     * race on cachedScript.
     */
    @Nullable
    public synchronized Script compileCommonScript(final Context context) {
        final String commonScriptPath = getCommonScriptPath();
        Script commonScript;
        final File commonScriptFile = new File(commonScriptPath);
        if (commonScriptFile.exists()) {
            if (cachedScript != null && commonScriptFile.lastModified() == cachedScript.get0()) {
                commonScript = cachedScript.get1();
            } else {
                // The timestamp is read before the file contents. If the file is written after
                // that point, its newer modification time no longer matches the cache, so the next
                // call recompiles it.
                final long lastModified = commonScriptFile.lastModified();
                try {
                    commonScript = context.compileString(FileUtils.readFileToString(commonScriptFile, Charsets.UTF_8.name()), commonScriptPath,
                            1, null);
                    cachedScript = Pair.from(lastModified, commonScript);
                    return commonScript;
                } catch (IOException e) {
                    logger.info("Error compiling common script: {}", e.getMessage(), e);
                    return null;
                }
            }
        } else {
            return null;
        }
        return commonScript;
    }
}

/*
 * Converts a card number by running a JavaScript convert function with Rhino. Each convert call
 * finds the script under the server home and asks the custom content proxy for it if it is absent.
 * It then reads the script as UTF-8, evaluates it in a fresh scope with out and log exposed, calls
 * convert with the card number and returns the result as a string. The script is read again on
 * every call, so a changed file is used on the next conversion.
 */
package biz.brarorex.pcng.ext.device.card;

import biz.brarorex.pcng.common.card.CardNumberConverter;
import biz.brarorex.pcng.scripting.ScriptUtils;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.web.util.CustomContentProxy;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class converts card number using JavaScript.
 */
public class JavaScriptConverter implements CardNumberConverter {

    private static final Logger logger = LoggerFactory.getLogger(JavaScriptConverter.class);

    private final String _scriptPath;

    /**
     * One hour: 1000 * 60 * 60 = 3,600,000 milliseconds, passed to the content proxy when a script
     * is missing.
     */
    private static final long SCRIPT_FILE_MAX_AGE_MILLIS = 1000 * 60 * 60;

    /* example JavaScript
     function convert(cardnum) {
     return "0" + cardnum.substring(1);
     }
     */
    /**
     * Constructor.
     *
     * @param scriptPath
     *            JavaScript path
     */
    protected JavaScriptConverter(final String scriptPath) {
        super();
        _scriptPath = scriptPath;
        // The context is entered only to log the Rhino version and is exited in finally, so this
        // thread does not keep it.
        Context ctx = null;
        try {
            ctx = Context.enter();
            logger.debug("Setup JavaScript converter using Rhino: {} for script: {}", ctx.getImplementationVersion(), scriptPath);
        } finally {
            Context.exit();
        }
    }

    @Override
    public String convert(final String cardNo) {
        File scriptFile = new File(ServerConfig.getInstance().getServerHome(), _scriptPath);
        if (!scriptFile.exists()) {
            // try to fetch the missing script via the custom content proxy
            String syncFileUri = "/custom/" +  _scriptPath;
            CustomContentProxy.updateIfNotModifiedSince(scriptFile, syncFileUri, SCRIPT_FILE_MAX_AGE_MILLIS);
        }

        // Checked again because the proxy call may not have produced the file.
        if (!scriptFile.exists()) {
            throw new RuntimeException("Card converter script file: '" + _scriptPath + "' does not exist.");
        }
        String script;
        try {
            script = Files.asCharSource(scriptFile, Charsets.UTF_8).read();
        } catch (IOException e) {
            throw new RuntimeException("Unable to read card number converter script: " + scriptFile, e);
        }

        try {
            final Context ctx = Context.enter();
            // The second argument is true unless SecurityConfig allows unsafe card number
            // converters.
            final Scriptable scope = ScriptUtils.createScope(ctx, !SecurityConfig.allowUnsafeCardNumberConverter());
            ScriptableObject.putProperty(scope, "out", Context.javaToJS(System.out, scope));
            ScriptableObject.putProperty(scope, "log", Context.javaToJS(logger, scope));
            ctx.evaluateString(scope, script, "Script: " + _scriptPath, 1/*lineno*/, null/*securityDomain*/);
            // After evaluation, top-level function declarations are properties of the scope; an
            // undefined name returns Scriptable.NOT_FOUND, which fails the Function check below.
            Object convertObj = scope.get("convert", scope);
            if (!(convertObj instanceof Function)) {
                throw new RuntimeException("Script does not define a convert(str) function.");
            }
            Function convertFunc = (Function) convertObj;
            Object[] functionArgs = { cardNo };
            // Now that the scope is populated, call the convert function in the
            // script
            Object result = convertFunc.call(ctx, scope, scope, functionArgs);
            // The result is converted with JavaScript string rules, so a numeric result of 123
            // comes back as "123".
            return Context.toString(result);
        } catch (Exception e) {
            logger.debug("Problem card convertor script: \n{}", script);
            throw new RuntimeException(e);
        } finally {
            // Releases the context entered for this call on both success and failure.
            Context.exit();
        }
    }
}

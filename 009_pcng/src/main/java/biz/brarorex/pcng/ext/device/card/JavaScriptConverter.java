/*
 * Converts a card number by running a convert function from a JavaScript file under Rhino. Each
 * call rereads and re-evaluates the whole file, so edits take effect on the next conversion. A
 * missing, unreadable or faulty script surfaces as a RuntimeException.
 */
package biz.brarorex.pcng.ext.device.card;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JavaScriptConverter implements CardNumberConverter {

    private static final Log logger = LogFactory.getLog(JavaScriptConverter.class);

    private String _scriptPath;

    /**
     * The path is only stored here; it is checked on each call to convert.
     */
    protected JavaScriptConverter(String scriptPath) {
        _scriptPath = scriptPath;
    }

    @Override
    public String convert(String cardNo) {

        File scriptFile = new File(_scriptPath);
        if (!scriptFile.exists()) {
            throw new RuntimeException("Invalid card number convertor script: " + _scriptPath);
        }

        String script;
        try {
            script = Files.toString(scriptFile, Charsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Unable to read card number convertor script: " + _scriptPath, e);
        }

        try {
            // Context.enter binds a Rhino context to the current thread, and the finally block's
            // Context.exit releases it.
            Context ctx = Context.enter();
            Scriptable scope = ctx.initStandardObjects();
            ctx.evaluateString(scope, script, "Script: " + _scriptPath, 1, null);

            // A script that defines no convert yields a non-Function value, which the next check
            // turns into an error.
            Object fObj = scope.get("convert", scope);
            if (!(fObj instanceof Function)) {
                throw new RuntimeException("Script does not define a convert(str) function.");
            }

            Object[] functionArgs = { cardNo };
            Function convertFunc = (Function)fObj;

            // The card number is the only argument. Context.toString turns any return value into a
            // string, so a returned 123 becomes "123".
            Object result = convertFunc.call(ctx, scope, scope, functionArgs);
            return Context.toString(result);

        } catch (Exception e) {
            logger.debug("Problem card convertor script: \n" + script);
            throw new RuntimeException(e);
        } finally {
            Context.exit();
        }
    }
}

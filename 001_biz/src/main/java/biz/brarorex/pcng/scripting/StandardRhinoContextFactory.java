/*
 * Supplies Rhino contexts with fixed settings: a class filter, a wrap factory that turns Java
 * values into JavaScript values, forced-on feature flags, and an error reporter that shortens Java
 * class names in messages. Each context is a ContextWithStartTime; doTopCall stamps it with the
 * current time before every top-level call. When an observer is configured, Rhino calls
 * observeInstructionCount every N instructions, and the observer can read the elapsed time and
 * throw to stop the script. Only the timeout constructor supplies an observer out of the box.
 */
package biz.brarorex.pcng.scripting;

import java.util.Date;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardRhinoContextFactory
                                        extends
                                            ContextFactory {

    private static final Logger logger = LoggerFactory.getLogger(StandardRhinoContextFactory.class);

    /** Observes script execution; null means no observing. */
    private final ContextInstructionCountObserver _observer;
    /** How many instructions are executed between calls to the ContextInstructionCountObserver. */
    private final int _instructionObserverCount;

    /**
     * No observing of execution.
     */
    public StandardRhinoContextFactory() {
        _observer = null;
        _instructionObserverCount = 0;
    }

    /**
     * Builds a time limit: at each observer callback the elapsed time since the top call started
     * is compared with the limit. With a limit of 5000 ms, a callback that fires 5200 ms after the
     * start throws ScriptTimeoutError, which ends the script.
     */
    public StandardRhinoContextFactory(final long maxScriptRunTimeMillis) {
        _observer = (ContextWithStartTime cx, int instructionCount) -> {
            final long elapsed = System.currentTimeMillis() - cx.getStartTime();
            if (elapsed >= maxScriptRunTimeMillis) {
                throw new ScriptTimeoutError("Script timed out after " + elapsed + "ms." + " MaxRunTimeMillis: "
                        + maxScriptRunTimeMillis + "ms.");
            }
        };
        // The limit is only checked at these callbacks, so a script can overrun by up to 10,000
        // instructions' worth of time; a script that blocks in a single Java call is never checked
        // during that call.
        _instructionObserverCount = 10_000;
    }

    public StandardRhinoContextFactory(final ContextInstructionCountObserver observer, final int instructionCount) {
        _observer = observer;
        _instructionObserverCount = instructionCount;
    }

    /**
     * A single wrap factory instance is shared by every context this factory creates.
     */
    private final WrapFactory _myWrapFactory = new WrapFactory() {
        {
            // With primitive wrapping off, Java Strings, Numbers and Booleans reach scripts as
            // JavaScript primitives rather than wrapped Java objects.
            setJavaPrimitiveWrap(false);
        }

        @Override
        public Object wrap(Context cx, Scriptable scope, Object obj, Class<?> staticType) {
            // Java Dates are converted to native JS Date objects instead of being wrapped as opaque Java objects.
            if (obj instanceof Date) {
                // The new JavaScript Date holds the same epoch milliseconds, so the instant is
                // kept exactly.
                return cx.newObject(scope, "Date", new Object[] {((Date) obj).getTime()});
            }

            return super.wrap(cx, scope, obj, staticType);
        }
    };

    @Override
    protected boolean hasFeature(Context cx, int featureIndex) {
        boolean result;
        // Indices 8, 9 and 11 are forced on for every context; every other feature keeps Rhino's
        // default answer.
        switch (featureIndex) {

            // Rhino feature indices that are always enabled
            case 8:
            case 9:
            case 11:
                result = true;
                break;

            default:
                result = super.hasFeature(cx, featureIndex);
                break;
        }
        return result;
    }

    @Override
    protected Context makeContext() {
        final Context cx = new ContextWithStartTime(this);
        cx.setOptimizationLevel(0);

        // The filter matches substrings, not exact names. For example java.lang.reflect.Method is
        // rejected, and so are java.lang.ClassCastException and java.lang.ClassLoader subclasses,
        // because each name contains "java.lang.Class".
        cx.setClassShutter((final String className) -> {
            return !className.contains("java.lang.Class") &&
                    !className.contains("java.lang.ClassLoader") &&
                    !className.contains("java.lang.reflect.") &&
                    !className.contains("java.lang.invoke.");
        });

        cx.setWrapFactory(_myWrapFactory);

        // Without this threshold Rhino never calls observeInstructionCount, so the default
        // constructor runs scripts with no observing.
        if (_observer != null && _instructionObserverCount > 0) {
            cx.setInstructionObserverThreshold(_instructionObserverCount);
        }

        // The previous reporter is captured before replacement so that errors still reach it, only
        // with shortened messages.
        final ErrorReporter delegate = cx.getErrorReporter();
        cx.setErrorReporter(new ErrorReporter() {

            @Override
            public void error(String message, String sourceName,
                              int line, String lineSource,
                              int lineOffset) {
                delegate.error(cleanMessage(message), sourceName, line,
                        lineSource, lineOffset);
            }

            @Override
            public EvaluatorException runtimeError(String message, String sourceName,
                                                   int line, String lineSource,
                                                   int lineOffset) {
                return delegate.runtimeError(
                        cleanMessage(message), sourceName, line,
                        lineSource, lineOffset);
            }

            @Override
            public void warning(String message, String sourceName,
                                int line, String lineSource,
                                int lineOffset) {
                // Warnings are logged here and not forwarded to the previous reporter.
                logger.warn("Javascript warning: {}:{} - {}", sourceName, line, cleanMessage(message));
            }

            // The order of the replacements matters. The long package prefix must go before the
            // shorter one, or "scripting.print." would be left behind, and the $-suffixed wrapper
            // names must go before the bare "PrintScriptActions", or
            // "PrintScriptActions$JobWrapper" would become "actions$JobWrapper" instead of
            // "actions.job".
            private String cleanMessage(String message) {
                message = message.replace("biz.brarorex.pcng.scripting.print.", "");
                message = message.replace("biz.brarorex.pcng.", "");
                message = message.replace("com.papercut.", "");
                message = message.replace("PrintScriptActions$ClientWrapper", "actions.client");
                message = message.replace("PrintScriptActions$JobWrapper", "actions.job");
                message = message.replace("PrintScriptActions$LogWrapper", "actions.log");
                message = message.replace("PrintScriptActions", "actions");
                return message;
            }
        });

        return cx;
    }

    @Override
    protected Object doTopCall(Callable callable, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // The start time is reset at every top-level call, so a context reused for several calls
        // measures each call separately.
        if (cx instanceof ContextWithStartTime) {
            ((ContextWithStartTime) cx).setStartTime(System.currentTimeMillis());
        }
        return super.doTopCall(callable, cx, scope, thisObj, args);
    }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount) {
        // The pattern match both checks the context type and binds it, so the observer always
        // receives a ContextWithStartTime.
        if (cx instanceof ContextWithStartTime cxwst && _observer != null) {
            _observer.observeInstructionCount(cxwst, instructionCount);
        }
    }

    public static class ContextWithStartTime
                                            extends
                                                Context {
        /**
         * Volatile so that a value set by doTopCall is visible to the observer and to any other
         * thread that reads it. It stays 0 until the first top-level call.
         */
        private volatile long _startTime;

        private ContextWithStartTime(final ContextFactory factory) {
            super(factory);
        }

        public long getStartTime() {
            return _startTime;
        }

        public void setStartTime(final long startTime) {
            _startTime = startTime;
        }

    }

    public interface ContextInstructionCountObserver {
        /**
         * Called each time the context has executed the configured number of instructions.
         * If the script is not long running this function may never be called.
         * The script can be terminated by throwing an exception.
         *
         * @param cx current context
         * @param instructionCount the number of instruction that have been executed since the last call.
         */
        void observeInstructionCount(ContextWithStartTime cx, int instructionCount);
    }
}

/*
 * Creates every Rhino context that scripts run in. makeContext sets up each context with strict
 * features, date wrapping, an optional instruction-count threshold and an error reporter that
 * shortens class names in messages. doTopCall stamps the start time on each top-level call. Rhino
 * then calls observeInstructionCount each time the threshold is reached, and that method hands the
 * context to the configured observer. With the time-limit constructor, that observer throws
 * ScriptTimeoutError once the elapsed time reaches the limit.
 */
package biz.brarorex.pcng.scripting;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Adds support for wrapping {@link Date} as a native JS date through the
 * {@link WrapFactory} listed below. Also adds support for checking the
 * execution time of the script through a
 * {@link ContextInstructionCountObserver}, using the start time recorded in
 * the {@link ContextWithStartTime}.
 */
public class StandardRhinoContextFactory
	extends ContextFactory
{
	private static final Log logger = LogFactory.getLog(StandardRhinoContextFactory.class);
	
	public interface ContextInstructionCountObserver
	{
		void observeInstructionCount(ContextWithStartTime cx, int instructionCount);
	}
	
	public static class ContextWithStartTime
		extends Context
	{
		/**
		 * Written by doTopCall and read by the observer; being volatile makes the latest write
		 * visible to a reader on another thread.
		 */
		private volatile long _startTime;
		
		/**
		 * Private, so makeContext in this factory is the only place these contexts are created.
		 */
		private ContextWithStartTime(ContextFactory factory) {
			super(factory);
		}

		public long getStartTime()
		{
			return _startTime;
		}

		public void setStartTime(long startTime)
		{
			_startTime = startTime;
		}
	}
	
	private final ContextInstructionCountObserver _observer;
	private final int _instructionObserverCount;
	
	/**
	 * Has no observer and a count of zero, so makeContext sets no threshold and scripts run with
	 * no time limit.
	 */
	public StandardRhinoContextFactory() {
		_observer = null;
		_instructionObserverCount = 0;
	}
	
	/**
	 * The time is checked only every 10000 instructions, so a script can run past the limit until
	 * the next check. For example, with a 5000 ms limit, a check at 5003 ms elapsed throws.
	 */
	public StandardRhinoContextFactory(final long maxScriptRunTimeMillis)
	{
		_observer = new ContextInstructionCountObserver()
		{
			@Override
			public void observeInstructionCount(ContextWithStartTime cx,
					int instructionCount)
			{
				long elapsed = System.currentTimeMillis() - cx.getStartTime();
				if (elapsed >= maxScriptRunTimeMillis)
				{
					throw new ScriptTimeoutError("Script timed out after "
						+ elapsed + "ms. MaxRunTimeMillis: "
						+ maxScriptRunTimeMillis + "ms.");
				}
			}
		};
		_instructionObserverCount = 10000;
	}
	
	/**
	 * The observer takes effect only if it is non-null and instructionCount is greater than zero.
	 */
	public StandardRhinoContextFactory(ContextInstructionCountObserver observer,
			int instructionCount)
	{
		_observer = observer;
		_instructionObserverCount = instructionCount;
	}
	
	private WrapFactory _myWrapFactory = new WrapFactory() {
		{
			// Turning off primitive wrapping hands Java strings, numbers and booleans to scripts
			// as JavaScript primitives.
			setJavaPrimitiveWrap(false);
		}
		@Override
		public Object wrap(Context cx, Scriptable scope, Object obj,
				Class<?> staticType) {
			if (obj instanceof Date) {
				// Builds a new native Date from the epoch milliseconds, so scripts get Date
				// methods, but later changes to the Java Date are not seen.
				Object r = cx.newObject(scope, "Date", new Object[]{((Date)obj).getTime()});
				return r;
			} else {
				Object r = super.wrap(cx, scope, obj, staticType);
				return r;
			}
		}
	};
	
	@Override
	protected boolean hasFeature(Context cx, int featureIndex)
	{
		// Strict variable, eval and mode checks are always on; every other feature keeps Rhino's
		// default.
		switch(featureIndex) {
			case Context.FEATURE_STRICT_VARS:
			case Context.FEATURE_STRICT_EVAL:
			case Context.FEATURE_STRICT_MODE:
				return true;
			
			default:
				return super.hasFeature(cx, featureIndex);
		}
	}
	@Override
	protected Context makeContext()
	{
		Context cx = new ContextWithStartTime(this);
		
		cx.setOptimizationLevel(0);

		cx.setWrapFactory(_myWrapFactory);
		
		// A threshold is set only when an observer exists, so observeInstructionCount is called
		// only for factories that have one.
		if (_observer != null && _instructionObserverCount > 0) {
			cx.setInstructionObserverThreshold(_instructionObserverCount);
		}
		
		// Keeps the context's default reporter: errors and runtime errors go to it with cleaned
		// messages, and warnings are only logged here.
		final ErrorReporter cer = cx.getErrorReporter();
		cx.setErrorReporter(new ErrorReporter()
		{ 
			@Override
			public void error(String message, String sourceName, int line,
					String lineSource, int lineOffset)
			{
				cer.error(cleanMessage(message), sourceName, line, lineSource, lineOffset);
			}

			@Override
			public EvaluatorException runtimeError(String message,
					String sourceName, int line, String lineSource, int lineOffset)
			{
				return cer.runtimeError(cleanMessage(message), sourceName, line, lineSource, lineOffset);
			}
			@Override
			public void warning(String message, String sourceName, int line,
					String lineSource, int lineOffset)
			{
				logger.warn("Javascript warning: " + sourceName + ":" + line + " - " + cleanMessage(message));
			}
			
			private String cleanMessage(String message) 
			{
				// The longer prefix must be removed first; otherwise "scripting.print." would
				// remain. For example,
				// "biz.brarorex.pcng.scripting.print.PrintScriptActions$JobWrapper" becomes
				// "actions.job".
				message = message.replace("biz.brarorex.pcng.scripting.print.", "");
				// Removing the shorter package prefix second strips any remaining prefix from
				// classes outside the print package.
				message = message.replace("biz.brarorex.pcng.", "");
				
				// The $-qualified wrapper names must be replaced before the plain name. Otherwise
				// "PrintScriptActions$ClientWrapper" would become "actions$ClientWrapper".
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
	protected Object doTopCall(Callable callable, Context cx, Scriptable scope,
			Scriptable thisObj, Object[] args)
	{	
		// Resets the start time on every top-level call, so the limit applies to each call
		// separately and not to the whole life of the context.
		if (cx instanceof ContextWithStartTime) {
			((ContextWithStartTime)cx).setStartTime(System.currentTimeMillis());
		}

		return super.doTopCall(callable, cx, scope, thisObj, args);
	}
	
	@Override
	protected void observeInstructionCount(Context cx, int instructionCount)
	{
		// Does nothing for other context types or when no observer is configured.
		if (cx instanceof ContextWithStartTime &&
		_observer != null) {
			ContextWithStartTime cxwst = (ContextWithStartTime) cx;
			_observer.observeInstructionCount(cxwst, instructionCount);
		}
	}
	
	
}

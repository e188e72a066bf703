/*
 * Static helpers for the Rhino JavaScript engine: one installs the shared global context factory,
 * and the other copies a script object's string-named properties into a Java map.
 */
package biz.brarorex.pcng.scripting;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeObject;

public final class ScriptUtils {

	private static final Log logger = LogFactory.getLog(ScriptUtils.class);
	
	/**
	 * Sets up a global context factory which supports Date wrapping, unless a
	 * global context factory has already been set.
	 */
	public static void setupGlobalRhinoScriptEngine() {
		// Only the first call installs a factory. Any later call leaves the existing global
		// factory as it is.
		if (!ContextFactory.hasExplicitGlobal()) {
			logger.debug("Setting Javascript context factory");
			// Uses the no-argument constructor, so contexts made through the global factory get no
			// instruction observer and no time limit.
			ContextFactory.initGlobal(new StandardRhinoContextFactory());
			
		}
	}
	
	public static Map<String, Object> nativeObjectToNameMap(NativeObject nativeObj) {
		// A null object yields a null map rather than an empty one.
		if (nativeObj == null) {
			return null;
		}
		Object[] ids = nativeObj.getIds();
		Map<String, Object> r = new HashMap<String, Object>(ids.length);
		for (Object id: nativeObj.getIds()) {
			// Ids that are not strings, such as integer index properties, are logged at debug
			// level and left out of the map.
			if(!(id instanceof String)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Ignoring unexpected name type: " + id + " (" + id.getClass() + ")") ;
				}
			} else {
				String name = (String) id;
				// Values are stored exactly as Rhino returns them; nested script objects are not
				// converted.
				Object value = nativeObj.get((String) id, nativeObj);

				r.put(name, value);
			}
		}
		return r;
	}

	private ScriptUtils() {
	}
}

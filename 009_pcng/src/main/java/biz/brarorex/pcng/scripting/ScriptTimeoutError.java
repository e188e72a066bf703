/*
 * Unchecked Error that the time-limit observer in StandardRhinoContextFactory throws once a script
 * reaches its maximum run time.
 */
package biz.brarorex.pcng.scripting;

public class ScriptTimeoutError
	extends Error
{
	public ScriptTimeoutError(String message) {
		super(message);
	}
}

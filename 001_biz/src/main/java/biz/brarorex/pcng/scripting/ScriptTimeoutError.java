/*
 * Error thrown by the compiler's context observer when a script exceeds its run time.
 */
package biz.brarorex.pcng.scripting;

public class ScriptTimeoutError extends Error {

    private static final long serialVersionUID = 8044493730344399858L;

    public ScriptTimeoutError(String message) {
        super(message);
    }
}

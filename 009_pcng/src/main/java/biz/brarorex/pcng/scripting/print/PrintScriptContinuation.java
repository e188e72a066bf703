package biz.brarorex.pcng.scripting.print;

/**
 * An error which is used to signal that the current execution should be
 * aborted and the requested job task held for {@link #getHoldMillis()}
 * milliseconds.
 */
public class PrintScriptContinuation
	extends Error
{
	/**
	 * Not range-checked; zero or negative values are passed on as given.
	 */
	final private int _holdMillis;

	/**
	 * @param message
	 *            The message to show with the exception
	 * @param holdMillis
	 *            The number of milliseconds to hold the requested job task.
	 */
	public PrintScriptContinuation(String message, int holdMillis)
	{
		super(message);
		_holdMillis = holdMillis;
	}
	/**
	 * The number of milliseconds to hold the requested job task.
	 * @return the number of milliseconds to hold
	 */
	synchronized public int getHoldMillis()
	{
		return _holdMillis;
	}
}

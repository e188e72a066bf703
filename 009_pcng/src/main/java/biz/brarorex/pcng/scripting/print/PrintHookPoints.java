package biz.brarorex.pcng.scripting.print;

/**
 * The available hook points, each with the name of the script function it
 * calls.
 */
public enum PrintHookPoints
{
	PrintJobHook("printJobHook"),
	PrintJobBeforeAccountSelectionHook("printJobBeforeAccountSelectionHook"),
	PrintJobAfterAccountSelectionHook("printJobAfterAccountSelectionHook");
	/**
	 * The script function to call; renaming it breaks scripts that define the old name.
	 */
	private final String _methodName;
	PrintHookPoints(String methodName)
	{
		_methodName = methodName;
	}
	public String getMethodName()
	{
		return _methodName;
	}
}

/*
 * Checked exception for HP connection failures, created from a message, an underlying cause, or
 * both.
 */
package biz.brarorex.pcng.ext.device.hp;

public class ConnectionException extends Exception
{
	private static final long serialVersionUID = -1484171517502004259L;

	public ConnectionException(String message)
	{
		super(message);
	}
	
	public ConnectionException(Throwable ex)
	{
		super(ex);
	}

	public ConnectionException(String message, Throwable ex)
	{
		super(message, ex);
	}
}

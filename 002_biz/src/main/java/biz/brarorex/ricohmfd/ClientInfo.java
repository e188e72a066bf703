package biz.brarorex.ricohmfd;

/**
 * Static information about this application.
 */
public final class ClientInfo 
{
	
    /**
     * External device-type string.
     */
    public static final String DEVICE_TYPE = "RICOH_V4";
    
    /**
     * Minimum DSDK version required.
     */
    public static int MIN_VERSION_MAJOR = 4;
    /**
     * Together with the major version: 4.9 is rejected, 4.10 and anything newer are accepted.
     */
    public static int MIN_VERSION_MINOR = 10;    
    
    /**
     * PC client - new version available message.
     * 
     * @return a custom 'new version available' message, or 'null'.
     */
    public static String getNewVersionAvailableMessage()
    {
    	// Null means no custom message is offered.
    	return null;
    }

	/**
	 * Prevent construction of this class - which is only a convenience class to 
	 * hold static constants about the client.
	 */
	private ClientInfo()
	{
	}
}

// Stand-in for the vendor's toshiba.eraser.outputmanagementservice type EBridgeServiceException, which no package registry serves.
// It holds only the members this project calls.

package toshiba.eraser.outputmanagementservice;

public class EBridgeServiceException extends java.lang.Exception
{

    public EBridgeServiceException()
    {
    }

    public EBridgeServiceException(String message)
    {
        super(message);
    }
}

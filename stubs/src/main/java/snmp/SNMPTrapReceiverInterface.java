// Stand-in for the vendor's snmp type SNMPTrapReceiverInterface, which no package registry serves.
// It holds only the members this project calls.

package snmp;

public class SNMPTrapReceiverInterface
{
    private int receiveBufferSize;

    public SNMPTrapReceiverInterface()
    {
    }

    public SNMPTrapReceiverInterface(java.io.PrintWriter arg0, int arg1)
    {
    }

    public void setReceiveBufferSize(int value)
    {
        this.receiveBufferSize = value;
    }

    public void addv1TrapListener(snmp.SNMPv1TrapListener arg0)
    {
    }

    public void run()
    {
    }
}

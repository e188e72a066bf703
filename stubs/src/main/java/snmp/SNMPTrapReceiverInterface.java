// Stand-in for the old snmp package's SNMPTrapReceiverInterface, which no package registry serves.
// It holds only the members this project calls and hands the receiving on to SNMP4J: the UDP port
// is bound when it is created (162, or the system property snmp.trap-port, unless a port is
// given), and run() hands each SNMPv1 trap to the listeners until its thread is interrupted.

package snmp;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPTrapReceiverInterface
{
    private final PrintWriter errorLog;
    private final DefaultUdpTransportMapping transport;
    private final List<SNMPv1TrapListener> listeners = new CopyOnWriteArrayList<SNMPv1TrapListener>();

    public SNMPTrapReceiverInterface() throws SocketException
    {
        this(new PrintWriter(System.err, true), Integer.getInteger("snmp.trap-port", 162));
    }

    public SNMPTrapReceiverInterface(java.io.PrintWriter errorLog, int port) throws SocketException
    {
        this.errorLog = errorLog;
        try
        {
            transport = new DefaultUdpTransportMapping(new UdpAddress(port));
        }
        catch (IOException e)
        {
            throw e instanceof SocketException ? (SocketException) e : new SocketException(e.getMessage());
        }
    }

    public void setReceiveBufferSize(int value)
    {
        transport.setReceiveBufferSize(value);
    }

    public void addv1TrapListener(snmp.SNMPv1TrapListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Receives traps until the calling thread is interrupted, then closes the port.
     */
    public void run()
    {
        Snmp snmp = new Snmp(transport);
        snmp.addCommandResponder(new CommandResponder()
        {
            public <A extends Address> void processPdu(CommandResponderEvent<A> event)
            {
                PDU pdu = event.getPDU();
                if (pdu instanceof PDUv1 && pdu.getType() == PDU.V1TRAP)
                {
                    event.setProcessed(true);
                    deliver((PDUv1) pdu, new String(event.getSecurityName()), event.getPeerAddress());
                }
            }
        });
        try
        {
            snmp.listen();
            synchronized (this)
            {
                while (true)
                {
                    wait();
                }
            }
        }
        catch (InterruptedException e)
        {
            // stop receiving
        }
        catch (IOException e)
        {
            errorLog.println("Unable to receive SNMP traps: " + e.getMessage());
        }
        finally
        {
            try
            {
                snmp.close();
            }
            catch (IOException e)
            {
                errorLog.println("Unable to close the SNMP trap port: " + e.getMessage());
            }
        }
    }

    private void deliver(PDUv1 pdu, String community, Address peer)
    {
        try
        {
            IpAddress agent = pdu.getAgentAddress();
            InetAddress agentAddress = agent != null && !agent.getInetAddress().isAnyLocalAddress()
                    ? agent.getInetAddress() : ((UdpAddress) peer).getInetAddress();
            SNMPSequence varBinds = new SNMPSequence();
            for (VariableBinding vb : pdu.getVariableBindings())
            {
                SNMPSequence pair = new SNMPSequence();
                pair.addSNMPObject(SNMPv1CommunicationInterface.toSNMPObject(vb.getOid()));
                pair.addSNMPObject(SNMPv1CommunicationInterface.toSNMPObject(vb.getVariable()));
                varBinds.addSNMPObject(pair);
            }
            OID enterprise = pdu.getEnterprise();
            SNMPv1TrapPDU trap = new SNMPv1TrapPDU(agentAddress,
                    (SNMPObjectIdentifier) SNMPv1CommunicationInterface.toSNMPObject(enterprise),
                    pdu.getGenericTrap(), varBinds);
            for (SNMPv1TrapListener listener : listeners)
            {
                listener.processv1Trap(trap, community);
            }
        }
        catch (Exception e)
        {
            errorLog.println("Problem processing SNMP trap from " + peer + ": " + e);
        }
    }
}

/*
 * Runs the older snmp package's interfaces, as used by SNMPTool and the Toshiba trap listener,
 * against SNMP4J peers on the loopback address. startAgent serves a sorted map of OIDs to values
 * as an SNMPv1 agent that answers GET and GETNEXT. A query test and a timeout test share the agent
 * port, and each sets the snmp.port property before opening its connection and clears it at the
 * end. The trap test starts the receiver on a thread of its own and keeps resending one trap until
 * the listener delivers it to a queue.
 */
package biz.brarorex.pcng.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.ToshibaSNMPTrap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import snmp.SNMPObject;
import snmp.SNMPTrapReceiverInterface;
import snmp.SNMPv1CommunicationInterface;

/**
 * The old snmp package's interfaces, as SNMPTool and the Toshiba trap listener use them, against
 * an SNMP4J agent and trap sender on this machine.
 */
public class SNMPToolTest {
    /**
     * Both ports can be changed through system properties when the defaults, 10761 and 10762, are
     * taken.
     */
    static final int AGENT_PORT = Integer.getInteger("test.snmp.agent-port", 10761);
    static final int TRAP_PORT = Integer.getInteger("test.snmp.trap-port", 10762);

    /** An SNMPv1 agent at the address (host/port) answering GET and GETNEXT from the given values. */
    public static Snmp startAgent(String address, TreeMap<OID, Variable> mib) throws Exception {
        // The address is in SNMP4J's "host/port" form.
        Snmp agent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(address)));
        agent.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                PDU request = event.getPDU();
                // The reply is always an SNMPv1 PDU, whatever the request's version.
                PDU response = new PDUv1();
                response.setType(PDU.RESPONSE);
                // The request id is copied so the requester can match this reply to its request.
                response.setRequestID(request.getRequestID());
                for (VariableBinding vb : request.getVariableBindings()) {
                    // For GETNEXT the TreeMap's next higher key is the answer; OIDs sort by their
                    // sub-identifiers, so the next after 1.3.6.1.2.1.1.1.0 is 1.3.6.1.2.1.1.7.0.
                    OID oid = request.getType() == PDU.GETNEXT ? mib.higherKey(vb.getOid()) : vb.getOid();
                    // No key is found when GETNEXT passes the last value or GET names an OID the
                    // map lacks.
                    if (oid == null || !mib.containsKey(oid)) {
                        // noSuchName, the SNMPv1 error, with the error index always pointing at
                        // the first binding and the binding sent back as it came.
                        response.setErrorStatus(PDU.noSuchName);
                        response.setErrorIndex(1);
                        response.add(vb);
                    } else {
                        response.add(new VariableBinding(oid, mib.get(oid)));
                    }
                }
                try {
                    // The reply goes out through the dispatcher with the request's model, security
                    // settings and state reference.
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                            event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                            event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
                } catch (Exception e) {
                    // processPdu cannot throw a checked exception, so a send failure is wrapped.
                    throw new IllegalStateException(e);
                }
            }
        });
        // listen starts receiving requests on the transport.
        agent.listen();
        return agent;
    }

    @Test
    void queryOfLocalAgentAnswers() throws Exception {
        // Two values lie under 1.3.6.1.2.1.1 and a third lies outside it but still under 1.3.6.1.
        TreeMap<OID, Variable> mib = new TreeMap<>();
        mib.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("Test printer"));
        mib.put(new OID("1.3.6.1.2.1.1.7.0"), new Integer32(72));
        mib.put(new OID("1.3.6.1.2.1.43.5.1.1.17.1"), new OctetString("SN123"));
        Snmp agent = startAgent("127.0.0.1/" + AGENT_PORT, mib);
        // Set before the connection is opened, so it points the connection at the agent's port.
        System.setProperty("snmp.port", String.valueOf(AGENT_PORT));
        SNMPv1CommunicationInterface conn = SNMPUtils.openConnection("127.0.0.1", 5000);
        try {
            assertEquals("Test printer", SNMPUtils.fetchSNMPValue(conn, "1.3.6.1.2.1.1.1.0").toString());
            // The walk keeps to the subtree and ends at the agent's last value.
            Map<String, SNMPObject> system = SNMPUtils.fetchSNMPTable(conn, "1.3.6.1.2.1.1");
            // The walk of 1.3.6.1.2.1.1 must give just its two OIDs, in order, and stop before the
            // third.
            assertEquals(List.of("1.3.6.1.2.1.1.1.0", "1.3.6.1.2.1.1.7.0"), new ArrayList<>(system.keySet()));
            assertEquals("72", system.get("1.3.6.1.2.1.1.7.0").toString());
            assertEquals(3, SNMPUtils.fetchSNMPTable(conn, "1.3.6.1").size());
        } finally {
            // Cleanup runs even after a failed assertion, so the port and the property are free
            // for the next test.
            SNMPUtils.closeQuietly(conn);
            agent.close();
            System.clearProperty("snmp.port");
        }
    }

    @Test
    void silentHostTimesOut() throws Exception {
        // No agent listens in this test, so nothing answers, and the shorter timeout of 300 keeps
        // the wait short.
        System.setProperty("snmp.port", String.valueOf(AGENT_PORT));
        SNMPv1CommunicationInterface conn = SNMPUtils.openConnection("127.0.0.1", 300);
        try {
            assertThrows(SocketTimeoutException.class, () -> SNMPUtils.fetchSNMPTable(conn, "1.3.6.1"));
        } finally {
            SNMPUtils.closeQuietly(conn);
            System.clearProperty("snmp.port");
        }
    }

    @Test
    void trapListenerReceivesTrap() throws Exception {
        // The listener hands each trap it decodes to this queue, which the loop below polls.
        BlockingQueue<ToshibaSNMPTrap> traps = new ArrayBlockingQueue<>(1);
        // The receiver's error output is collected here and shown if no trap arrives.
        StringWriter errors = new StringWriter();
        SNMPTrapReceiverInterface receiver = new SNMPTrapReceiverInterface(new PrintWriter(errors, true), TRAP_PORT);
        receiver.addv1TrapListener(new ToshibaSNMPTrapListener(traps::add));
        // run blocks while it listens, so it runs on a thread of its own.
        Thread receiving = new Thread(receiver::run, "trap-receiver");
        receiving.start();
        // The sender's transport takes any free local port.
        Snmp sender = new Snmp(new DefaultUdpTransportMapping());
        try {
            PDUv1 trap = new PDUv1();
            trap.setType(PDU.V1TRAP);
            // The enterprise OID is the listener's own constant, so the listener takes the trap as
            // its own.
            trap.setEnterprise(new OID(ToshibaSNMPTrapListener.ENTERPRISE_OID));
            trap.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
            trap.setAgentAddress(new org.snmp4j.smi.IpAddress(InetAddress.getLoopbackAddress()));
            trap.add(new VariableBinding(new OID("1.3.6.1.4.1.1129.2.3.50.1.3.32.1.4"), new OctetString("alice")));
            // The test expects this value of 1 to be read back as the Copy job type.
            trap.add(new VariableBinding(new OID("1.3.6.1.4.1.1129.2.3.50.1.3.32.1.7"), new Integer32(1)));
            CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + TRAP_PORT),
                    new OctetString("public"));
            // The target must be version 1 to match the PDUv1 trap.
            target.setVersion(SnmpConstants.version1);
            ToshibaSNMPTrap received = null;
            // The receiver binds its port when created; its listening starts on its own thread.
            for (int i = 0; i < 20 && received == null; i++) {
                // A trap sent before the receiving thread is ready is lost, so it is sent again
                // each round; the loop waits at most 20 × 250 ms, about 5 seconds.
                sender.send(trap, target);
                received = traps.poll(250, TimeUnit.MILLISECONDS);
            }
            assertNotNull(received, errors.toString());
            assertEquals("alice", received.getUserName());
            assertEquals(ToshibaSNMPTrapListener.TrapJobType.Copy, received.getJobType());
        } finally {
            sender.close();
            // The thread is interrupted and then given up to 5 seconds to end; the test does not
            // fail if it is still running after that.
            receiving.interrupt();
            receiving.join(5000);
        }
    }
}

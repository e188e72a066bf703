// Stand-in for the old snmp package's SNMPv1CommunicationInterface, which no package registry
// serves. It holds only the members this project calls and hands the requests on to SNMP4J: GET
// for getMIBEntry, GETNEXT walks for retrieveMIBTable and retrieveAllMIBInfo. The agent's UDP port
// is 161 unless the system property snmp.port names another (e.g. a local test agent).

package snmp;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPv1CommunicationInterface
{
    private final CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>();
    private final DefaultUdpTransportMapping transport;
    private Snmp snmp;

    /**
     * @param version 0 for SNMPv1, 1 for SNMPv2c
     */
    public SNMPv1CommunicationInterface(int version, java.net.InetAddress host, String community) throws SocketException
    {
        target.setAddress(new UdpAddress(host, Integer.getInteger("snmp.port", 161)));
        target.setCommunity(new OctetString(community));
        target.setVersion(version == 0 ? SnmpConstants.version1 : SnmpConstants.version2c);
        target.setRetries(0);
        target.setTimeout(15000);
        transport = new DefaultUdpTransportMapping();
    }

    public void setReceiveBufferSize(int value)
    {
        transport.setReceiveBufferSize(value);
    }

    public void setSocketTimeout(int millis)
    {
        target.setTimeout(millis);
    }

    public void closeConnection() throws java.net.SocketException
    {
        try
        {
            if (snmp != null)
            {
                snmp.close();
            }
            else
            {
                transport.close();
            }
        }
        catch (IOException e)
        {
            throw new SocketException(e.getMessage());
        }
    }

    public snmp.SNMPVarBindList getMIBEntry(String oid) throws java.io.IOException, snmp.SNMPBadValueException, snmp.SNMPGetException
    {
        return getMIBEntry(new String[] {oid});
    }

    public snmp.SNMPVarBindList getMIBEntry(String[] oids) throws java.io.IOException, snmp.SNMPBadValueException, snmp.SNMPGetException
    {
        PDU response = request(PDU.GET, oids);
        SNMPVarBindList result = new SNMPVarBindList();
        for (VariableBinding vb : response.getVariableBindings())
        {
            result.addSNMPObject(pair(vb));
        }
        return result;
    }

    /**
     * Walks the subtree below baseOid.
     */
    public snmp.SNMPVarBindList retrieveMIBTable(String baseOid) throws java.io.IOException, snmp.SNMPBadValueException, snmp.SNMPGetException
    {
        return walk(baseOid, true);
    }

    /**
     * Walks from startOid to the end of the agent's MIB.
     */
    public snmp.SNMPVarBindList retrieveAllMIBInfo(String startOid) throws java.io.IOException, snmp.SNMPBadValueException, snmp.SNMPGetException
    {
        return walk(startOid, false);
    }

    /**
     * GETNEXT from the start until the agent reports the end of its MIB (an error status in v1,
     * endOfMibView in v2c), or, for a subtree, until an identifier outside it comes back.
     */
    private SNMPVarBindList walk(String startOid, boolean subtreeOnly) throws IOException, SNMPBadValueException
    {
        OID base = new OID(startOid);
        OID current = base;
        SNMPVarBindList result = new SNMPVarBindList();
        while (true)
        {
            PDU response;
            try
            {
                response = request(PDU.GETNEXT, new String[] {current.toDottedString()});
            }
            catch (SNMPGetException endOfMib)
            {
                return result;
            }
            VariableBinding vb = response.get(0);
            if (vb.getVariable().isException() || vb.getOid().compareTo(current) <= 0
                    || (subtreeOnly && !vb.getOid().startsWith(base)))
            {
                return result;
            }
            result.addSNMPObject(pair(vb));
            current = vb.getOid();
        }
    }

    private synchronized PDU request(int type, String[] oids) throws IOException, SNMPBadValueException, SNMPGetException
    {
        PDU pdu = target.getVersion() == SnmpConstants.version1 ? new org.snmp4j.PDUv1() : new PDU();
        pdu.setType(type);
        for (String oid : oids)
        {
            pdu.add(new VariableBinding(new OID(new SNMPObjectIdentifier(oid).toString())));
        }
        if (snmp == null)
        {
            snmp = new Snmp(transport);
            snmp.listen();
        }
        ResponseEvent<UdpAddress> event = snmp.send(pdu, target);
        PDU response = event.getResponse();
        if (response == null)
        {
            throw new SocketTimeoutException("No SNMP response from " + target.getAddress() + " within "
                    + target.getTimeout() + " ms");
        }
        if (response.getErrorStatus() != PDU.noError)
        {
            int index = Math.max(response.getErrorIndex(), 1) - 1;
            throw new SNMPGetException("OID " + (index < oids.length ? oids[index] : oids[0])
                    + " not available for retrieval: " + response.getErrorStatusText());
        }
        return response;
    }

    private static SNMPSequence pair(VariableBinding vb) throws SNMPBadValueException
    {
        SNMPSequence pair = new SNMPSequence();
        pair.addSNMPObject(new SNMPObjectIdentifier(toLongs(vb.getOid())));
        pair.addSNMPObject(toSNMPObject(vb.getVariable()));
        return pair;
    }

    private static long[] toLongs(OID oid)
    {
        long[] numbers = new long[oid.size()];
        for (int i = 0; i < numbers.length; i++)
        {
            numbers[i] = oid.getUnsigned(i);
        }
        return numbers;
    }

    /**
     * The stand-in's value for an SNMP4J variable; an exception value (no such object, end of MIB)
     * or null is SNMPNull.
     */
    static SNMPObject toSNMPObject(Variable v)
    {
        if (v == null || v.isException() || v instanceof org.snmp4j.smi.Null)
        {
            return new SNMPNull();
        }
        if (v instanceof Integer32)
        {
            return new SNMPInteger(((Integer32) v).getValue());
        }
        // 64-bit counters here, like gauges and time ticks below, all become SNMPCounter32. The
        // old snmp package has its own SNMPCounter64, SNMPGauge32 and SNMPTimeTicks classes, so a
        // caller that checks for those types never sees them from this stub.
        if (v instanceof Counter64)
        {
            SNMPCounter32 c = new SNMPCounter32();
            c.value = new BigInteger(Long.toUnsignedString(((Counter64) v).getValue()));
            return c;
        }
        if (v instanceof UnsignedInteger32)
        {
            return new SNMPCounter32(v.toLong());
        }
        if (v instanceof IpAddress)
        {
            return new SNMPIPAddress(((IpAddress) v).getInetAddress().getAddress());
        }
        if (v instanceof OID)
        {
            return new SNMPObjectIdentifier(toLongs((OID) v));
        }
        if (v instanceof OctetString)
        {
            return new SNMPOctetString(((OctetString) v).getValue());
        }
        return new SNMPOctetString(v.toString());
    }
}

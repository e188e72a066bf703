package biz.brarorex.pcng.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import snmp.SNMPBadValueException;
import snmp.SNMPException;
import snmp.SNMPNull;
import snmp.SNMPObject;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPSequence;
import snmp.SNMPVarBindList;
import snmp.SNMPv1CommunicationInterface;

/**
 * Utility methods for querying SNMP devices.
 */
public final class SNMPUtils {

	/** The Log. */
	private static final Log logger = LogFactory.getLog(SNMPUtils.class);

	/**
	 * The caller owns the returned connection and should release it with closeQuietly, usually in
	 * a finally block.
	 */
	public static SNMPv1CommunicationInterface openConnection(String networkAddress, int timeoutMillis)
		throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Opening SNMP connection to: " + networkAddress);
		}

		// Host names may need a lookup here. An unknown host fails with an IOException.
		InetAddress address = InetAddress.getByName(networkAddress);

		// SNMP version 0 (SNMPv1) with the "public" community
		SNMPv1CommunicationInterface conn = new SNMPv1CommunicationInterface(0, address, "public");
		conn.setReceiveBufferSize(1024);
		conn.setSocketTimeout(timeoutMillis);

		return conn;
	}

	public static SNMPObject fetchSNMPValue(SNMPv1CommunicationInterface conn, String oid)
		throws IOException, SNMPException, SNMPBadValueException {
		if (logger.isDebugEnabled()) {
			logger.debug("Fetching single SNMP value: " + oid);
		}

		SNMPVarBindList snmpResult = null;

		snmpResult = conn.getMIBEntry(oid);

		// Element 0 of the response is the (OID, value) pair for the single requested OID, and
		// index 1 of that pair is the value. Unlike the multi-value fetch, an SNMPNull value is
		// returned as is.
		SNMPSequence pair = (SNMPSequence) snmpResult.getSNMPObjectAt(0);

		return pair.getSNMPObjectAt(1);
	}

	public static Map<String, SNMPObject> fetchSNMPValues(
		SNMPv1CommunicationInterface conn, Collection<String> oids)
		throws IOException, SNMPException, SNMPBadValueException {
		if (logger.isDebugEnabled()) {
			logger.debug("Fetching multiple SNMP values: " + oids);
		}

		// A HashMap keeps no order. Use fetchSNMPTable when walk order matters.
		Map<String, SNMPObject> values = new HashMap<String, SNMPObject>();

		SNMPVarBindList snmpResult = null;

		// Query all OIDs at once in a single request
		snmpResult = conn.getMIBEntry(oids.toArray(new String[oids.size()]));

		// Now we have all the values from one request
		for (int i = 0; i < snmpResult.size(); i++) {
			SNMPSequence pair = (SNMPSequence) snmpResult.getSNMPObjectAt(i);
			SNMPObjectIdentifier oid = (SNMPObjectIdentifier) pair.getSNMPObjectAt(0);
			SNMPObject value = pair.getSNMPObjectAt(1);

			// Add only values that exist and are not of type null
			if (value != null && !(value instanceof SNMPNull)) {
				// Keys are the OIDs as written in the response, not the caller's strings. Callers
				// must look values up in that form, and OIDs with no value are simply absent.
				values.put(oid.toString(), value);
			}

		}

		return values;
	}

	public static Map<String, SNMPObject> fetchSNMPTable(
		SNMPv1CommunicationInterface conn, String tableOid)
		throws IOException, SNMPException, SNMPBadValueException {
		if (logger.isDebugEnabled()) {
			logger.debug("Fetching SNMP table: " + tableOid);
		}

		SNMPVarBindList snmpResult = null;

		// Walks the whole table below the given OID
		snmpResult = conn.retrieveMIBTable(tableOid);

		// Keeps the table order
		Map<String, SNMPObject> values = new LinkedHashMap<String, SNMPObject>(snmpResult.size());

		// Parse response
		for (int i = 0; i < snmpResult.size(); i++) {
			SNMPSequence pair = (SNMPSequence) snmpResult.getSNMPObjectAt(i);
			SNMPObjectIdentifier oid = (SNMPObjectIdentifier) pair.getSNMPObjectAt(0);
			SNMPObject value = pair.getSNMPObjectAt(1);

			// Add only values that exist and are not of type null
			if (value != null && !(value instanceof SNMPNull)) {
				values.put(oid.toString(), value);
			}
		}

		return values;
	}

	public static void closeQuietly(SNMPv1CommunicationInterface conn) {
		if (conn != null) {
			try {
				// Only the SocketException is swallowed, so a close inside finally cannot hide the
				// original error.
				conn.closeConnection();
			} catch (SocketException e) {
				// Ignore
			}
		}
	}

	/**
	 * Suppress default constructor for noninstantiability.
	 */
	private SNMPUtils() {
	}
}

/*
 * Opens an SNMP4J session to one device on UDP port 161 and serves single-OID GETs and subtree
 * walks over it. The constructor picks the message model from the configured version. Below
 * version 3 it builds a community target. Otherwise it registers one USM user, whose security
 * level follows which passwords are set, and keeps a context name. Whether contextName is null is
 * the switch that later chooses plain or scoped PDUs and GETNEXT or GETBULK walks. The constructor
 * starts listening before any request can be sent, and close releases the transport.
 */
package com.papercut.server.snmp;

import com.papercut.server.lang.SNMPConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * An SNMP session with one device (UDP port 161), for SNMP v1/v2c (community) or v3 (USM user)
 * as set in the {@link SNMPConfiguration}. Close it when done.
 */
public class SNMP4JConnection implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SNMP4JConnection.class);

    private static final int SNMP_PORT = 161;

    static {
        // Registers MD5 and SHA authentication and DES and AES-128 privacy in the shared
        // SecurityProtocols singleton once per class load, so the protocol OIDs chosen in the
        // constructor's v3 branch resolve to real protocols.
        SecurityProtocols protocols = SecurityProtocols.getInstance();
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        protocols.addPrivacyProtocol(new PrivDES());
        protocols.addPrivacyProtocol(new PrivAES128());
    }

    private final String networkAddress;
    private final Snmp snmp;
    private final Target<UdpAddress> target;
    /**
     * Null for v1/v2c and non-null, possibly empty, for v3; createPDU and fetchSNMPTable test it
     * to decide between plain and scoped requests.
     */
    private final OctetString contextName;

    /**
     * @throws java.net.UnknownHostException if the address cannot be resolved
     */
    public SNMP4JConnection(String networkAddress, SNMPConfiguration config) throws IOException {
        this.networkAddress = networkAddress;
        // The host name is resolved here, so an unknown host fails the constructor before any
        // transport is created.
        final UdpAddress address = new UdpAddress(InetAddress.getByName(networkAddress), SNMP_PORT);

        final MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        // Any version below version3, such as 0 or 1, takes the community path; every other value
        // takes the USM path.
        if (config.getVersion() < SnmpConstants.version3) {
            dispatcher.addMessageProcessingModel(new MPv1());
            dispatcher.addMessageProcessingModel(new MPv2c());
            // 0 is SNMPv1, 1 is SNMPv2c; both use the community string.
            final CommunityTarget<UdpAddress> communityTarget =
                    new CommunityTarget<>(address, new OctetString(StringUtils.defaultString(config.getCommunity(), "public")));
            // Only an exact version2c selects v2c; any other value below version3 falls back to
            // v1.
            communityTarget.setVersion(config.getVersion() == SnmpConstants.version2c
                    ? SnmpConstants.version2c : SnmpConstants.version1);
            target = communityTarget;
            contextName = null;
        } else {
            // Each connection gets its own USM with a fresh local engine ID and boot count 0, so
            // the user added below is known only to this session.
            final USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
            dispatcher.addMessageProcessingModel(new MPv3(usm));

            final OctetString user = new OctetString(config.getAuthUsername());
            final boolean auth = StringUtils.isNotEmpty(config.getAuthPassword());
            // Privacy requires authentication: a privacy password with no auth password is
            // ignored, and the session runs noAuthNoPriv.
            final boolean priv = auth && StringUtils.isNotEmpty(config.getPrivacyPassword());
            // Any auth protocol other than SHA maps to MD5; likewise, any privacy protocol other
            // than AES maps to DES.
            final OID authProtocol = !auth ? null
                    : config.getAuthProtocol() == SNMPConfiguration.Snmpv3AuthProtocol.SHA ? AuthSHA.ID : AuthMD5.ID;
            final OID privProtocol = !priv ? null
                    : config.getPrivacyProtocol() == SNMPConfiguration.Snmpv3PrivacyProtocol.AES ? PrivAES128.ID : PrivDES.ID;
            usm.addUser(user, new UsmUser(user, authProtocol, auth ? new OctetString(config.getAuthPassword()) : null,
                    privProtocol, priv ? new OctetString(config.getPrivacyPassword()) : null));

            final UserTarget<UdpAddress> userTarget = new UserTarget<>();
            userTarget.setAddress(address);
            userTarget.setVersion(SnmpConstants.version3);
            userTarget.setSecurityName(user);
            // Both passwords set gives authPriv, only the auth password gives authNoPriv, and
            // neither gives noAuthNoPriv.
            userTarget.setSecurityLevel(priv ? SecurityLevel.AUTH_PRIV
                    : auth ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
            target = userTarget;
            // A null or blank context name becomes an empty string, so a v3 session always has a
            // non-null contextName.
            contextName = new OctetString(StringUtils.trimToEmpty(config.getContextName()));
        }
        // Retries and timeout apply to both branches and bound how long each blocking request
        // below can wait.
        target.setRetries(config.getRetries());
        target.setTimeout(config.getTimeoutMillis());

        snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
        // listen starts the UDP transport so that responses to the requests below are received.
        snmp.listen();
    }

    /**
     * GET of one OID.
     *
     * @return the value, or null if the device has no such object
     * @throws SocketTimeoutException if the device did not answer
     * @throws SNMP4JException if the device answered with an error
     */
    @Nullable
    public Variable fetchSNMPValue(String oid) throws IOException, SNMP4JException {
        logger.debug("Fetching SNMP value {} from {}", oid, networkAddress);
        final PDU request = createPDU();
        request.setType(PDU.GET);
        request.add(new VariableBinding(new OID(oid)));

        // send blocks until a response arrives or the target's retries and timeout are used up.
        final ResponseEvent<UdpAddress> event = snmp.send(request, target);
        if (event.getError() != null) {
            throw new SNMP4JException("SNMP request failed for OID " + oid + ": " + event.getError().getMessage(),
                    event.getError());
        }
        final PDU response = event.getResponse();
        // A null response with no error means every attempt timed out; it is reported as
        // SocketTimeoutException rather than SNMP4JException.
        if (response == null) {
            throw new SocketTimeoutException("SNMP request to " + networkAddress + " timed out. OID: " + oid);
        }
        if (response.getErrorStatus() != PDU.noError) {
            throw new SNMP4JException("SNMP error for OID " + oid + ": " + response.getErrorStatusText());
        }
        if (response.size() == 0) {
            return null;
        }
        // Only the first binding is read because the request carries exactly one OID; Null values,
        // which SNMP4J also uses for noSuchObject and noSuchInstance, become null.
        final Variable value = response.get(0).getVariable();
        return value instanceof Null ? null : value;
    }

    /**
     * Walks the subtree below the OID.
     *
     * @return the values keyed by their dotted OID, in walk order; null and missing values are left out
     * @throws SNMP4JException if the walk failed or timed out
     */
    public Map<String, Variable> fetchSNMPTable(String tableOid) throws SNMP4JException {
        logger.debug("Fetching SNMP table {} from {}", tableOid, networkAddress);
        // v1 and v2c walks use GETNEXT; v3 walks use GETBULK with an empty context engine ID and
        // this session's context name.
        final TreeUtils treeUtils = new TreeUtils(snmp, contextName == null
                ? new DefaultPDUFactory(PDU.GETNEXT)
                : new DefaultPDUFactory(PDU.GETBULK, new OctetString(), contextName));
        final List<TreeEvent> events = treeUtils.getSubtree(target, new OID(tableOid));

        final Map<String, Variable> values = new LinkedHashMap<>();
        for (TreeEvent event : events) {
            // The first error event aborts the whole walk, and values collected before it are
            // discarded.
            if (event.isError()) {
                throw new SNMP4JException("Unable to fetch SNMP table " + tableOid + " from " + networkAddress + ": "
                        + event.getErrorMessage(), event.getException());
            }
            final VariableBinding[] bindings = event.getVariableBindings();
            if (bindings == null) {
                continue;
            }
            for (VariableBinding vb : bindings) {
                // Null bindings and Null-typed values such as endOfMibView are skipped; a repeated
                // OID overwrites its value but keeps its first position in the LinkedHashMap.
                if (vb != null && vb.getVariable() != null && !(vb.getVariable() instanceof Null)) {
                    values.put(vb.getOid().toDottedString(), vb.getVariable());
                }
            }
        }
        return values;
    }

    private PDU createPDU() {
        // v3 requests need a ScopedPDU to carry the context name, while v1/v2c use a plain PDU.
        if (contextName == null) {
            return new PDU();
        }
        final ScopedPDU pdu = new ScopedPDU();
        pdu.setContextName(contextName);
        return pdu;
    }

    /**
     * Closes the session; requests still running then fail.
     */
    @Override
    public void close() {
        try {
            // Errors while closing are only logged at debug level, so close never throws and
            // cannot mask an exception from a try-with-resources body.
            snmp.close();
        } catch (IOException e) {
            logger.debug("Error closing SNMP connection to {}: {}", networkAddress, e.getMessage());
        }
    }
}

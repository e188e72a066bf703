/*
 * Opens an SNMP connection to a printer address, choosing the path by the configured version, and
 * returns it open for the caller to use and close, or null on failure. For versions below 3 it
 * first tries a configured non-public community, proven by fetching one OID, then falls back to
 * "public" without a probe. Version 3 uses the given config as is and must answer the same probe.
 */
package biz.brarorex.pcng.service.impl;

import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.snmp.SNMP4JConnection;

import java.net.UnknownHostException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SNMPConnectionDataSource {

    private static final Logger logger = LoggerFactory.getLogger(SNMPConnectionDataSource.class);

    /**
     * Returns null rather than throwing, and printerName only feeds log messages.
     */
    @Nullable
    public SNMP4JConnection getSNMPConnection(SNMPConfiguration config, String networkAddress, @Nullable String printerName) {
        if (config.getVersion() < 3) {
            // SNMPv1 and V2 share community string
            SNMP4JConnection conn = null;

            if (StringUtils.isNotEmpty(config.getCommunity()) && !"public".equals(config.getCommunity())) {
                try {
                    // A non-public community is configured, so check that first
                    conn = new SNMP4JConnection(networkAddress, config);
                    // The fetch proves the community works. A connection that opens but cannot
                    // read is closed in the catch so it is not left open before the retry.
                    conn.fetchSNMPValue("1.3.6.1.2.1.1.1.0");
                    return conn;
                } catch (Exception e) {
                    logger.debug("Failed to open SNMP connection and retrieve oid for the configured community name for printer: {}", printerName);
                    logger.debug("Now fall back to trying with the public community name");
                    if (conn != null) {
                        conn.close();
                    }
                }
            }

            conn = null;

            try {
                // This writes into the caller's config object, so after a fallback it holds
                // "public" for any later use.
                config.setCommunity("public");
                conn = new SNMP4JConnection(networkAddress, config);
                // Unlike the other paths, the public connection is returned without a test fetch,
                // so a device that does not answer may show up only when the caller reads.
                return conn;
            } catch (UnknownHostException e) {
                logger.error("Unable to retrieve SNMP v1/v2c toner information from: {} for printer: {}.  Unknown host name.", networkAddress, printerName);
                return null;
            } catch (Exception e) {
                logger.error("Unable to establish SNMP v1/v2c connection to: {}. {}", networkAddress, e.getMessage(), e);
                if (conn != null) {
                    conn.close();
                }
                return null;
            }
        } else {
            // SNMPv3
            SNMP4JConnection conn = null;
            try {
                conn = new SNMP4JConnection(networkAddress, config);

                // Same probe as the community path. A failure lands in the generic catch, which
                // closes the connection opened above.
                conn.fetchSNMPValue("1.3.6.1.2.1.1.1.0");

                return conn;
            } catch (UnknownHostException e) {
                logger.error("Unable to retrieve SNMP v3 toner information from: {} for printer: {}.  Unknown host name.", networkAddress, printerName);
                return null;
            } catch (Exception e) {
                if (conn != null) {
                    conn.close();
                }

                // Unlike the v1/v2c branch, the exception is logged only by its message, not as a
                // throwable.
                logger.error("Unable to establish SNMP v3 connection to: {} with config {}: {}", networkAddress, config, e.getMessage());
                return null;
            }
        }
    }
}

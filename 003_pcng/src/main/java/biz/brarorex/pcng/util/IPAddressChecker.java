package biz.brarorex.pcng.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for testing an IP address matches in a set, or within a specific range, of supplied address clauses
 */
public final class IPAddressChecker {

    private static final Logger logger = LoggerFactory.getLogger(IPAddressChecker.class);

    /**
     * Special address clause that tests the caller's IP against the known private address
     * ranges (using {@link #isPrivateAddress(String)}),
     * instead of the more general IP matching mechanism handled by {@link #isAddressInRange(String, String)}.
     */
    public static final String ALL_PRIVATE_IP_RANGES = "ALL_PRIVATE_IP_RANGES";

    private IPAddressChecker() {
    }

    /**
     * Returns true if the caller IP address is in the set.
     * <p>
     * The set is made of clause(s) which must match from a range of IP addresses given as network/netmask, or an
     * exact address string.
     * <p>
     * Examples:
     * <ul>
     * <li>"192.168.1.0/255.255.255.0"</li>
     * <li>"192.168.1.50"</li>
     * <li>"host.example"</li>
     * <li>"ALL_PRIVATE_IP_RANGES"</li>
     * </ul>
     *
     * @param remoteAddr  caller IP address
     * @param addressAllowedList the list of addresses that are IN the set
     * @return true if IP is in the set, false otherwise.
     */
    public static boolean isAddressMatchInSet(final String remoteAddr, final String[] addressAllowedList) {
        return isAddressMatchInSet(remoteAddr, Arrays.asList(addressAllowedList));
    }

    /**
     * {@link #isAddressMatchInSet(String, String[])}
     */
    public static boolean isAddressMatchInSet(final String remoteAddr, final Iterable<String> addressAllowedList) {
        // The first matching clause returns true. An empty list gives false.
        for (String addrClause : addressAllowedList) {
            if (IPAddressChecker.isAddressInRange(addrClause, remoteAddr)) {
                // One of the values matches
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the passed remote address is in the network/mask address range, or equals the clause when it has no mask
     * <p>
     * Examples:
     * <ul>
     * <li>addressMask = "192.168.1.50" :: targetAddress = "192.168.1.50" = TRUE</li>
     * <li>addressMask = "192.168.1.50" :: targetAddress = "192.168.2.50" = FALSE</li>
     * <li>addressMask = "192.168.1.0/255.255.255.0"  :: targetAddress = "192.168.1.50" = TRUE</li>
     * <li>addressMask = "192.168.1.0/255.255.255.0"  :: targetAddress = "192.168.2.50" = FALSE</li>
     * <li>addressMask = "192.168.1.0/255.0.0.0" :: targetAddress = "192.168.2.50" = TRUE</li>
     * <li>addressMask = "ALL_PRIVATE_IP_RANGES" :: targetAddress = "192.168.1.40" = TRUE</li>
     * </ul>
     *
     * @param addressMask      Address Mask (address OR address/netMask)
     * @param targetIpAddress IP address to test
     * @return True if address in range, False otherwise
     */
    public static boolean isAddressInRange(final String addressMask, final String targetIpAddress) {
        // This is checked before trimming, so only the exact constant selects the private-range
        // test.
        if (ALL_PRIVATE_IP_RANGES.equals(addressMask)) {
            return IPAddressChecker.isPrivateAddress(targetIpAddress);
        }

        // Trimming lets clauses and addresses with surrounding spaces still compare.
        final String cleanAddressMask = org.apache.commons.lang.StringUtils.trimToEmpty(addressMask);
        final String cleanTargetIpAddress = org.apache.commons.lang.StringUtils.trimToEmpty(targetIpAddress);

        final int slashPos = cleanAddressMask.indexOf('/');

        if (slashPos < 0) {
            // no slash, we're in simple match case.
            return cleanAddressMask.equals(cleanTargetIpAddress);
        }

        final String targetNetworkAddress = cleanAddressMask.substring(0, slashPos);

        final String networkMaskSpec = cleanAddressMask.substring(slashPos + 1);

        // Slash form: network address / netmask, compared byte by byte under the mask
        try {
            // getByName parses literals but resolves host names, which may do a DNS lookup for
            // each of the three values.
            final byte[] networkIpBytes = InetAddress.getByName(targetNetworkAddress).getAddress();
            final byte[] netmaskIpBytes = InetAddress.getByName(networkMaskSpec).getAddress();
            final byte[] testAddressBytes = InetAddress.getByName(cleanTargetIpAddress).getAddress();

            // A mask or target shorter than the network (IPv6 network, IPv4 mask or address) never matches.
            if (netmaskIpBytes.length < networkIpBytes.length || testAddressBytes.length < networkIpBytes.length) {
                return false;
            }

            for (int i = 0; i < networkIpBytes.length; i++) {
                if ((networkIpBytes[i] & netmaskIpBytes[i]) != (testAddressBytes[i] & netmaskIpBytes[i])) {
                    return false;
                }
            }

        } catch (final UnknownHostException e) {
            // An unresolvable network, mask or target is logged and treated as no match.
            logger.error("Error testing IP address range: {} address: {}", cleanAddressMask, cleanTargetIpAddress, e);
            return false;
        }

        return true;
    }

    /**
     * Check whether an address entry is a wildcard entry.
     *
     * @param allowedIp the address entry
     * @return true if the entry is blank or "*"
     */
    public static boolean isAnyAddress(final String allowedIp) {
        // This only recognises the wildcard form; matching itself happens elsewhere.
        return org.apache.commons.lang.StringUtils.isBlank(allowedIp) || "*".equals(allowedIp);
    }

    /**
     * Tests whether the provided IP address is a private address (IPv4 or IPv6).
     *
     * This covers loopback, site local and link local addresses, and for IPv6 also the Unique Local Addresses (fd00::/8).
     *
     * @param address one of the host's IP addresses
     * @return true if the provided address is a private address
     */
    public static boolean isPrivateAddress(final String address) {
        try {
            final InetAddress ip = InetAddress.getByName(address);

            // Loopback, site local and link local
            if (ip.isLoopbackAddress() || ip.isSiteLocalAddress() || ip.isLinkLocalAddress()) {
                return true;
            }

            if (!(ip instanceof Inet6Address)) {
                return false;
            }

            final byte[] ipBytes = ip.getAddress();
            if (ipBytes.length != 16) {
                // Guards against out of range array access
                return false;
            }
            // The mask turns the signed byte into 0-255 so it can be compared with 0xFD.
            if ((ipBytes[0] & 0xFF) != 0xFD) { // The FD00 prefix of a Unique Local Address (ULA)
                return false;
            }

            return true;
        } catch (final UnknownHostException e) {
            // A name that cannot be resolved counts as not private.
            logger.error("Error testing whether address is private: {}", address, e);
            return false;
        }
    }
}

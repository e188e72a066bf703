/*
 * Decides whether a printer corresponds to an address string, using only addresses already held by
 * PrinterNetworkAddressCache, so no name lookup happens here. Matching goes from
 * isMatchingToNetworkAddress through exact text comparison, then the printer's cached resolved
 * addresses, then the cached resolution of the given address, and stops at the first hit. A
 * printer without a configured address never matches, and neither does a blank or null address.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.BasicPrinter;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Centralized logic for matching printer addresses to configured printers. This
 * encompasses both direct matching of an address or hostname directly, or
 * matching against resolved IP addresses of the printer's configured address.
 */
@Service
public class PrinterAddressMatcher {

    private static final Logger logger = LoggerFactory.getLogger(PrinterAddressMatcher.class);

    private final PrinterNetworkAddressCache printerNetworkAddressCache;

    @Autowired
    public PrinterAddressMatcher(final PrinterNetworkAddressCache printerNetworkAddressCache) {
        this.printerNetworkAddressCache = printerNetworkAddressCache;
    }

    public boolean isMatchingToNetworkAddress(final BasicPrinter printer, @Nullable final String networkAddress) {
        return printer.getNetworkAddress()
                .map(printerAddress -> matchByAddress(networkAddress, printerAddress))
                .orElse(false);
    }

    /**
     * Text equality is tried first and needs no cache; for example, printer address "printer1" and
     * input "printer1" match at once. If the printer's address was never cached or resolved to
     * nothing, the cache returns empty and the result is false.
     */
    private boolean matchByAddress(@Nullable final String networkAddress, final String printerAddress) {
        return StringUtils.isNotBlank(networkAddress)
                && (printerAddress.equals(networkAddress)
                || printerNetworkAddressCache.getAddresses(printerAddress)
                .map(resolvedAddresses -> matchesAddresses(networkAddress, resolvedAddresses))
                .orElse(false));
    }

    private boolean matchesAddresses(final String networkAddress, final List<InetAddress> resolvedAddresses) {
        return resolvedAddresses.stream().anyMatch(resolvedAddress -> matchesAddress(networkAddress, resolvedAddress));
    }

    /**
     * The second check only finds entries when networkAddress is itself a cache key, that is, some
     * printer's configured address; otherwise it yields false. Each comparison is logged at debug
     * level.
     */
    private boolean matchesAddress(final String networkAddress, final InetAddress resolvedAddress) {
        final boolean result = networkAddress.equals(resolvedAddress.getHostAddress())
                || printerNetworkAddressCache.getAddresses(networkAddress)
                .map(addresses -> addresses.stream().anyMatch(sameInetAddress(resolvedAddress)))
                .orElse(false);
        logger.debug("Match network address '{}' to resolved address '{}' => {}", networkAddress, resolvedAddress, result);
        return result;
    }

    private static Predicate<InetAddress> sameInetAddress(final InetAddress resolvedAddress) {
        return inetAddress -> sameInetAddress(resolvedAddress, inetAddress);
    }

    /**
     * Two addresses are equal when their textual host addresses match or their raw address bytes
     * are equal; any hostnames attached to them play no part.
     */
    private static boolean sameInetAddress(final InetAddress address, final InetAddress otherAddress) {
        return otherAddress.getHostAddress().equals(address.getHostAddress())
                || Arrays.equals(address.getAddress(), otherAddress.getAddress());
    }
}

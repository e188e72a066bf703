/*
 * Keeps two Guava caches filled from resolved printer hostnames: one maps each configured address
 * to its resolved addresses, the other maps each resolved address to the printers behind it. load
 * fills both for non-removed, non-template physical printers and external devices, and the two
 * event listeners add entries for printers carried in toner-update or registration events. Each
 * update resolves and stores hostnames first, then groups that batch's printers by the stored
 * addresses, so the second cache depends on the first. Readers such as PrinterAddressMatcher only
 * query the caches and never trigger resolution.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.component.NetworkAddressResolver;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.PrinterFilter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.papercut.server.lang.DeviceType;

import java.net.InetAddress;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Network address resolution for printer hostnames. Resolved network addresses
 * are cached instead of being resolved each time. There are two separate caches:
 * one maps a printer's network address to its resolved addresses, the other
 * maps each resolved address to the printers registered against it.
 */
@Service
public class PrinterNetworkAddressCache {

    private static final Logger logger = LoggerFactory.getLogger(PrinterNetworkAddressCache.class);

    /**
     * Entries expire after 7 days without being read or written; an expired hostname makes
     * getAddresses return empty until load or an event resolves it again.
     */
    private static final int CACHE_EXPIRY_DAYS = 7;

    private final NetworkAddressResolver networkAddressResolver;
    private final PrinterManager printerManager;

    /**
     * Map of a printer's configured network address (hostname) to the list of
     * InetAddresses it resolved to.
     */
    private final Cache<String, List<InetAddress>> networkAddresses
            = CacheBuilder.newBuilder().recordStats()
                    .expireAfterAccess(CACHE_EXPIRY_DAYS, TimeUnit.DAYS).build();

    /**
     * Lists are merged rather than replaced, so a printer stays listed under an address until that
     * entry expires, even if its hostname now resolves elsewhere.
     */
    private final Cache<InetAddress, List<BasicPrinter>> printersByAddress
            = CacheBuilder.newBuilder().recordStats()
                    .expireAfterAccess(CACHE_EXPIRY_DAYS, TimeUnit.DAYS).build();

    public PrinterNetworkAddressCache(final NetworkAddressResolver networkAddressResolver, final PrinterManager printerManager) {
        this.networkAddressResolver = networkAddressResolver;
        this.printerManager = printerManager;
    }

    /**
     * Reads the cache only. A missing entry and an empty resolution both become Optional.empty(),
     * so callers never receive an empty list.
     */
    public Optional<List<InetAddress>> getAddresses(final String hostname) {

        return Optional.ofNullable(networkAddresses.getIfPresent(hostname))
                .flatMap(inetAddresses -> inetAddresses.isEmpty() ? Optional.empty() : Optional.of(inetAddresses));
    }

    /**
     * Spring calls this when a PrinterTonerUpdate event is published; the printers it carries are
     * re-resolved and their cached addresses overwritten.
     */
    @EventListener
    public void tonerUpdateRequested(Events.PrinterTonerUpdate event) {
        updateCache(event.printers);
    }

    @EventListener
    public void printerRegistered(Events.PrinterRegistration event) {
        updateCache(Collections.singletonList(event.printer));
    }

    @Transactional
    public void load() {
        logger.info("Loading address cache and resolving all physical printer addresses...");
        PrinterFilter filter = PrinterFilter.nonTemplatePrinters();
        // includeRemoved false leaves removed printers out; the external devices are appended to
        // this list so that a single cache update covers both queries.
        List<BasicPrinter> printerAndDevices = printerManager.findBasicDevicesOfType(
                DeviceType.anyPhysicalPrinter(), filter, null, false, 0, 0);

        printerAndDevices.addAll(printerManager.findBasicDevicesOfType(
                DeviceType.anyExternalDevice(), filter, null, false, 0, 0));

        updateCache(printerAndDevices);
    }

    private Set<InetAddress> uniquePrinterAddresses() {
        return networkAddresses.asMap().values().stream()
                .flatMap(Collection::stream).collect(Collectors.toSet());
    }

    private void updateCache(final List<? extends BasicPrinter> printers) {
        Map<String, List<InetAddress>> resolvedAddresses = resolvePrinterAddresses(printers); // hostnames to InetAddresses
        // This must run before grouping, because groupPrintersByNetworkAddress reads addresses
        // back through getAddresses. putAll overwrites earlier entries for the same hostnames.
        networkAddresses.putAll(resolvedAddresses);
        logger.info("Cached {} printer addresses registered in {} printers ({} unique)",
                resolvedAddresses.size(), printers.size(), uniquePrinterAddresses().size());

        //Now prepare the map of address:[printers registered against address]
        Map<InetAddress, List<BasicPrinter>> printerAddressGroups = groupPrintersByNetworkAddress(printers);
        logger.debug("{} printers resolved to {} unique addresses",
                printers.size(), printerAddressGroups.size());
        // Each address in this batch keeps its cached printers and gains the printers of this batch.
        printerAddressGroups.forEach((address, group) -> printersByAddress.asMap().merge(address, group,
                (existing, added) -> Stream.concat(existing.stream(), added.stream())
                        .distinct().collect(Collectors.toList())));
    }

    /**
     * distinct() is needed because Collectors.toMap throws IllegalStateException on a duplicate
     * key, for example when two printers share "printer1". Printers without an address are
     * skipped.
     */
    private Map<String, List<InetAddress>> resolvePrinterAddresses(final List<? extends BasicPrinter> printers) {

        return printers.stream()
                .map(BasicPrinter::getNetworkAddress)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .distinct() // only distinct addresses need to be resolved
                .collect(Collectors.toMap(Function.identity(), networkAddressResolver::resolveHostname));
    }

    private Map<InetAddress, List<BasicPrinter>> groupPrintersByNetworkAddress(final List<? extends BasicPrinter> printers) {

        // If there are no network addresses, don't attempt to group printers
        if (networkAddresses.size() > 0) {
            return printers.stream()
                    .filter(printer -> printer.getNetworkAddress().isPresent())
                    .flatMap(printer -> getPrinterAddresses(printer).stream()
                    .map(v -> new AbstractMap.SimpleEntry<>(v, printer)))
                    .collect(Collectors.groupingBy(AbstractMap.SimpleEntry::getKey,
                            Collectors.mapping(AbstractMap.SimpleEntry::getValue, Collectors.toList())));
        } else {
            logger.debug("No network addresses discovered, grouping not available");
            return Collections.emptyMap();
        }
    }

    /**
     * Empty for a printer with no configured address or no non-empty cached resolution.
     */
    public List<InetAddress> getPrinterAddresses(final BasicPrinter printer) {
        return printer.getNetworkAddress().flatMap(this::getAddresses).orElse(Collections.emptyList());
    }

    /**
     * Snapshot copy: later cache changes do not show in the returned map, though its lists are the
     * cached list objects themselves.
     */
    public Map<InetAddress, List<BasicPrinter>> printersByNetworkAddress() {
        return ImmutableMap.copyOf(printersByAddress.asMap());
    }
}

/*
 * Groups print queues under shared parent printer records that stand for one physical device. A
 * queue's parent is found first by an exact physical-id match. If there is none, it is found by
 * matching each resolved network address of the queue, and if that also fails a new parent is
 * cloned from the queue. Linking moves the queue under the parent, may delete its old parent, adds
 * the queue's statistics to the parent and moves its job logs there. Unlinking gives a queue a
 * fresh parent of its own, and the public mutating methods are synchronized on the instance, so
 * they run one at a time.
 */
package biz.brarorex.pcng.service.directPrinting;

import biz.brarorex.pcng.component.NetworkAddressResolver;
import biz.brarorex.pcng.domain.PotentialParentPrinter;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.statistics.PrintStatisticsUpdater;
import biz.brarorex.pcng.util.NetworkUtils;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.DeviceType;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhysicalPrintQueueLinker implements PrintQueueLinker {

    private static final Logger logger = LoggerFactory.getLogger(PhysicalPrintQueueLinker.class);

    private final PrinterDAO printerDAO;
    private final PrinterUsageLogDAO printerUsageLogDAO;
    private final ApplicationLogManager applicationLogManager;
    private final NetworkAddressResolver networkAddressResolver;
    private final PrintStatisticsUpdater printStatisticsUpdater;

    public PhysicalPrintQueueLinker(final PrinterDAO printerDAO,
                                    final ApplicationLogManager applicationLogManager,
                                    final NetworkAddressResolver networkAddressResolver,
                                    final PrinterUsageLogDAO printerUsageLogDAO,
                                    final PrintStatisticsUpdater printStatisticsUpdater) {
        this.printerDAO = printerDAO;
        this.applicationLogManager = applicationLogManager;
        this.networkAddressResolver = networkAddressResolver;
        this.printerUsageLogDAO = printerUsageLogDAO;

        this.printStatisticsUpdater = printStatisticsUpdater;
    }

    @Override
    public synchronized void link(final Printer printer) {
        if (!isValidPrintQueueForLinking(printer)) {
            return;
        }

        logger.debug("Attempt to link printer '{}' with physical id: {} to other printers",
                printer.getDisplayName(), printer.getPhysicalPrinterId());

        final Optional<Printer> matchedParent = findRelatedParentPrinter(printer);
        matchedParent.ifPresent(match -> logger.debug("Link queue '{}' to existing printer: {}",
                printer.getDisplayName(), match));

        if(isPhysicalIdAssignedForTheFirstTime(printer) && matchedParent.isEmpty()) {
            updateParentWithNewPhysicalId(printer);
        }else {
            Printer parentPrinter = matchedParent.orElseGet(() -> createParentPrinter(printer));
            linkPrinters(printer, parentPrinter, true);

            applicationLogManager.logInfo(getClass(),
                    "PrintQueueLinker.linked-printer",
                    new String[]{printer.getDisplayName(), parentPrinter.getPrinterNameUnnormalised()});
        }
    }

    /**
     * Callers guarantee a non-null parent, since this only runs after
     * isPhysicalIdAssignedForTheFirstTime returned true.
     */
    private void updateParentWithNewPhysicalId(Printer printer) {
        Printer parentPrinter = printer.getParentPrinter();
        parentPrinter.setPhysicalPrinterId(printer.getPhysicalPrinterId());
        // The server name comes from the normalised address and is made unique by
        // createServerName. The display name is rebuilt afterwards because it depends on the new
        // server name.
        parentPrinter.setServerName(createServerName(resolveLinkedPrinterAddress(printer), printer.getPrinterName()));
        parentPrinter.setDisplayName(Printer.makeDisplayName(parentPrinter.getServerName(), parentPrinter.getPrinterName()));
        printerDAO.save(parentPrinter);
        logger.debug("physical id assigned to printQueue {} and no other match found, updating parent printer {} with physical id and server name",
                printer.getDisplayName(), parentPrinter.getDisplayName());
    }

    private boolean isPhysicalIdAssignedForTheFirstTime(Printer printer) {
        return printer.getParentPrinter() != null
                && StringUtils.isBlank(printer.getParentPrinter().getPhysicalPrinterId())
                && StringUtils.isNotBlank(printer.getPhysicalPrinterId());
    }

    /**
     * Returns quietly for an unknown id, for a queue without a parent, or when the parent has
     * exactly one child queue, because splitting a sole child would only replace its parent with a
     * copy.
     */
    public synchronized void unlink(final long printQueueId) {
        // TODO - refactor - this should be in a Physical...NameLinker implementation...
        final Printer queueAsPrinter = printerDAO.findById(printQueueId);
        if (queueAsPrinter == null) {
            return;
        }
        final Printer parentPrinter = queueAsPrinter.getParentPrinter();
        if (parentPrinter == null) {
            return;
        }

        final long childQueueCount = printerDAO.countPrinters(PrinterFilter.matchChildPrintQueues(parentPrinter.getId()));
        if (childQueueCount == 1) {
            logger.debug("Skip unlinking '{}' as there is only one", parentPrinter.getDisplayName());
            return;
        }

        logger.info("Unlink print queue '{}' from '{}'",
                queueAsPrinter.getDisplayName(), parentPrinter.getDisplayName());

        // copy over settings the print queue has onto itself since they will be
        // copied from the parent printer now they are not related...
        queueAsPrinter.copySettingsAndMoreFrom(queueAsPrinter.getParentPrinter());
        // Removes the queue's counts from the old parent before linkPrinters adds them to the new
        // one, so the shared parent's totals no longer include this queue.
        printStatisticsUpdater.removeQueueStatsFromPrinter(parentPrinter.getId(), queueAsPrinter.getId());

        final Printer newParent = createParentPrinter(queueAsPrinter);
        // `false` keeps the old parent, which still has other child queues per the count check
        // above.
        linkPrinters(queueAsPrinter, newParent, false);

        applicationLogManager.logInfo(getClass(),
                "PrintQueueLinker.unlink",
                new String[]{queueAsPrinter.getDisplayName(), parentPrinter.getPrinterNameUnnormalised()});
    }

    /**
     * Manual link by ids. Both ids must exist, otherwise Preconditions throws
     * IllegalStateException before anything changes. Example: if the old parent has three child
     * queues it is kept; if this queue is its only child it is deleted.
     */
    public synchronized void linkPrinters(long printerId, long relatedPrinterId) {
        final Printer printer = printerDAO.findById(printerId);
        final Printer relatedPrinter = printerDAO.findById(relatedPrinterId);
        Preconditions.checkState(printer != null);
        Preconditions.checkState(relatedPrinter != null);

        // The original parent is deleted only when this queue is its sole child.
        final Printer originalParent = printer.getParentPrinter();
        final boolean deleteOrigParent = originalParent == null
                || printerDAO.countPrinters(PrinterFilter.matchChildPrintQueues(originalParent.getId())) <= 1;
        linkPrinters(printer, relatedPrinter, deleteOrigParent);

        applicationLogManager.logInfo(getClass(),
                "PrintQueueLinker.linked-printer",
                new String[]{printer.getDisplayName(), relatedPrinter.getPrinterNameUnnormalised()});
    }

    /**
     * Wraps each candidate from the DAO in a PrintQueue, keeping the DAO's order.
     */
    public Collection<PrintQueue> getLinkCandidates() {
        return printerDAO.getLinkCandidates().stream()
                .map(PrintQueue::new)
                .collect(Collectors.toList());
    }

    /**
     * The original parent is read before setParentPrinter overwrites it, and the queue is saved
     * before the original parent is deleted. Statistics and job logs are then attached to the new
     * parent's id.
     */
    private void linkPrinters(final Printer printer, final Printer parentPrinter, boolean deleteOrigParent) {
        logger.debug("Link print queue: {} to printer: {}",
                printer.getDisplayName(), parentPrinter.getDisplayName());

        final Printer originalParent = printer.getParentPrinter();
        printer.setParentPrinter(parentPrinter);
        printerDAO.save(printer);
        logger.debug("updated parent printer for queue {} to printer {}", printer.getDisplayName(),
                parentPrinter.getDisplayName());

        if (originalParent != null && deleteOrigParent) {
            logger.debug("deleting parent printer {} after linking queue {} to printer {}",
                    originalParent.getDisplayName(),
                    printer.getDisplayName(), parentPrinter.getDisplayName());
            printerDAO.delete(originalParent);
        }
        logger.debug("Queueing stats update for printer {} after adding queue {}", parentPrinter.getDisplayName(),
                printer.getDisplayName());
        // Adds this queue's statistics into the parent identified by the new parent's id.
        printStatisticsUpdater.addQueueStatsToPrinter(parentPrinter.getId(), printer.getId());

        // Associate any job logs of queue to printer
        logger.debug("associating all job logs of queue {} to printer {}",
                parentPrinter.getDisplayName(), printer.getDisplayName());
        // Moves every job log recorded against the queue's id onto the parent's id.
        printerUsageLogDAO.associateLogsOfQueueToPrinter(printer.getId(), parentPrinter.getId());

        logger.debug("Queue '{}' linked to printer '{}'",
                parentPrinter.getDisplayName(), printer.getDisplayName());
    }

    /**
     * Accepts only printer device types. A queue that has a physical id must use a network port
     * address, a queue whose parent already has a physical id counts as linked, and only direct
     * print queues qualify.
     */
    private boolean isValidPrintQueueForLinking(final Printer printer) {
        if (!printer.getDeviceType().isPrinter()) {
            return false;
        }

        /*
         * Has a SNMP address and the address is not a hostname.
         * Hostname should be able to link to a linked ip from a different driver.
         */
        if (!StringUtils.isBlank(printer.getPhysicalPrinterId()) && !printer.isNetworkPortAddress()) {
            logger.info("Print queue '{}' is not a valid queue for linking: {}",
                    printer, printer.getPhysicalPrinterId());
            return false;
        }

        if (printer.getParentPrinter() != null
                && StringUtils.isNotBlank(printer.getParentPrinter().getPhysicalPrinterId())) {
            logger.debug("Print queue '{}' is already linked to: {}",
                    printer, printer.getParentPrinter());
            return false;
        }

        // we currently do not support LPR/Raw queue auto-linking
        return printer.isDirectPrintQueue();
    }

    /**
     * Address-based matching is tried only when the exact physical-id query returns an empty list.
     */
    private Optional<Printer> findRelatedParentPrinter(final Printer printer) {

        final List<PotentialParentPrinter> relatedPrinters =
                printerDAO.getPotentialParentPrintersByPhysicalId(printer, printer.getPhysicalPrinterId());

        logger.debug("Found {} printers exactly matching physical id: {}",
                relatedPrinters.size(), printer.getPhysicalPrinterId());

        return relatedParentPrinterFromMatches(relatedPrinters.isEmpty()
                ? findRelatedPrintersByAddress(printer) : relatedPrinters);
    }

    /**
     * With no candidate the result is empty, and with one candidate it is that printer reloaded by
     * id. With several, the one with the highest queue count wins, and on equal counts Stream.max
     * keeps the earlier element. Example: A with 2 queues and B with 5 gives B. Each reload can
     * yield empty if findById returns null.
     */
    private Optional<Printer> relatedParentPrinterFromMatches(final List<PotentialParentPrinter> relatedParentPrinters) {
        logger.debug("{} matching print queues are related to {} printer(s)",
                relatedParentPrinters.stream().mapToInt(PotentialParentPrinter::getQueueCount).sum(),
                relatedParentPrinters.size());

        if (relatedParentPrinters.size() > 1) {
            logger.info("Multiple print queue linking candidates where {} possible printers to link queue to exist: {}",
                    relatedParentPrinters.size(), relatedParentPrinters.stream()
                            .map(p -> p.get().getDisplayName() + " (id: " + p.get().getId() + ") - queues: " + p.getQueueCount())
                            .collect(Collectors.toList()));
        } else {
            return relatedParentPrinters.stream()
                    .findFirst()
                    .flatMap(v -> Optional.ofNullable(printerDAO.findById(v.get().getId())));
        }

        // so many queue linking candidates to choose from - choose the one with the most queues
        return relatedParentPrinters.stream()
                .max(Comparator.comparingInt(PotentialParentPrinter::getQueueCount))
                .flatMap(candidate -> {
                    logger.debug("Selected candidate with most queues ({}) for linking: {}",
                            candidate.getQueueCount(), candidate.get().getDisplayName());
                    return Optional.ofNullable(printerDAO.findById(candidate.get().getId()));
                });
    }

    /**
     * Searches for related printers by network address
     */
    private List<PotentialParentPrinter> findRelatedPrintersByAddress(final Printer printer) {
        logger.debug("Trying to find related printers to '{}' by network address...", printer.getDisplayName());

        final List<String> possiblePrinterAddresses = resolvePrinterAddresses(printer)
                .stream()
                .flatMap(printerAddress -> Stream.of(printerAddress.getHostName(),
                        printerAddress.getHostAddress(),
                        printerAddress.getCanonicalHostName()))
                .filter(StringUtils::isNotEmpty)
                .distinct()
                .collect(Collectors.toList());

        logger.debug("Possible printer addresses: {}", possiblePrinterAddresses);

        final List<PotentialParentPrinter> relatedPrinters = possiblePrinterAddresses
                .stream()
                // get related printers for all resolved addresses
                .flatMap(addr -> printerDAO.getPotentialParentPrintersByPhysicalId(printer, createPrinterAddress(addr)).stream())
                // collect linking candidates and sum up their print queue counts
                .collect(Collectors.groupingBy(PotentialParentPrinter::get, Collectors.summingInt(PotentialParentPrinter::getQueueCount)))
                .entrySet().stream()
                .map(e -> new PotentialParentPrinter(e.getKey(), e.getValue()))
                .collect(Collectors.toList());

        logger.debug("Found {} printers matching by network address", relatedPrinters.size());

        return relatedPrinters;
    }

    private String createPrinterAddress(final String printerAddress) {
        return "net://" + printerAddress;
    }

    /**
     * A null network address gives an empty list without calling the resolver.
     */
    private List<InetAddress> resolvePrinterAddresses(final Printer printer) {
        List<InetAddress> addresses = Optional.ofNullable(printer.getNetworkAddress())
                .map(networkAddressResolver::resolveHostname)
                .orElse(Collections.emptyList());
        logger.debug("Resolved printer address {} => {}", printer.getNetworkAddress(), addresses);
        return addresses;
    }

    /**
     * The clone is saved but not linked; callers pass it to linkPrinters. Without a physical id,
     * the parent's physical id stays null and its server name derives from the queue's server
     * name.
     */
    private Printer createParentPrinter(final Printer printer) {
        logger.debug("Create printer for print queue: {}", printer);

        String serverNamePrefix;
        String physicalPrinterId = null;

        if (StringUtils.isNotBlank(printer.getPhysicalPrinterId())) {
            // physical id configured - create hostname (new parent printer) from it
            // do NOT change server name for the printer or it will not be able to auto-link
            // with other print queues that don't yet have their physical ids set...
            physicalPrinterId  = resolveLinkedPrinterAddress(printer);
            serverNamePrefix = physicalPrinterId ;

            logger.debug("Normalized printer address for all queues to: {}", physicalPrinterId );
        } else {
            // TODO - make this smarter to pick the server name from the most interesting candidate and
            // physical id (can also check the displayname, mac, etc.)
            serverNamePrefix = printer.getServerName();
            logger.debug("Physical printer id is blank, will use '{}' to create printer", serverNamePrefix);
        }

        // TODO - make this create queue with correct driver as well - match to default device type
        // (copy from parent device type)
        final String serverName = createServerName(serverNamePrefix, printer.getPrinterName());
        logger.debug("Chosen server name for printer: {}", serverName);

        final Printer parent = printer.clone(serverName, printer.getPrinterNameUnnormalised());
        // Marks the clone as a printer that owns queues rather than as a queue itself.
        parent.setDeviceType(DeviceType.PRINTER_WITH_QUEUES);
        parent.setPhysicalPrinterId(physicalPrinterId);
        // we shall not copy print stats into new parent - they will be calculated from zero
        parent.getPrintStatistics().resetAllCounts("[system]");
        printerDAO.save(parent);
        return parent;
    }

    /**
     * Creates a new unique server name
     * @param physicalPrinterId - physical printer id (such as MAC address or net address)
     * @return server name to use
     */
    private String createServerName(final String physicalPrinterId, String printerName) {
        String serverNamePrefix = StringUtils.substringBeforeLast(StringUtils.removeStart(physicalPrinterId, "net://"), "/");

        Collection<String> takenServerNames = printerDAO.findServerNamesStartingWith(serverNamePrefix, printerName);
        if (!takenServerNames.isEmpty()) {
            logger.debug("Server name prefixes already taken before linking: {}", takenServerNames);
        }

        // find highest number and increment by 1
        Pattern pattern = Pattern.compile(serverNamePrefix + "( \\((\\d+)\\)|)");

        Optional<Long> maxTakenNumber = takenServerNames.stream()
                .map(pattern::matcher)
                .filter(Matcher::matches)
                .map(m -> Optional.ofNullable(m.group(2)).orElse("0"))
                .map(Long::valueOf)
                .max(Long::compareTo);

        return maxTakenNumber
                // create name with incremented number
                .map(n -> n + 1)
                .map(n -> serverNamePrefix + " (" + n + ")")
                // return just prefix
                .orElse(serverNamePrefix);
    }

    /**
     * Takes the first address in the order the resolver returned them.
     */
    private Optional<InetAddress> resolvePrinterAddress(final Printer printer) {
        return resolvePrinterAddresses(printer).stream().findFirst();
    }

    private String resolveLinkedPrinterAddress(final Printer printer) {
        if (NetworkUtils.isIpAddress(printer.getNetworkAddress())) {
            // we may have a network lookup enabled (e.g. mac lookup) where
            // physical printer id is not the ip address
            return printer.getPhysicalPrinterId();
        }

        return resolvePrinterAddress(printer)
                .map(printerAddress -> createPrinterAddress(printerAddress.getHostAddress()))
                .orElseGet(() -> {
                    logger.error("Unable to resolve printer network address: {}, linking as hostname",
                            printer.getNetworkAddress());
                    return printer.getPhysicalPrinterId();
                });
    }

}

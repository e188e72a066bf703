/*
 * Turns a printer list into selectable entries that can be grouped into categories. On each render
 * that is not a rewind, prepareForRender notes which ids are currently selected. It then filters
 * printers by the admin visit's printer and device restrictions and by an optional device-type
 * list, and asks the subclass to build fresh entries that carry the selection forward. The new
 * entries replace the contents of getSelectablePrinters in place. getCategories then groups that
 * same list through the subclass's categorizer.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.service.PrinterAddressMatcher;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.SystemPermissionsService;
import biz.brarorex.pcng.web.Visit;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * T is the entry type, which exposes an id and a selected flag.
 */
public abstract class CategorizedSelectablePrinterList<T extends SelectableId> extends BaseComponent {
    protected PrinterManager printerManager;
    protected SystemPermissionsService systemPermissionsService;
    protected PrinterAddressMatcher printerAddressMatcher;


    public abstract List<BasicPrinterWithAttributes> getPrinterList();

    public abstract List<T> getSelectablePrinters();

    /**
     * Comma-separated list
     * If not set then all device types are included
     */
    public abstract String getOnlyOfType();

    /**
     * The provided categorizer is applied to the {@link #getSelectablePrinters()} to generate the categories
     */
    public abstract SelectablePrinterCategorizer<T> getCategorizer();

    /**
     * Receives a lazy, single-use stream of already filtered printers, plus the ids that were
     * selected before the rebuild so they can be marked again.
     */
    public abstract List<T> getListOfSelectableIds(
        Stream<BasicPrinterWithAttributes> printers,
        Set<Long> selectedPrinterIds);

    @Override
    protected void prepareForRender(final IRequestCycle cycle) {
        super.prepareForRender(cycle);
        // While the form is rewinding, the list is left as rendered, so entries are rebuilt only
        // on an actual render.
        if (cycle.isRewinding()) {
            return;
        }

        // Missing inputs fail with IllegalArgumentException before any work is done.
        Preconditions.checkArgument(getPrinterList() != null, "Requires a printer list");
        Preconditions.checkArgument(getSelectablePrinters() != null, "Requires selectable printers");

        // The selected ids must be captured before the list is cleared below, because the selected
        // flags live only in the old entries.
        final Set<Long> selectedPrinterIds = getSelectablePrinters().stream()
            .filter(SelectableId::isSelected)
            .map(SelectableId::getId)
            .collect(Collectors.toSet());


        // No filtering happens yet; the filters chained below run only when the subclass consumes
        // the stream.
        Stream<BasicPrinterWithAttributes> printers = getPrinterList().stream();

        printers = applyPermissionFilters(printers, getPaperCutPage().getPaperCutVisit());
        printers = applyOptionalDeviceTypeFilter(printers, getOnlyOfType());


        final List<T> selectablePrinters = getListOfSelectableIds(printers, selectedPrinterIds);

        // The caller's list object is refilled rather than replaced, so it must be mutable, and
        // anything bound to it sees the new entries.
        getSelectablePrinters().clear();
        getSelectablePrinters().addAll(selectablePrinters);
    }


    /**
     * The allowed list is split on commas with surrounding spaces, so "A, B" gives A and B. A
     * normal printer needs an exact name match. An external device also matches when its type name
     * starts with an entry. The split runs again for each printer.
     */
    private Predicate<BasicPrinterWithAttributes> deviceTypeIsOneOf(final String allowedDeviceTypeNames) {
        return printer -> Stream.of(allowedDeviceTypeNames.split("\\s*,\\s*"))
            .anyMatch(type -> printer.getDeviceType().getName().equals(type)
                || (printer.isExternalDevice() && printer.getDeviceType().getName().startsWith(type)));
    }

    private Stream<BasicPrinterWithAttributes> applyOptionalDeviceTypeFilter(Stream<BasicPrinterWithAttributes> printers,
                                                                             final String onlyOfType) {
        if (StringUtils.isNotBlank(onlyOfType)) {
            printers = printers.filter(deviceTypeIsOneOf(onlyOfType));
        }
        return printers;
    }

    private Stream<BasicPrinterWithAttributes> applyPermissionFilters(Stream<BasicPrinterWithAttributes> printers,
                                                                      final Visit visit) {
        // The printer restriction keeps only non-external printers in the allowed set and lets
        // external devices through. The device restriction below does the reverse. When both are
        // on, each kind is limited by its own set.
        if (visit.isAdminLimitAccessToPrinters()) {
            // A restriction flag set without its id set fails with IllegalStateException.
            Preconditions.checkState(visit.getAdminLimitAccessToPrintersAsSet() != null
                 );

            printers = printers.filter(printer -> {
                return printer.isExternalDevice()
                    || visit.getAdminLimitAccessToPrintersAsSet().contains(printer.getId());
            });
        }
        if (visit.isAdminLimitAccessToDevices()) {
            Preconditions.checkState(visit.getAdminLimitAccessToDevicesAsSet() != null
              );


            printers = printers.filter(printer -> !printer.isExternalDevice()
                || visit.getAdminLimitAccessToDevicesAsSet().contains(printer.getId())
            );
        }

        return printers;
    }

    /**
     * Groups the current entries and copies the category values into an immutable list, in the
     * order of the map the categorizer returns.
     */
    public List<SelectablePrinterCategory<T>> getCategories() {
        return ImmutableList.copyOf(getCategorizer().categorize(getSelectablePrinters()).values());
    }

    /**
     * Static so callers can load the printer list themselves. It excludes templates and requests
     * the two named printer attributes with each result.
     */
    public static List<BasicPrinterWithAttributes> findPrinters(PrinterManager printerManager) {
        final PrinterFilter printerFilter = new PrinterFilter();
        printerFilter.setIncludeTemplate(false);
        return printerManager.findBasicPrintersWithAttributes(
            printerFilter,
            "release-station.mode",
            "redirect.compatible-queues"
        );
    }

    @Nullable
    public abstract String getTargetPrinterAddress();

    /**
     * Pairs a category id with a display label; the label may be null.
     */
    public static class SelectablePrinterCategoryIdLabel {
        private final String id;
        private final String label;

        private SelectablePrinterCategoryIdLabel(final String id, @Nullable final String label) {
            this.id = id;
            this.label = label;
        }

        public static SelectablePrinterCategoryIdLabel of(final String id, @Nullable final String label) {
            return new SelectablePrinterCategoryIdLabel(id, label);
        }

        public String getId() {
            return id;
        }

        @Nullable
        public String getLabel() {
            return label;
        }
    }

    /**
     * The two-argument constructor stores the given list without copying it, so addPrinter also
     * changes the caller's list. The one-argument form starts with an empty ArrayList.
     */
    public static class SelectablePrinterCategory<T> {
        private final SelectablePrinterCategoryIdLabel idLabel;
        private final List<T> printers;

        public SelectablePrinterCategory(final SelectablePrinterCategoryIdLabel idLabel) {
            this(idLabel, new ArrayList<>());
        }

        public SelectablePrinterCategory(final SelectablePrinterCategoryIdLabel idLabel, final List<T> printers) {
            this.idLabel = idLabel;
            this.printers = printers;
        }

        public SelectablePrinterCategoryIdLabel getIdLabel() {
            return idLabel;
        }

        public void addPrinter(final T p) {
            printers.add(p);
        }

        public List<T> getPrinters() {
            return printers;
        }
    }



    @Autowired
    public void setPrinterManager(final PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    @Autowired
    public void setSystemPermissionsService(final SystemPermissionsService systemPermissionsService) {
        this.systemPermissionsService = systemPermissionsService;
    }

    @Autowired
    public void setPrinterAddressMatcher(final PrinterAddressMatcher printerAddressMatcher) {
        this.printerAddressMatcher = printerAddressMatcher;
    }
}

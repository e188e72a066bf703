/*
 * Builds the list of printers and external devices that a page component offers for selection. On
 * each render that is not a rewind, prepareForRender collects the ids already selected. It then
 * fetches printers and devices from the printer manager and narrows them through the permission,
 * device-type and exclusion filters. Each remaining printer is wrapped in a SelectablePrinter,
 * marked selected when its id was in that set, and the sorted rows are written back into the
 * caller's list in place. The caller's list is therefore both the input for current selections and
 * the output, and SelectablePrinter rows compare by id alone.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.service.NoSuchReleaseStationManagerException;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.SystemPermissionsService;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.PrinterCopySettings;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.papercut.server.lang.DeviceType;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;

public abstract class SelectablePrinterList extends BaseComponent
{
    /**
     * Values for getPrinterAclType. applyOptionalPermissionFilters treats any value other than
     * PRINTER_ACL_TYPE_ADMIN as the release station manager case.
     */
    public static final int PRINTER_ACL_TYPE_ADMIN = 0;
    public static final int PRINTER_ACL_TYPE_RELEASE_STATION_MANAGER = 1;

    //--- Component Parameters ---------------------------------------------------
    /**
     * Required. The list of selectable printers. Its contents are replaced with
     * the filtered and sorted printers when rendering.
     */
    @Nullable
    public abstract List<SelectablePrinter> getSelectablePrinters();

    public abstract void setSelectablePrinters(List<SelectablePrinter> selectablePrinters);

    /**
     * Optional. If 'true', the printers are sorted so that selected printers
     * appear first.
     */
    public abstract boolean getSelectedAtTop();

    /**
     * Optional. If 'true' the template printer is included in the list of
     * printers.
     */
    public abstract boolean getIncludeTemplatePrinter();

    /**
     * If 'true' then only the printers that the visit has access to are listed.
     */
    public abstract boolean getUsePrinterACLs();

    /**
     * The type of 'printer permissions' to apply. This must be either
     * PRINTER_ACL_TYPE_ADMIN or PRINTER_ACL_TYPE_RELEASE_STATION_MANAGER.
     */
    public abstract int getPrinterAclType();

    /**
     * Optional comma-separated list of device type names to limit the list to.
     * External devices also match on a device type name prefix. A blank value
     * leaves the list unfiltered.
     */
    public abstract String getOnlyOfType();

    /**
     * Optional. Printers in this list are excluded from the list of selectable
     * printers.
     */
    @Nullable
    public abstract Collection<Long> getExcludePrinterIds();

    /**
     * If set, {@link #getSelectablePrinters()} is not used to derive the selected
     * printer IDs.
     */
    @Nullable
    public abstract Set<Long> getSelectedPrinterIds();

    public abstract boolean isRenderData();

    /**
     * Optional. A reference to a variable which determines if only one printer
     * can be selected or multiple.
     */
    public abstract boolean isSingleSelect();

    public abstract SelectablePrinter getSingleSelectPrinter();

    public abstract void setSingleSelectPrinter(SelectablePrinter singleSelectPrinter);

    //--- Injected services ------------------------------------------------------
    public abstract PrinterManager getPrinterManager();

    public abstract SystemPermissionsService getSystemPermissionsService();

    @Override
    protected void prepareForRender(
            IRequestCycle cycle)
    {
        super.prepareForRender(cycle);

        if (cycle.isRewinding())
        {
            // When rewinding, our model objects have already been filled to
            // contain the selected printers.
            return;
        }

        // The list is required because it is cleared and refilled below rather than replaced
        // through setSelectablePrinters, so a null parameter fails at once with
        // IllegalArgumentException.
        if (getSelectablePrinters() == null)
        {
            throw new IllegalArgumentException("Require a not-null printer list");
        }

        // Isolate the ids of the SelectablePrinters that are currently selected.
        // Using raw ids means we don't need to retain the initial list.
        Set<Long> selectedPrinterIds = getSelectedPrinterIds() != null ? getSelectedPrinterIds() : getSelectablePrinters().stream().filter(SelectablePrinter::isSelected).map(SelectablePrinter::getId).collect(Collectors.toSet());

        // With selectedAtTop, selected rows come first, then non-template before template
        // printers, then display name ignoring case. Without it, the selected flag plays no part
        // in the order.
        Comparator<SelectablePrinter> sort = getSelectedAtTop() ? SelectablePrinter.BY_SELECTED_THEN_TEMPLATE_THEN_DISPLAY_NAME : SelectablePrinter.BY_TEMPLATE_THEN_DISPLAY_NAME;
        // Printers come before devices here, but that order is lost once the sort below runs.
        Stream<BasicPrinter> printers = findPrintersAndDevices().stream();
        // Each filter only wraps the stream lazily and nothing runs until toList() below, so the
        // order of these three calls changes predicate order but not which printers survive.
        printers = applyOptionalPermissionFilters(printers, getPaperCutPage().getPaperCutVisit());
        printers = applyOptionalDeviceTypeFilter(printers, getOnlyOfType());
        printers = applyOptionalExcludedPrintersFilter(printers, getExcludePrinterIds());

        // initData is true, so each row carries the GroupData string. The selected flag comes from
        // the id set captured before the list is cleared. For example, if ids {5} were selected
        // and printers 5 and 7 survive the filters, 5 is marked selected and 7 is not.
        List<SelectablePrinter> selectablePrinters = printers.map(p -> new SelectablePrinter(p, selectedPrinterIds.contains(p.getId()), getPage().getLocale(), true)).sorted(sort).toList();

        // Replace the contents of selectablePrinters model object
        getSelectablePrinters().clear();
        // Refilling the same list object rather than setting a new one means any holder of the
        // original reference sees the rebuilt contents. The selected ids were already copied into
        // a set, so clearing first loses nothing.
        getSelectablePrinters().addAll(selectablePrinters);
    }

    /**
     * Runs the same filter and arguments against both finders and concatenates printers then
     * devices into one list. The template printer is turned off explicitly only when
     * includeTemplatePrinter is false; otherwise the filter keeps its own default.
     */
    private List<BasicPrinter> findPrintersAndDevices()
    {
        PrinterFilter pf = new PrinterFilter();
        if (!getIncludeTemplatePrinter())
        {
            pf.setIncludeTemplate(false);
        }
        return Lists.newArrayList(Iterables.concat(getPrinterManager().findBasicPrinters(pf, "", false, -1, -1), getPrinterManager().findBasicDevices(pf, "", false, -1, -1)));
    }

    /**
     * A null, empty or whitespace-only onlyOfType leaves the stream untouched.
     */
    private Stream<BasicPrinter> applyOptionalDeviceTypeFilter(
            Stream<BasicPrinter> printers,
            String onlyOfType)
    {
        if (StringUtils.isNotBlank(onlyOfType))
        {
            printers = printers.filter(deviceTypeIsOneOf(onlyOfType));
        }
        return printers;
    }

    private Stream<BasicPrinter> applyOptionalPermissionFilters(
            Stream<BasicPrinter> printers,
            Visit visit)
    {
        // If we aren't limiting via ACLs then don't hide anything the
        // visit doesn't have access to.
        if (!getUsePrinterACLs())
        {
            return printers;
        }

        // For admins, two independent limits may apply. The printer limit keeps every external
        // device but only listed printers, and the device limit keeps every non-external printer
        // but only listed devices. When both are on, a row must pass both. Example: printer set
        // {1} and device set {9} keep printer 1 and device 9, and drop printer 2 and device 8.
        if (getPrinterAclType() == PRINTER_ACL_TYPE_ADMIN)
        {
            if (visit.isAdminLimitAccessToPrinters())
            {
                // A limit flag without its id set fails here with IllegalStateException instead of
                // later inside the stream filter.
                Preconditions.checkState(visit.getAdminLimitAccessToPrintersAsSet() != null);
                printers = printers.filter(printer -> printer.isExternalDevice() || visit.getAdminLimitAccessToPrintersAsSet().contains(printer.getId()));
            }

            if (visit.isAdminLimitAccessToDevices())
            {
                Preconditions.checkState(visit.getAdminLimitAccessToDevicesAsSet() != null);
                printers = printers.filter(printer -> !printer.isExternalDevice() || visit.getAdminLimitAccessToDevicesAsSet().contains(printer.getId()));
            }
            return printers;
        }

        // Limit by Release Station Manager username.
        Set<String> aclLimitedPrinterNames = getPrinterNamesForReleaseStationManager(visit.getUserName());
        // Every ACL type other than admin reaches this point. An empty name set applies no
        // restriction, so all printers stay; otherwise a printer is kept only if its lower-cased
        // display name is in the set.
        if (!aclLimitedPrinterNames.isEmpty())
        {
            printers = printers.filter(displayNameIsOneOf(aclLimitedPrinterNames));
        }

        return printers;
    }

    /**
     * A null collection excludes nothing, and an empty one has the same effect.
     */
    private Stream<BasicPrinter> applyOptionalExcludedPrintersFilter(
            Stream<BasicPrinter> printers,
            @Nullable Collection<Long> excludePrinterIds)
    {
        if (excludePrinterIds != null)
        {
            printers = printers.filter(p -> !excludePrinterIds.contains(p.getId()));
        }

        return printers;
    }

    /**
     * Names are lower-cased so displayNameIsOneOf can compare them against lower-cased display
     * names. If the user is not a release station manager, the service's exception is rethrown as
     * ApplicationException and propagates out of the render.
     */
    private Set<String> getPrinterNamesForReleaseStationManager(
            String userName)
    {
        try
        {
            return getSystemPermissionsService().findReleaseStationManagerPrintersRestriction(userName).stream().map(String::toLowerCase).collect(Collectors.toSet());
        }
        catch (NoSuchReleaseStationManagerException e)
        {
            throw new ApplicationException(e);
        }
    }

    /**
     * Matches on getDisplayName, not the localized name used for the rows, lower-cased in the
     * default locale like the names from the service.
     */
    private Predicate<BasicPrinter> displayNameIsOneOf(
            Set<String> displayNames)
    {
        return bp -> displayNames.contains(bp.getDisplayName().toLowerCase());
    }

    /**
     * The type list is split on commas with the whitespace around each comma removed, and it is
     * re-split for every printer tested. Any printer matches an exact type name, and an external
     * device also matches on prefix. With "A, B", an external device of type "B1" is kept but a
     * non-external one of type "B1" is not.
     */
    private Predicate<BasicPrinter> deviceTypeIsOneOf(
            String allowedDeviceTypeNames)
    {
        return bp -> Stream.of(allowedDeviceTypeNames.split("\\s*,\\s*")).anyMatch(type -> bp.getDeviceType().getName().equals(type) || (bp.isExternalDevice() && bp.getDeviceType().getName().startsWith(type)));
    }

    /**
     * Builds rows from full Printer objects, all marked selected and with empty data. Passing the
     * result as the selectablePrinters parameter makes prepareForRender treat those ids as
     * selected.
     */
    public static List<SelectablePrinter> createSelectedList(
            List<Printer> printers,
            Locale locale)
    {
        return printers.stream().map(p -> new SelectablePrinter(p, true, locale)).collect(Collectors.toList());
    }

    //--- SelectablePrinter ------------------------------------------------------
    public static class SelectablePrinter implements SelectableId
    {
        /**
         * nullsFirst orders null rows ahead of others; display names themselves are compared
         * ignoring case.
         */
        static final Comparator<SelectablePrinter> BY_DISPLAY_NAME = Comparator.nullsFirst(Comparator.comparing(SelectablePrinter::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        static final Comparator<SelectablePrinter> BY_TEMPLATE_THEN_DISPLAY_NAME = Comparator.comparing(SelectablePrinter::isTemplate).thenComparing(BY_DISPLAY_NAME);
        /**
         * reversed() acts on the selected comparison only, so true sorts before false. Ties fall
         * through to non-template first, then display name.
         */
        static final Comparator<SelectablePrinter> BY_SELECTED_THEN_TEMPLATE_THEN_DISPLAY_NAME = Comparator.comparing(SelectablePrinter::isSelected).reversed().thenComparing(BY_TEMPLATE_THEN_DISPLAY_NAME);

        /**
         * The only mutable field, so a row's selection can be changed through setSelected after
         * construction. Every other field is fixed at construction.
         */
        private boolean selected;
        private final String displayName;
        private final long id;
        private final boolean virtual;
        private final boolean template;
        /**
         * Holds the GroupData string when built with initData true, and is empty otherwise.
         */
        private final String data;
        private final DeviceType deviceType;

        private SelectablePrinter(
                long id,
                @Nullable String displayName,
                boolean virtual,
                boolean template,
                boolean selected,
                String data,
                DeviceType deviceType)
        {
            this.selected = selected;
            this.displayName = displayName;
            this.id = id;
            this.virtual = virtual;
            this.template = template;
            this.data = data;
            this.deviceType = deviceType;
        }

        public SelectablePrinter(
                long id,
                boolean selected)
        {
            // Id-only row: the display name is null, the virtual and template flags are false, and
            // the type is DeviceType.PRINTER.
            this(id, null, false, false, selected, "", DeviceType.PRINTER);
        }

        public SelectablePrinter(
                Printer printer,
                boolean selected,
                Locale locale)
        {
            this(printer.getId(), printer.getLocalizedDisplayName(locale), printer.isVirtual(), printer.isTemplatePrinter(), selected, "", printer.getDeviceType());
        }

        public SelectablePrinter(
                BasicPrinter printer,
                boolean selected,
                Locale locale,
                boolean initData)
        {
            // initData decides whether PrinterCopySettings.GroupData is built from the printer.
            // For a BasicPrinter the virtual flag comes from isVirtualQueue.
            this(printer.getId(), printer.getLocalizedDisplayName(locale), printer.isVirtualQueue(), printer.isTemplatePrinter(), selected, initData ? new PrinterCopySettings.GroupData(printer).toString() : "", printer.getDeviceType());
        }

        public SelectablePrinter(
                BasicPrinter printer,
                boolean selected,
                Locale locale)
        {
            this(printer, selected, locale, false);
        }

        @Override
        public long getId()
        {
            return id;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public boolean isVirtual()
        {
            return virtual;
        }

        public boolean isTemplate()
        {
            return template;
        }

        @Override
        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(
                boolean selected)
        {
            this.selected = selected;
        }

        public String getData()
        {
            return data;
        }

        public DeviceType getDeviceType()
        {
            return deviceType;
        }

        @Override
        public boolean equals(
                Object obj)
        {
            if (obj instanceof SelectablePrinter)
            {
                SelectablePrinter rhs = (SelectablePrinter) obj;
                // Equality uses the id only, so two rows for the same printer are equal even when
                // their selected flag or name differs.
                return id == rhs.id;
            }

            return false;
        }

        @Override
        public int hashCode()
        {
            // Hashes the id alone, matching equals.
            return Long.hashCode(id);
        }

        @Override
        public String toString()
        {
            // Template, data and device type are left out of this text.
            return ObjectUtils.createToStringBuilder(this).append("id", id).append("displayName", displayName).append("virtual", virtual).append("selected", selected).toString();
        }
    }
}

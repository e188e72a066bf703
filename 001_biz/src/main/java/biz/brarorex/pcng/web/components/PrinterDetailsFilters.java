/*
 * Drives the printer filters tab: it builds one filter object per rule type, loads each from the
 * current printer, and lets the form either reload them, switch into a paper-size picking mode, or
 * validate and save them back. The filter map, keyed by fixed ids such as "paperSize" or
 * "documentName", is the state that pageBeginRender fills and that formSubmit and the template
 * accessors read afterwards. The printer ID recorded at render time is compared on submit to
 * detect that another printer is now being edited. Paper-size picking uses a separate map that
 * holds only the checked sizes until Save copies them into the paper-size filter.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.AllowedPagesPrintFilter;
import biz.brarorex.pcng.domain.printer.ColorModePrintFilter;
import biz.brarorex.pcng.domain.printer.ColorPrintingGroupFilter;
import biz.brarorex.pcng.domain.printer.ConvertToDuplexPrintFilter;
import biz.brarorex.pcng.domain.printer.ConvertToGrayscalePrintFilter;
import biz.brarorex.pcng.domain.printer.DocumentNamePrintFilter;
import biz.brarorex.pcng.domain.printer.DocumentSizePrintFilter;
import biz.brarorex.pcng.domain.printer.DuplexModePrintFilter;
import biz.brarorex.pcng.domain.printer.DuplicateDocumentPrintFilter;
import biz.brarorex.pcng.domain.printer.GroupACLPrintFilter;
import biz.brarorex.pcng.domain.printer.MaximumCopiesPrintFilter;
import biz.brarorex.pcng.domain.printer.MaximumCostPrintFilter;
import biz.brarorex.pcng.domain.printer.PaperSizePrintFilter;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.pages.PrinterDetails;
import biz.brarorex.pcng.web.util.GroupSelectionModel;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.NamedBooleanPropertySelectionModel;

import com.papercut.server.lang.PaperSizeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.ClassUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tab on the Printer Details page - applied filters */
public abstract class PrinterDetailsFilters extends BaseComponent
        implements PageRenderListener
{
    private static final Logger logger =
            LoggerFactory.getLogger(PrinterDetailsFilters.class);

    /**
     * Compared with the selected index of the page's "printerOptionsTab" panel; unless they are
     * equal, pageBeginRender skips building and loading the filters.
     */
    public static final int PRINTER_FILTERS_TAB_INDEX = 3;

    public abstract Printer getPrinter();
    public abstract void setDisplayedPrinterId(long printerId);// ID of printer we are currently working on
    public abstract long getDisplayedPrinterId();
    public abstract void setPrinter(Printer printer);
    public abstract String getSelectedButton();

    /**
     * The string keys put here in pageBeginRender are the same literals that formSubmit,
     * isPaperSizeSelected and getSelectSizesText look up and cast to concrete filter types, so a
     * renamed key must be changed in every place.
     */
    public abstract Map<String,PrintEventFilter> getFilters();// filter id to object
    public abstract void setFilters(Map<String,PrintEventFilter> filters);

    /**
     * Turned on by the "selectPaperSizes" button and cleared after a successful save; while on,
     * Save takes the allowed sizes from getSelectedSizes instead of the filter's own list.
     */
    public abstract void setSelectingPaperSizes(boolean x);
    public abstract boolean isSelectingPaperSizes();
    public abstract PaperSizeEnum getCurrentPaperSize();
    /**
     * Holds only checked sizes mapped to TRUE; a size that is absent counts as unchecked, which is
     * what setCurrentPaperSizeSelected maintains.
     */
    public abstract Map<PaperSizeEnum,Boolean> getSelectedSizes();
    public abstract void setSelectedSizes(Map<PaperSizeEnum,Boolean> sizes);

    public abstract void setGroupSelectionModel(IPropertySelectionModel model);
    public abstract GroupManager getGroupManager();
    public abstract PrinterManager getPrinterManager();

    public void pageBeginRender(PageEvent event)
    {
        // Returning here leaves the filter map untouched on renders of other tabs, so filters are
        // built only once this tab is shown.
        if (!isFiltersTabSelected())
        {
            return;
        }
        // Built only when the map is still null, so later renders reuse the same filter objects
        // and keep the values the form wrote into them.
        if (getFilters() == null)
        {
            logger.debug("creating filters");
            Map<String,PrintEventFilter> filters = new HashMap<String,PrintEventFilter>();
            filters.put("convertToGrayscale", new ConvertToGrayscalePrintFilter());
            filters.put("convertToDuplex", new ConvertToDuplexPrintFilter());
            filters.put("limitAccessToGroups", new GroupACLPrintFilter());
            filters.put("maximumCost", new MaximumCostPrintFilter());
            filters.put("allowedPages", new AllowedPagesPrintFilter());
            filters.put("maximumCopies", new MaximumCopiesPrintFilter());
            filters.put("documentName", new DocumentNamePrintFilter());
            filters.put("duplexMode", new DuplexModePrintFilter());
            filters.put("colorMode", new ColorModePrintFilter());
            filters.put("paperSize", new PaperSizePrintFilter());
            filters.put("documentSize", new DocumentSizePrintFilter());
            filters.put("duplicateDoc", new DuplicateDocumentPrintFilter());
            filters.put("limitColorPrintingToGroups", new ColorPrintingGroupFilter());
            setFilters(filters);
            // Must follow setFilters because loadFilters iterates getFilters().
            loadFilters();
        }
        // On a rewind the form is replaying submitted values, so the displayed printer ID is left
        // as it was at render time; formSubmit relies on that stored ID to notice that the page
        // now holds a different printer.
        if (!event.getRequestCycle().isRewinding())
        {
            //we are not rewinding (first render): load stuff from printer
            setGroupSelectionModel(makeGroupSelectionModel());
            setDisplayedPrinterId(getPrinter().getId());//set the ID of the printer we are now editing
            // check for emf spool warning!
            if ((getFilters().get("convertToGrayscale").isActive() ||
                    getFilters().get("convertToDuplex").isActive()) &&
                    "EMF".equals(getPrinter().getAttributes().getString("lang.last-seen", "")))
            {
                //if has active filters and last spooled as EMF, show warning
                getPaperCutPage().addWarningMessage(getMessage("emf-warning"));
            }
        }
    }

    /** @return true if the "Filters" tab is selected */
    private boolean isFiltersTabSelected()
    {
        // The cast requires the page component named "printerOptionsTab" to be a TabPanel.
        TabPanel printerOptionsTab = (TabPanel)getPage().getComponent("printerOptionsTab");
        return printerOptionsTab.getSelectedTabIndex() == PRINTER_FILTERS_TAB_INDEX;
    }

    private IPropertySelectionModel makeGroupSelectionModel()
    {
        // Lists every group from the group manager, labelled for the page locale, as a
        // value-and-label model for the group pickers.
        return new GroupSelectionModel(getGroupManager().getAllGroups(),
                getPage().getLocale()).toValueAndLabelSelectionModel();
    }

    /** Apply settings from the printer to the GUI components */
    private void loadFilters()
    {
        for (PrintEventFilter filter : getFilters().values())
        {
            // Each filter copies its own settings out of the printer; the active check below only
            // feeds the debug log.
            filter.load(getPrinter());
            if (filter.isActive())
            {
                logger.debug("Active filter: {}", ClassUtils.getShortClassName(filter.getClass()));
            }
        }
    }

    /** Apply settings from the GUI components to the printer */
    private void saveFilters()
    {
        logger.debug("saving filters");
        for (PrintEventFilter filter : getFilters().values())
        {
            // Filters are written in the HashMap's iteration order, which is unspecified, and only
            // into the in-memory printer; persisting is done separately by savePrinter.
            filter.save(getPrinter());
        }
    }


    /** Tapestry form submit event */
    public void formSubmit(IRequestCycle cycle)
    {
        // A null or unrecognised button falls through to the Save branch, since both equals calls
        // return false.
        if ("CANCEL".equals(getSelectedButton()))
        {
            // reload filter fields
            loadFilters();
        }
        else if ("selectPaperSizes".equals(getSelectedButton()))
        {
            // switch to "select supported paper sizes" mode
            setSelectingPaperSizes(true);

            // Starts from every size except CUSTOM and marks those the paper-size filter already
            // allows; for example, allowed {A4, Letter} gives {A4=TRUE, Letter=TRUE}, and all
            // other sizes stay absent.
            List<PaperSizeEnum> sizes = getAllPaperSizes();
            Map<PaperSizeEnum,Boolean> m = new HashMap<PaperSizeEnum,Boolean>(sizes.size());
            for (PaperSizeEnum size : sizes)
            {
                if (isPaperSizeSelected(size))
                {
                    m.put(size, Boolean.TRUE);
                }
            }
            setSelectedSizes(m);
        }
        else
        {
            // [Save]

            // try to save our GUI state to the printer

            AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
            // Without the edit right, the edits in the form are discarded by reloading from the
            // printer, and nothing is validated or saved.
            if (!rights.hasAccessRight(AccessRight.CanEditPrinters))
            {
                getPaperCutPage().addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
                // reload saved filter specs
                loadFilters();
                return;
            }

            // check for concurrent editing
            if (getDisplayedPrinterId() != getPrinter().getId())
            {
                Printer p = getPrinterManager().getPrinterById(getDisplayedPrinterId());
                
                // A printer that can no longer be found is named "(unknown)" in the log and the
                // message.
                String displayedName = (p == null ? "(unknown)" : p.getLocalizedDisplayName(getLocale()));

                // Four placeholders, so the arguments go in an Object array for the SLF4J varargs
                // overload.
                logger.warn("Unable to save printer '{}' (Id: {}) when also editing '{}' (Id: {}).", new Object[] {
                    displayedName,
                    getDisplayedPrinterId(),
                    getPrinter().getLocalizedDisplayName(getLocale()),
                    getPrinter().getId() });
                getPaperCutPage().addErrorMessage(getPaperCutPage().getConcurrentEditWarning(displayedName));
                // Leaves the page, returning to its recorded parent list, or to "PrinterList" when
                // the page is not a PrinterDetails.
                if (getPage() instanceof PrinterDetails)
                {
                    String parentListPage = ((PrinterDetails)getPage()).getParentListPage();
                    cycle.activate(parentListPage);
                }
                else
                {
                    cycle.activate("PrinterList");// failsafe default
                }
                return;
            }

            // All three checks below record their errors on this shared delegate, and the single
            // getHasErrors test after them decides whether to save.
            final ValidationDelegate delegate = (ValidationDelegate)getBeans().getBean("delegate");

            // validation: "group access" list must not be empty
            GroupACLPrintFilter groupACLPrintFilter = (GroupACLPrintFilter)getFilters().get("limitAccessToGroups");
            // An active group filter with no groups is reported against component "lg"; an
            // inactive one is not checked.
            if (groupACLPrintFilter.isActive())
            {
                if (groupACLPrintFilter.getAllowedGroups().isEmpty())
                {
                    delegate.setFormComponent((IFormComponent)getComponent("lg"));
                    delegate.record(getMessages().getMessage("no-groups-selected"),
                            ValidationConstraint.CONSISTENCY);
                }
            }

            // validation: "colour printing" group list must not be empty
            ColorPrintingGroupFilter colorPrintingGroupFilter = (ColorPrintingGroupFilter)getFilters().get("limitColorPrintingToGroups");
            // Same rule for colour printing, reported against component "cg".
            if (colorPrintingGroupFilter.isActive())
            {
                if (colorPrintingGroupFilter.getAllowedColorGroups().isEmpty())
                {
                    delegate.setFormComponent((IFormComponent)getComponent("cg"));
                    delegate.record(getMessages().getMessage("no-groups-selected"),
                            ValidationConstraint.CONSISTENCY);
                }
            }

            // validation: document name deny list must contain valid regular expressions
            DocumentNamePrintFilter documentNamePrintFilter = (DocumentNamePrintFilter)getFilters().get("documentName");
            if (documentNamePrintFilter.isActive())
            {
                String documentNameFilterError = null;
                String[] deniedDocumentNames = documentNamePrintFilter.getDeniedDocumentNames();
                // A null list is skipped; only entries written as /pattern/ are compiled.
                if (deniedDocumentNames != null)
                {
                    for (String deniedDocumentName : deniedDocumentNames)
                    {
                        if (deniedDocumentName.length() >= 2 && deniedDocumentName.startsWith("/")
                            && deniedDocumentName.endsWith("/"))
                        {
                            // it looks like it was meant to be a regex
                            try
                            {
                                Pattern.compile(
                                    deniedDocumentName.substring(1, deniedDocumentName.length() - 1));
                            }
                            catch (Exception e)
                            {
                                // invalid regex
                                documentNameFilterError = format("invalid-document-name-filter",
                                        deniedDocumentName,
                                        e.getMessage());
                                // Only the first bad pattern is reported, with the exception's
                                // message included.
                                break;// no point complaining about any more
                            }
                        }
                    }
                }
                if (documentNameFilterError != null)
                {
                    delegate.setFormComponent((IFormComponent)getComponent("docNames"));
                    delegate.record(documentNameFilterError,
                            ValidationConstraint.CONSISTENCY);
                }
            }

            // Any recorded error returns before saveFilters, so the printer object and its stored
            // copy stay unchanged and the first error is shown on the page.
            if (delegate.getHasErrors())
            {
                // bail here, don't save
                getPaperCutPage().addErrorMessage(delegate.getFirstError().toString());
                return;
            }

            // The checked sizes are copied into the paper-size filter in getAllPaperSizes order
            // before saveFilters, which is what writes the filter to the printer.
            if (isSelectingPaperSizes())
            {
                List<PaperSizeEnum> selectedList = new ArrayList<PaperSizeEnum>();
                List<PaperSizeEnum> allSizes = getAllPaperSizes();
                for (PaperSizeEnum size : allSizes)
                {
                    Boolean selected = getSelectedSizes().get(size);
                    if (selected != null && selected)
                    {
                        selectedList.add(size);
                    }
                }
                // Copies the list into an array element by element for setAllowedSizes; checking
                // nothing gives an empty array.
                PaperSizeEnum[] selected = new PaperSizeEnum[selectedList.size()];
                for (int i = 0; i < selected.length; i++)
                {
                    selected[i] = selectedList.get(i);
                }
                ((PaperSizePrintFilter)getFilters().get("paperSize")).setAllowedSizes(selected);
            }
            // Filters write into the printer first, then the manager persists that printer.
            saveFilters();
            // Cleared only on the path that reaches a successful save, so a failed validation
            // keeps the user in size-picking mode.
            setSelectingPaperSizes(false);// in case user was selecting paper sizes
            getPrinterManager().savePrinter(getPrinter());
            setPageStatusMessage(Messages.getString(this.getClass(),
                    getPage().getLocale(), "save-success"));
        }
    }

    /** @return true if the current paper size is selected */
    public boolean isCurrentPaperSizeSelected()
    {
        // An absent entry reads as unchecked.
        Boolean selected = getSelectedSizes().get(getCurrentPaperSize());
        return selected != null && selected;
    }

    /** Set current paper size to selected/deselected */
    public void setCurrentPaperSizeSelected(boolean selected)
    {
        // Unchecking removes the entry rather than storing FALSE, so the map holds only checked
        // sizes.
        if (selected)
        {
            getSelectedSizes().put(getCurrentPaperSize(), selected);
        }
        else
        {
            getSelectedSizes().remove(getCurrentPaperSize());
        }
    }

    /** @return true if paper size is selected for the paper sizes filter */
    private boolean isPaperSizeSelected(PaperSizeEnum size)
    {
        // Sizes are compared by reference against the filter's allowed array.
        PaperSizeEnum[] allowedSizes = ((PaperSizePrintFilter)getFilters().get("paperSize")).getAllowedSizes();
        for (PaperSizeEnum allowedSize : allowedSizes)
        {
            if (size == allowedSize)
            {
                return true;
            }
        }
        return false;
    }

    /** @return a list of possible paper sizes */
    public List<PaperSizeEnum> getAllPaperSizes()
    {
        // Builds a fresh list each call, leaving the list returned by getEnumList unmodified.
        List<PaperSizeEnum> l = PaperSizeEnum.getEnumList();
        List<PaperSizeEnum> result = new ArrayList<PaperSizeEnum>(l.size());
        for (PaperSizeEnum size : l)
        {
            // don't allow user to select "CUSTOM"
            if (size != PaperSizeEnum.CUSTOM)
            {
                result.add(size);
            }
        }
        return result;
    }

    /** @return model for duplex modes */
    public IPropertySelectionModel getDuplexModeModel()
    {
        // A new model is built on every call, with labels in the component's locale.
        return new LocalizedEnumPropertySelectionModel(DuplexModePrintFilter.DuplexModeEnum.getEnumList(), getLocale());
    }

    /** @return model for colour modes */
    public IPropertySelectionModel getColorModeModel()
    {
        return new LocalizedEnumPropertySelectionModel(ColorModePrintFilter.ColorModeEnum.getEnumList(), getLocale());
    }

    /** @return model for scope: convert-to-grayscale setting */
    public IPropertySelectionModel getConvertGrayscaleScopeModel()
    {
        // The two labels name the two boolean choices for how widely grayscale conversion applies.
        return new NamedBooleanPropertySelectionModel(
                getMessage("convert-grayscale-scope-all"),
                getMessage("convert-grayscale-scope-groups"));
    }

    /** @return model for scope: convert-to-duplex setting */
    public IPropertySelectionModel getConvertDuplexScopeModel()
    {
        // The same two-choice labels, for the duplex conversion scope.
        return new NamedBooleanPropertySelectionModel(
                getMessage("convert-duplex-scope-all"),
                getMessage("convert-duplex-scope-groups"));
    }

    /** @return caption for "Select paper sizes" link */
    public String getSelectSizesText()
    {
        // The caption shows how many sizes are allowed; for example, three allowed sizes give
        // format("select-sizes", "3").
        int count = ((PaperSizePrintFilter)getFilters().get("paperSize")).getAllowedSizes().length;
        return format("select-sizes", String.valueOf(count));
    }

}

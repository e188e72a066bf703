/*
 * Backs the filters tab of a printer details page: each render on that tab builds one filter
 * object per fixed key if none exist yet, loads them from the current printer, and prepares the
 * group list and an EMF warning. Submitting either cancels, opens a paper-size picker, or
 * validates and saves. The filters map and the selected-sizes map are component properties shared
 * between render and submit. Loading and saving both walk every filter in the map against
 * getPrinter(). A save needs the edit right, an unchanged displayed printer id and no validation
 * errors before savePrinter runs.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Group;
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
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PaperSizePrintFilter;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.pages.PrinterDetails;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.NamedBooleanPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class PrinterDetailsFilters extends BaseComponent
        implements PageRenderListener {

  private static final Log logger =
      LogFactory.getLog(PrinterDetailsFilters.class);

  // ================PROPERTIES=========================

  public abstract Printer getPrinter();

  /**
   * Recorded on each non-rewind render and compared with the current printer's id on submit, so a
   * form rendered for one printer is not saved onto another.
   */
  public abstract void setDisplayedPrinterId(long printerId);

  public abstract long getDisplayedPrinterId();

  public abstract void setPrinter(Printer printer);

  public abstract String getSelectedButton();

  /**
   * Keys are fixed strings from pageBeginRender, and formSubmit and the paper-size helpers look
   * filters up and cast them by these keys.
   */
  public abstract Map<String, PrintEventFilter> getFilters(); // String -> PrintEventFilter

  public abstract void setFilters(Map<String, PrintEventFilter> filters);

  public abstract void setSelectingPaperSizes(boolean selecting);

  public abstract boolean isSelectingPaperSizes();

  public abstract PaperSizeEnum getCurrentPaperSize();

  /**
   * Holds only sizes mapped to TRUE, because unchecking a size removes its entry instead of
   * storing FALSE.
   */
  public abstract Map<PaperSizeEnum, Boolean> getSelectedSizes(); // from size to Boolean

  public abstract void setSelectedSizes(Map<PaperSizeEnum, Boolean> selectedSizes);

  public abstract void setGroupSelectionModel(IPropertySelectionModel model);

  // Spring injected beans
  public abstract GroupManager getGroupManager();

  public abstract PrinterManager getPrinterManager();

  // ================EVENT HANDLERS=========================

  public void pageBeginRender(PageEvent event) {

    // This method gets called for every tab in the printer details page, but we only need to
    // perform the loading of printer details for the Filters tab page (index 2).
    TabPanel printerOptionsTabPanel = ((TabPanel) getPage().getComponent("printerOptionsTab"));
    // Other tabs return here, so filters are neither created nor loaded while this tab is not
    // shown.
    if (printerOptionsTabPanel.getSelectedTabIndex() != 2) {
      return;
    }

    // Filters are created and loaded only while the property is null; later renders reuse the same
    // objects without reloading them from the printer.
    if (getFilters() == null) {
      logger.debug("creating filters");
      Map<String, PrintEventFilter> filters = new HashMap<String, PrintEventFilter>();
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
      // These keys must match the lookups and casts in formSubmit, isPaperSizeSelected and
      // getSelectSizesText; a missing key gives null there and a different type gives a
      // ClassCastException.
      filters.put("limitColorPrintingToGroups", new ColorPrintingGroupFilter());
      setFilters(filters);

      loadFilters();
    }
    // While the form rewinds, submitted values are being applied, so the group model, the
    // displayed id and the warning are set up only on a normal render.
    if (!event.getRequestCycle().isRewinding()) {
      setGroupSelectionModel(makeGroupSelectionModel());
      setDisplayedPrinterId(getPrinter().getId());
      // Warns when either conversion filter is active and the printer's "lang.last-seen" attribute
      // is exactly "EMF"; a missing attribute defaults to "" and gives no warning.
      if ((getFilters().get("convertToGrayscale").isActive() ||
          getFilters().get("convertToDuplex").isActive())
          && "EMF".equals(getPrinter().getAttributes().getString("lang.last-seen", ""))) {
        getPaperCutPage().addWarningMessage(getMessage("emf-warning"));
      }
    }
  }

  // ================UTILITY METHODS=========================

  private IPropertySelectionModel makeGroupSelectionModel() {
    List<Group> groupList = getGroupManager().getAllGroups();

    // the all users group is left out of the list, so subtract 1
    String[] displayNames = new String[groupList.size() - 1];
    String[] groupNames = new String[groupList.size() - 1];
    int i = 0;
    for (Group group : groupList) {
      if (group.isAllUsersGroup()) {
        continue;
      }
      displayNames[i] = group.getDisplayName(getPage().getLocale());
      groupNames[i] = group.getGroupName();
      i++;
    }
    // Group names become the submitted values and locale display names the shown labels.
    return new ValueAndLabelSelectionModel(groupNames, displayNames);
  }

  /**
   * Overwrites every filter's state from the printer, which discards pending edits on cancel and
   * on a denied save.
   */
  private void loadFilters() {
    Iterator<PrintEventFilter> iter = getFilters().values().iterator();
    while (iter.hasNext()) {
      PrintEventFilter filter = iter.next();
      filter.load(getPrinter());
      if (logger.isDebugEnabled() && filter.isActive()) {
        logger.debug("Active filter: "
            + ClassUtils.getShortClassName(filter.getClass()));
      }
    }
  }

  /**
   * Writes each filter's settings onto the printer object only; they are persisted later by
   * savePrinter in formSubmit.
   */
  private void saveFilters() {
    logger.debug("saving filters");
    Iterator<PrintEventFilter> iter = getFilters().values().iterator();
    while (iter.hasNext()) {
      PrintEventFilter filter = iter.next();
      filter.save(getPrinter());
    }
  }

  public void formSubmit(IRequestCycle cycle) {

    // Cancel reloads all filters from the printer and saves nothing.
    if ("CANCEL".equals(getSelectedButton())) {
      loadFilters();
      return;
    }

    // check if user wants to view/select paper sizes
    if ("selectPaperSizes".equals(getSelectedButton())) {
      // Opens the picker by copying the filter's current allowed sizes into selectedSizes as TRUE
      // entries; nothing is saved on this path.
      setSelectingPaperSizes(true);

      List<PaperSizeEnum> sizes = getAllPaperSizes();
      Map<PaperSizeEnum, Boolean> m = new HashMap<PaperSizeEnum, Boolean>(sizes.size());
      for (PaperSizeEnum size : sizes) {
        if (isPaperSizeSelected(size)) {
          m.put(size, Boolean.TRUE);
        }
      }
      setSelectedSizes(m);
    } else {
      // user is performing a save, but do we have rights to do that?
      AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
      // Without CanEditPrinters, a warning is shown and the submitted values are thrown away by
      // reloading the filters.
      if (!rights.hasAccessRight(AccessRight.CanEditPrinters)) {
        getPaperCutPage().addWarningMessage(
            ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
        loadFilters();
        return;
      }

      // A differing id means the form was rendered for another printer; the method logs both
      // names, shows a concurrent-edit error and returns to the parent list page, or to
      // PrinterList when the page is not a PrinterDetails.
      if (getDisplayedPrinterId() != getPrinter().getId()) {
        Printer p = getPrinterManager().getPrinterById(getDisplayedPrinterId());
        String displayedName = (p == null ? "(unknown)" : p.getDisplayableName(getLocale()));
        logger.warn("Unable to save printer '" + displayedName + "' (Id: "
                + getDisplayedPrinterId() + ") when also editing '"
                + getPrinter().getDisplayableName(getLocale()) + "' (Id: "
                + getPrinter().getId() + ").");
        getPaperCutPage().addErrorMessage(
                getPaperCutPage().getConcurrentEditWarning(displayedName));
        if (getPage() instanceof PrinterDetails) {
          String parentListPage = ((PrinterDetails) getPage()).getParentListPage();
          cycle.activate(parentListPage);
        } else {
          cycle.activate("PrinterList"); // go back to printer list
        }
        return;
      }

      // Each failed check records a message against its form field id. All checks run before the
      // single hasErrors test, so several errors can be recorded, but only the first is shown.
      ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

      GroupACLPrintFilter groupACLPrintFilter = (GroupACLPrintFilter) getFilters().get(
          "limitAccessToGroups");
      if (groupACLPrintFilter.isActive()
          && groupACLPrintFilter.getAllowedGroups().size() == 0) {
        delegate.setFormComponent((IFormComponent) getComponent("lg")); // field id
        delegate.record(getMessages().getMessage("no-groups-selected"),
            ValidationConstraint.CONSISTENCY);
      }

      ColorPrintingGroupFilter colorPrintingGroupFilter =
          (ColorPrintingGroupFilter) getFilters().get("limitColorPrintingToGroups");
      if (colorPrintingGroupFilter.isActive()
          && colorPrintingGroupFilter.getAllowedColorGroups().size() == 0) {
        delegate.setFormComponent((IFormComponent) getComponent("cg")); // field id
        delegate.record(getMessages().getMessage("no-groups-selected"),
            ValidationConstraint.CONSISTENCY);
      }

      // names wrapped in slashes are regular expressions and must compile
      DocumentNamePrintFilter documentNamePrintFilter =
          (DocumentNamePrintFilter) getFilters().get("documentName");
      if (documentNamePrintFilter.isActive()) {
        String documentNameFilterError = null;
        String[] deniedDocumentNames = documentNamePrintFilter.getDeniedDocumentNames();
        if (deniedDocumentNames != null) {
          for (int i = 0; i < deniedDocumentNames.length; i++) {
            // Only entries of at least two characters that start and end with "/" count as
            // patterns, so a lone "/" is a plain name. For "/a[/" the code compiles "a[", which
            // fails, and the message carries the entry and the exception text. The loop stops at
            // the first bad entry, and plain names are not checked.
            if (deniedDocumentNames[i].length() >= 2
                && deniedDocumentNames[i].startsWith("/")
                && deniedDocumentNames[i].endsWith("/")) {
              try {
                Pattern.compile(deniedDocumentNames[i].substring(1,
                    deniedDocumentNames[i].length() - 1));
              } catch (Exception e) {
                documentNameFilterError =
                    format("invalid-document-name-filter", deniedDocumentNames[i], e
                        .getMessage());
                break;
              }
            }
          }
        }

        if (documentNameFilterError != null) {
          delegate.setFormComponent((IFormComponent) getComponent("docNames")); // field id
          delegate.record(documentNameFilterError,
              ValidationConstraint.CONSISTENCY);
        }

      }

      // Returns before saveFilters, so no filter settings reach the printer when any check failed.
      if (delegate.getHasErrors()) {
        getPaperCutPage().addErrorMessage(
            delegate.getFirstError().toString());
        return;
      }

      // When the picker is open, the filter's allowed sizes are replaced by the sizes mapped to
      // TRUE, in getAllPaperSizes order; for example, A4 and Letter set to TRUE give an array of
      // two. CUSTOM is never among them.
      if (isSelectingPaperSizes()) {

        List<PaperSizeEnum> selectedList = new ArrayList<PaperSizeEnum>();
        List<PaperSizeEnum> allSizes = getAllPaperSizes();
        for (PaperSizeEnum size : allSizes) {
          Boolean selected = (Boolean) getSelectedSizes().get(size);
          if (selected != null && selected.booleanValue()) {
            selectedList.add(size);
          }
        }

        PaperSizeEnum[] selected = new PaperSizeEnum[selectedList.size()];
        for (int i = 0; i < selected.length; i++) {
          selected[i] = (PaperSizeEnum) selectedList.get(i);
        }

        ((PaperSizePrintFilter) getFilters().get("paperSize")).setAllowedSizes(selected);
      }

      // Filters write onto the printer first, then the picker closes, and only then is the whole
      // printer persisted.
      saveFilters();
      setSelectingPaperSizes(false);

      getPrinterManager().savePrinter(getPrinter());
      setPageStatusMessage(Messages.getString(getClass(), getPage().getLocale(),
          "save-success", new String[0]));

    }
  }

  public boolean isCurrentPaperSizeSelected() {
    // A size with no entry counts as unselected.
    Boolean selected = (Boolean) getSelectedSizes().get(getCurrentPaperSize());
    return (selected != null && selected.booleanValue());
  }

  /**
   * Deselecting removes the key, which keeps the map holding only selected sizes.
   */
  public void setCurrentPaperSizeSelected(boolean selected) {
    if (selected) {
      getSelectedSizes().put(getCurrentPaperSize(), selected);
    } else {
      getSelectedSizes().remove(getCurrentPaperSize());
    }
  }

  /**
   * Checks to see if the specified size is in the currently selected sizes of the PaperSizePrintFilter attached to this component.
   * 
   * @param size - The size to check.
   * @return true if <code>size</code> in selected sizes, false otherwise.
   */
  private boolean isPaperSizeSelected(PaperSizeEnum size) {
    PaperSizeEnum[] allowedSizes =
        ((PaperSizePrintFilter) getFilters().get("paperSize")).getAllowedSizes();
    // A linear scan over the filter's allowed sizes, returning false when the size is not listed.
    for (int i = 0; i < allowedSizes.length; i++) {
      if (size == allowedSizes[i]) {
        return true;
      }
    }
    return false;
  }

  public List<PaperSizeEnum> getAllPaperSizes() {
    List<PaperSizeEnum> l = PaperSizeEnum.getEnumList();
    List<PaperSizeEnum> result = new ArrayList<PaperSizeEnum>(l.size());

    // Skip over the custom paper size
    for (PaperSizeEnum size : l) {
      // Leaving CUSTOM out means the picker never offers it, so formSubmit cannot add it to the
      // allowed sizes.
      if (size == PaperSizeEnum.CUSTOM) {
        continue;
      }
      result.add(size);
    }

    return result;
  }

  /**
   * Builds a new model on each call, with labels localized to the component's locale.
   */
  public IPropertySelectionModel getDuplexModeModel() {
    return new LocalizedEnumPropertySelectionModel(DuplexModePrintFilter.DuplexModeEnum.getEnumList(),
        getLocale());
  }

  public IPropertySelectionModel getColorModeModel() {
    return new LocalizedEnumPropertySelectionModel(ColorModePrintFilter.ColorModeEnum.getEnumList(),
        getLocale());
  }

  public IPropertySelectionModel getConvertGrayscaleScopeModel() {
    // Offers two labelled boolean choices for the grayscale conversion scope, with labels from the
    // component messages.
    return new NamedBooleanPropertySelectionModel(
        getMessage("convert-grayscale-scope-all"),
        getMessage("convert-grayscale-scope-groups"));
  }

  public IPropertySelectionModel getConvertDuplexScopeModel() {
    return new NamedBooleanPropertySelectionModel(
        getMessage("convert-duplex-scope-all"),
        getMessage("convert-duplex-scope-groups"));
  }

  public String getSelectSizesText() {
    // Fills the number of allowed sizes into the "select-sizes" message; for example, 3 allowed
    // sizes pass "3".
    int count = ((PaperSizePrintFilter) getFilters().get("paperSize")).getAllowedSizes().length;
    return format("select-sizes", String.valueOf(count));
  }

}

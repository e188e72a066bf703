/*
 * Backs a Tapestry form section that sets how jobs are released from source print queues to
 * destination queues, keeping its state in abstract properties that the framework implements.
 * Before each normal render, pageBeginRender makes sure the destination list exists and clears the
 * virtual-queue warning. getSelectedDestinationPrintQueues relies on that list outside
 * single-queue mode. On submit, the caller passes source printers to addErrorMessages, which
 * compares them with the selected destinations by direct versus server queue kind and posts at
 * most one page error. addVirtualQueueWarning and isUsingVirtualQueuesWithoutFindMe run further
 * checks on a source list, and getDestinationQueueCategorizer groups destination choices for
 * display.
 */
package biz.brarorex.pcng.web.components;

import static biz.brarorex.pcng.web.components.CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel.of;
import static biz.brarorex.pcng.web.util.ExtDeviceReleaseTo.MULTIPLE_QUEUES_DIRECT_AND_SERVER;
import static biz.brarorex.pcng.web.util.ExtDeviceReleaseTo.SINGLE_QUEUE;
import static biz.brarorex.pcng.web.util.WebUtils.sanitizeHtmlContent;
import static java.util.Arrays.asList;

import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.web.components.CategorizedSelectablePrinterList.SelectablePrinterCategory;
import biz.brarorex.pcng.web.components.CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel;
import biz.brarorex.pcng.web.components.PrintReleaseDestinationSelectablePrinterList.PrintReleaseDestinationSelectablePrinter;
import biz.brarorex.pcng.web.components.PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.util.ExtDeviceReleaseTo;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.PrinterListWarningMessageBuilder;

import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FindMePrintingConfiguration extends BaseComponent implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(FindMePrintingConfiguration.class);

  public static final String COMPONENT_ID = "findMePrintingConfig";
  /**
   * Message keys resolved through getMessage; the two group-label keys here are looked up only
   * when the device represents a printer or MFP.
   */
  protected static final String SELECT_OTHERS_CODE = "print-release.select-destination-other-group";
  protected static final String SELECT_SUGGESTED_CODE = "print-release.select-destination-suggestion-group";
  /**
   * Error keys posted by addErrorMessages and addErrorMessageDirectAndServer; the
   * ERROR_MISSING_SOURCE and ERROR_MISSING_DESTINATION parts are joined after the
   * ERROR_MISSING_QUEUE_TYPES text into a single message.
   */
  protected static final String ERROR_DIRECT_TO_SERVER_CODE = "error-redirection-direct-print-queue-to-server-queue";
  protected static final String ERROR_SERVER_TO_DIRECT_CODE = "error-redirection-server-queue-to-direct-print-queue";
  protected static final String ERROR_INCOMPATIBLE_DEST_CODE = "error-redirection-incompatible-destination-queue-types";
  protected static final String ERROR_INCOMPATIBLE_SOURCE_CODE = "error-redirection-incompatible-source-queue-types";
  protected static final String ERROR_NO_DEST_SELECTED_CODE = "ext-device-select-releases-printer";
  protected static final String ERROR_MISSING_QUEUE_TYPES = "error-redirection-missing-queue-types";
  protected static final String ERROR_MISSING_SOURCE_QUEUE_SERVER = "error-redirection-missing-source-queue-server";
  protected static final String ERROR_MISSING_SOURCE_QUEUE_DIRECT = "error-redirection-missing-source-queue-direct";
  protected static final String ERROR_MISSING_DESTINATION_QUEUE_SERVER = "error-redirection-missing-destination-queue-server";
  protected static final String ERROR_MISSING_DESTINATION_QUEUE_DIRECT = "error-redirection-missing-destination-queue-direct";

  private PrinterListWarningMessageBuilder printerListWarningMessageBuilder;

  public abstract List<BasicPrinterWithAttributes> getPrinterList();

  public abstract List<PrintReleaseSourceSelectablePrinter> getSourcePrintQueues();
  public abstract void setSourcePrintQueues(List<PrintReleaseSourceSelectablePrinter> sourcePrintQueues);
  public abstract boolean isFindMePrintingSupportEnabled();
  public abstract void setFindMePrintingSupportEnabled(boolean findMePrintingSupportEnabled);

  public abstract ExtDeviceReleaseTo getExtDeviceReleaseTo();
  public abstract void setExtDeviceReleaseTo(ExtDeviceReleaseTo extDeviceReleaseTo);
  public abstract boolean isShowQueuesPointingToDevice();
  public abstract void setShowQueuesPointingToDevice(boolean showQueuesPointingToDevice);

  /**
   * May be null until pageBeginRender replaces it with an empty list.
   */
  public abstract @Nullable List<PrintReleaseDestinationSelectablePrinter> getDestinationPrintQueues();
  public abstract void setDestinationPrintQueues(List<PrintReleaseDestinationSelectablePrinter> destinationPrintQueues);

  /**
   * Read only in SINGLE_QUEUE mode, where it stands in for the multi-queue destination list.
   */
  public abstract @Nullable PrintReleaseDestinationSelectablePrinter getSingleDestinationPrinter();
  public abstract void setSingleDestinationPrinter(@Nullable PrintReleaseDestinationSelectablePrinter singleDestinationPrinter);

  public abstract @Nullable String getFindMeVirtualSourceQueueWarning();
  public abstract void setFindMeVirtualSourceQueueWarning(@Nullable String findMeVirtualSourceQueueWarning);
  public abstract String getLoadBalancedQueueWarning();
  public abstract void setLoadBalancedQueueWarning(@Nullable String loadBalancedQueueWarning);

  @Resource
  public void setPrinterListWarningMessageBuilder(PrinterListWarningMessageBuilder printerListWarningMessageBuilder) {
    this.printerListWarningMessageBuilder = printerListWarningMessageBuilder;
  }

  /**
   * Builds a new model on each call, with the enum labels localized for the component's current
   * locale.
   */
  public IPropertySelectionModel getExtDeviceReleaseToModel() {
    return new LocalizedEnumPropertySelectionModel(ExtDeviceReleaseTo.getEnumList(), getLocale());
  }

  public SelectablePrinterCategorizer<PrintReleaseDestinationSelectablePrinter> getDestinationQueueCategorizer(
      final ExtDeviceType deviceType) {

    return new SelectablePrinterCategorizer<PrintReleaseDestinationSelectablePrinter>() {
      @Override
      public Map<String, SelectablePrinterCategory<PrintReleaseDestinationSelectablePrinter>> categorize(
          final List<PrintReleaseDestinationSelectablePrinter> printers) {

        // Non-printer devices get two groups, with the others group unlabeled; printers and MFPs
        // also get a labeled suggested group, inserted between selected and others.
        boolean printableDevice = deviceType.isRepresentsPrinterOrMFP();

        // categoryIds and filters are parallel lists: the label at index i pairs with the
        // predicate at index i, so both inserts below must use the same index.
        List<SelectablePrinterCategoryIdLabel> categoryIds = new ArrayList<>(
            asList(
                of("selected", null),
                of("others", printableDevice ? getMessage(SELECT_OTHERS_CODE) : null))
        );
        // Later filters exclude selected printers, so a printer matches at most one filter; a
        // printer that is both suggested and selected lands only in the selected group, and on a
        // non-printer device a suggested, unselected printer matches none.
        List<Predicate<PrintReleaseDestinationSelectablePrinter>> filters = new ArrayList<>(
            asList(PrintReleaseDestinationSelectablePrinter::isSelected,
                    p -> !p.isSuggested() && !p.isSelected())
        );

        if (printableDevice) {
          categoryIds.add(1, of("suggested", getMessage(SELECT_SUGGESTED_CODE)));
          filters.add(1, (Predicate<PrintReleaseDestinationSelectablePrinterList.PrintReleaseDestinationSelectablePrinter>) p ->
              p.isSuggested() && !p.isSelected());
        }

        return applyCategories(printers, categoryIds, filters);
      }
    };
  }

  @Override
  public void pageBeginRender(PageEvent event) {

    // The rewind pass processes the submitted form, so state is reset only on a normal render.
    if (event.getRequestCycle().isRewinding()) {
      return;
    }

    // Guarantees the non-null list that getSelectedDestinationPrintQueues demands through
    // requireNonNull outside single-queue mode.
    if (getDestinationPrintQueues() == null) {
      setDestinationPrintQueues(new ArrayList<>());
    }

    setFindMeVirtualSourceQueueWarning(null);
  }

  /**
   * Returns true and stores a sanitized warning when find-me support is on and a selected source
   * is a virtual queue with none of its compatible redirect queues among the selected
   * destinations; every other path clears the warning and returns false. Example: a selected
   * virtual source compatible with queues 5 and 7, while only queue 9 is selected as a
   * destination, triggers the warning.
   */
  public boolean addVirtualQueueWarning(List<PrintReleaseSourceSelectablePrinter> sourcePrintQueues) {
    if (isFindMePrintingSupportEnabled()) {
      List<BasicPrinterWithAttributes> warningVirtualSourceQueues = sourcePrintQueues.stream()
          .filter(SelectableId::isSelected)
          .map(PrintReleaseSourceSelectablePrinter::getPrinter)
          .filter(this::areDestinationQueuesIncompatibleWithPrinter)
          .collect(Collectors.toList());

      if (!warningVirtualSourceQueues.isEmpty()) {
        setFindMeVirtualSourceQueueWarning(sanitizeHtmlContent(printerListWarningMessageBuilder
            .virtualQueueNoMatchWarning(this, warningVirtualSourceQueues)));
        return true;
      }
    }
    setFindMeVirtualSourceQueueWarning(null);
    return false;
  }

  /**
   * True only when find-me support is off and the given list holds a virtual queue; every entry
   * counts, selected or not, so the caller decides which queues to pass.
   */
  public boolean isUsingVirtualQueuesWithoutFindMe(List<PrintReleaseSourceSelectablePrinter> sourcePrintQueues) {
    if (!isFindMePrintingSupportEnabled()) {
      List<PrintReleaseSourceSelectablePrinter> selectedVirtualQueues = sourcePrintQueues.stream()
          .filter(PrintReleaseSourceSelectablePrinter::isVirtual)
          .toList();
      return !selectedVirtualQueues.isEmpty();
    }
    return false;
  }

  /**
   * Non-virtual printers are never reported. The selected destination IDs are rebuilt for each
   * printer checked.
   */
  private boolean areDestinationQueuesIncompatibleWithPrinter(BasicPrinterWithAttributes printer) {
    List<Long> selectedDestinationQueueIds = getSelectedDestinationPrintQueues().stream()
        .map(PrintReleaseDestinationSelectablePrinter::getId)
        .toList();
    return printer.isVirtualQueue() &&
        !printer.getCompatibleRedirectQueueIds().stream().anyMatch(selectedDestinationQueueIds::contains);
  }

  /**
   * In single-queue mode the result comes only from the single destination property, and is empty
   * when that is null; otherwise only entries flagged selected are returned, and the list must be
   * non-null.
   */
  public List<PrintReleaseDestinationSelectablePrinter> getSelectedDestinationPrintQueues() {
    if (SINGLE_QUEUE.equals(getExtDeviceReleaseTo())) {
      return getSingleDestinationPrinter() != null
          ? Collections.singletonList(getSingleDestinationPrinter())
          : Collections.emptyList();
    } else {
      return Objects.requireNonNull(getDestinationPrintQueues()).stream()
          .filter(SelectableId::isSelected)
          .collect(Collectors.toList());
    }

  }

  /**
   * Checks run in a fixed order and stop at the first failure, each posting one error and
   * returning true; false means the selection passed or find-me support is off. Both sides are
   * reduced to their distinct device types before comparison.
   */
  public boolean addErrorMessages(List<PrintReleaseSourceSelectablePrinter> selectedSourcePrinters) {
    BasePaperCutPage page = getPaperCutPage();
    if (isFindMePrintingSupportEnabled()) {
      if (getSelectedDestinationPrintQueues().isEmpty()) {
        page.addErrorMessage(page.getMessage(ERROR_NO_DEST_SELECTED_CODE));
        return true;
      }

      List<DeviceType> sourceQueueTypes = selectedSourcePrinters.stream()
          .map(PrintReleaseSourceSelectablePrinter::getDeviceType)
          .distinct()
          .collect(Collectors.toList());

      List<DeviceType> destinationQueueTypes = getSelectedDestinationPrintQueues().stream()
          .map(PrintReleaseDestinationSelectablePrinter::getDeviceType)
          .distinct()
          .collect(Collectors.toList());

      // With no source printers no type checks run, so destinations without sources pass.
      if (!sourceQueueTypes.isEmpty()
          && !destinationQueueTypes.isEmpty()) {
        // The direct-and-server mode requires both kinds on both sides instead of one uniform
        // kind.
        if (MULTIPLE_QUEUES_DIRECT_AND_SERVER.equals(getExtDeviceReleaseTo())) {
          return addErrorMessageDirectAndServer(page, sourceQueueTypes, destinationQueueTypes);
        } else {
          // Otherwise each side must be all direct or all server, then both sides together must be
          // one kind. Example: sources [direct] and destinations [server] pass the first two
          // checks, but together they hold two kinds, so ERROR_DIRECT_TO_SERVER_CODE is posted.
          if (!isConsistentQueueTypeSelection(sourceQueueTypes)) {
            logger.debug("Disallow incompatible queue selection to release from: {}", sourceQueueTypes);
            page.addErrorMessage(page.getMessage(ERROR_INCOMPATIBLE_SOURCE_CODE));
            return true;
          }
          if (!isConsistentQueueTypeSelection(destinationQueueTypes)) {
            logger.debug("Disallow incompatible queue selection to release to: {}", destinationQueueTypes);
            page.addErrorMessage(page.getMessage(ERROR_INCOMPATIBLE_DEST_CODE));
            return true;
          }
          if (!isConsistentPrintQueueTypeForRedirection(sourceQueueTypes, destinationQueueTypes)) {
            logger.debug("Disallow incompatible queue selection for redirection: {} => {}",
                sourceQueueTypes,
                destinationQueueTypes);
            // Sources are uniform by this point, so their first type gives the direction of the
            // redirection.
            if (isDirectPrintQueue(sourceQueueTypes.getFirst())) {
              page.addErrorMessage(page.getMessage(ERROR_DIRECT_TO_SERVER_CODE));
            } else {
              page.addErrorMessage(page.getMessage(ERROR_SERVER_TO_DIRECT_CODE));
            }
            return true;
          }
        }
      }
    }
    return false;
  }
  /**
   * Collects one part message for each kind missing on each side, up to four, and posts them as
   * one error after the ERROR_MISSING_QUEUE_TYPES text. Example: server-only sources with
   * destinations of both kinds give the header followed only by the missing direct source part.
   */
  private boolean addErrorMessageDirectAndServer(BasePaperCutPage page, List<DeviceType> sources, List<DeviceType> destinations) {
    List<String> missingQueues = new LinkedList<>();
    if (!containsServerPrintQueues(sources)) {
      missingQueues.add(page.getMessage(ERROR_MISSING_SOURCE_QUEUE_SERVER));
    }
    if (!containsDirectPrintQueues(sources)) {
      missingQueues.add(page.getMessage(ERROR_MISSING_SOURCE_QUEUE_DIRECT));
    }
    if (!containsServerPrintQueues(destinations)) {
      missingQueues.add(page.getMessage(ERROR_MISSING_DESTINATION_QUEUE_SERVER));
    }
    if (!containsDirectPrintQueues(destinations)) {
      missingQueues.add(page.getMessage(ERROR_MISSING_DESTINATION_QUEUE_DIRECT));
    }
    if (!missingQueues.isEmpty()) {
      page.addErrorMessage(page.getMessage(ERROR_MISSING_QUEUE_TYPES) + " " + String.join(", ", missingQueues));
      return true;
    }
    return false;
  }

  private boolean isConsistentPrintQueueTypeForRedirection(
      List<DeviceType> associatedPrintQueueTypes,
      List<DeviceType> releaseOnPrintQueueTypes) {

    // Maps each type to direct or not and requires exactly one distinct value; two empty lists
    // would give 0 and fail, but addErrorMessages calls this only with both lists non-empty.
    return Stream.concat(associatedPrintQueueTypes.stream(), releaseOnPrintQueueTypes.stream())
        .map(this::isDirectPrintQueue)
        .distinct()
        .count() == 1;
  }

  /**
   * An empty list passes, because allMatch is true on an empty stream.
   */
  private boolean isConsistentQueueTypeSelection(final List<DeviceType> queueTypes) {
    return queueTypes.stream().allMatch(this::isDirectPrintQueue) ||
        queueTypes.stream().noneMatch(this::isDirectPrintQueue);
  }

  /**
   * A queue is direct when its device type is a printer or virtual printer with queues; every
   * other type counts as a server queue.
   */
  private boolean isDirectPrintQueue(final DeviceType deviceType) {
    return deviceType.isPrinterWithQueues() || deviceType.isVirtualPrinterWithQueues();
  }

  private boolean isServerPrintQueue(final DeviceType deviceType) {
    return !isDirectPrintQueue(deviceType);
  }

  private boolean containsDirectPrintQueues(final List<DeviceType> queueTypes) {
    return queueTypes.stream().anyMatch(this::isDirectPrintQueue);
  }

  private boolean containsServerPrintQueues(final List<DeviceType> queueTypes) {
    return queueTypes.stream().anyMatch(this::isServerPrintQueue);
  }

  /**
   * Passes the load-balanced warning message through sanitizeHtmlContent, as
   * addVirtualQueueWarning does with its warning.
   */
  public String getLoadBalancedQueueWarningContent () {
    String rawLabel = getMessage("load-balanced-queue-warning.content");
    return sanitizeHtmlContent(rawLabel);
  }
}

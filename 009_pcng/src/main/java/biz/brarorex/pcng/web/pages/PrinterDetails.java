/*
 * Backs the Tapestry page that shows and edits one print queue or external device. pageBeginRender
 * reloads the printer by id and copies its stored attributes into abstract page properties that
 * the form binds to. summaryFormSubmit validates those properties and writes them back into the
 * printer's attribute map before saving through the printer manager. The displayed printer id is
 * recorded on every non-rewind render and compared on submit, so a form posted from another
 * browser window is rejected instead of being saved over a different printer. Other listeners
 * refresh toner, reset counts, enable, delete, rename and copy settings, and getters supply
 * selection models, tab flags and a 30-day usage chart.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.FaxCostModel;
import biz.brarorex.pcng.domain.PrintActionOnFailureEnum;
import biz.brarorex.pcng.domain.PrintReconnectChargeEnum;
import biz.brarorex.pcng.domain.PrintReconnectLogUserEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.ScanCostModel;
import biz.brarorex.pcng.domain.TonerInformation;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.HardwareCheckAdjustMode;
import biz.brarorex.pcng.domain.printer.WatermarkGrayLevelEnum;
import biz.brarorex.pcng.domain.printer.WatermarkParams;
import biz.brarorex.pcng.domain.printer.WatermarkPositionEnum;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.DevicePriceLine;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceType;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterTonerManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.AccountSelectionMode;
import biz.brarorex.pcng.web.components.SelectablePrinterList.SelectablePrinter;
import biz.brarorex.pcng.web.components.TabPanel;
import biz.brarorex.pcng.web.services.IChartProvider;
import biz.brarorex.pcng.web.util.ChartUtils;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.PrinterSelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Lists;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Summary Printer Details page
 */
public abstract class PrinterDetails extends BasePaperCutPage implements PageRenderListener {

    private static final Log logger = LogFactory.getLog(PrinterDetails.class);

    public static final String PAGE_NAME = "PrinterDetails";

    /**
     * Picks the right needed to open the page from the kind of printer shown: devices need the
     * devices-section right and everything else needs the printers-section right. A null printer
     * falls through to the printers-section right.
     */
    public AccessRightList getPageAccessRights() {
        Printer p = getPrinter();
        if (p != null && p.isExternalDevice()) {
            return new AccessRightList(AccessRight.CanAccessDevicesSection);
        }
        return new AccessRightList(AccessRight.CanAccessPrintersSection);
    }

    /**
     * Tapestry supplies the implementations of this abstract page's service getters and persistent
     * property accessors at runtime, so none of the abstract members below have bodies here.
     */
    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract ExtDeviceManager getExtDeviceManager();

    public abstract PrinterManager getPrinterManager();

    public abstract PrinterTonerManager getPrinterTonerManager();

    public abstract AccountManager getAccountManager();

    public abstract WebPrintManager getWebPrintManager();

    public abstract UserManager getUserManager();

    // ID of the displayed printer (to prevent editing wrong printer when multiple browser windows are open)
    public abstract long getDisplayedPrinterId();

    public abstract void setDisplayedPrinterId(long id);

    /**
     * The printer under edit. pageBeginRender replaces it with a freshly loaded copy whenever
     * there are no error messages, and several listeners swap it for the printer named in the
     * request's service parameters.
     */
    public abstract Printer getPrinter();

    public abstract void setPrinter(Printer p);

    /**
     * summaryFormSubmit compares this value with "CANCEL" and "OK". Any other value saves the
     * changes and leaves this page showing.
     */
    public abstract String getSelectedButton();

    /**
     * On save, any value other than NOT_DISABLED disables the printer until the date derived from
     * the chosen period.
     */
    public abstract DisableUntilPeriodEnum getDisableUntil();

    /**
     * PHYSICAL or VIRTUAL, set from the printer on render. On save a null value is treated the
     * same as not virtual.
     */
    public abstract QueueType getQueueType();

    public abstract void setQueueType(QueueType queueType);

    /**
     * Candidate redirect targets for a virtual queue, each built as selected on render. Only the
     * entries still selected are saved as compatible redirect queue ids.
     */
    public abstract List<SelectablePrinter> getCanForwardTo();

    public abstract void setCanForwardTo(List<SelectablePrinter> chkCanForwardTo);

    /**
     * Set on render only when exactly one compatible redirect queue exists, so that queue is
     * pre-selected for printer preferences.
     */
    public abstract Printer getCanForwardToSingle();

    public abstract void setCanForwardToSingle(Printer forwardToPrinter);

    /**
     * Loaded from "redirect.target-overrides-settings" and written back only when the queue type
     * on save is virtual.
     */
    public abstract boolean isTargetOverridesSettings();

    public abstract void setTargetOverridesSettings(boolean b);

    /**
     * Split view of the printer's ReleaseMode: false stands for ReleaseMode.DISABLED, and true
     * means getReleaseStationMode holds the mode that will be saved.
     */
    public abstract boolean getReleaseStationEnabled();

    public abstract void setReleaseStationEnabled(boolean b);

    public abstract ReleaseMode getReleaseStationMode();

    public abstract void setReleaseStationMode(ReleaseMode releaseMode);

    /**
     * True on render when the "charge-rates" attribute is non-blank. When false on save, that
     * attribute is cleared.
     */
    public abstract boolean isEnableChargeRates();

    public abstract void setEnableChargeRates(boolean b);

    /**
     * True on render when the device has at least one release-on printer id. When false on save,
     * the release-on ids are set to null.
     */
    public abstract boolean isFindMePrintingSupportEnabled();

    public abstract void setFindMePrintingSupportEnabled(boolean b);

    /**
     * SINGLE_QUEUE when the device releases to exactly one queue and MULTIPLE_QUEUES when it
     * releases to more. Read on save only while find-me printing is enabled.
     */
    public abstract ExtDeviceReleaseTo getExtDeviceReleaseTo();

    public abstract void setExtDeviceReleaseTo(ExtDeviceReleaseTo extDevRelease);

    public abstract BasicPrinter getExtDeviceReleaseToSingle();

    public abstract void setExtDeviceReleaseToSingle(BasicPrinter printer);

    public abstract List<SelectablePrinter> getExtDeviceReleaseToMultiple();

    public abstract void setExtDeviceReleaseToMultiple(List<SelectablePrinter> simplePrinters);

    /**
     * Loaded only for device types that use price lines, and saved back into the printer unchanged
     * on submit.
     */
    public abstract List<DevicePriceLine> getDevicePriceLines();

    public abstract void setDevicePriceLines(List<DevicePriceLine> lines);

    // The flag indicating if simple or advanced scanner pricing model used
    public abstract void setScanCostModelAdvanced(boolean b);

    /**
     * Derived on render from the stored scan cost model: a volume page limit above zero means
     * advanced.
     */
    public abstract boolean isScanCostModelAdvanced();

    // Used both in simple cost and in advanced cost model
    public abstract double getScanCostPerPage();

    public abstract void setScanCostPerPage(double cost);

    // Relevant only in advanced cost model
    public abstract double getScanCostAfterThreshold();

    public abstract void setScanCostAfterThreshold(double cost);

    /**
     * In the simple model this shows 1, because the stored volume page limit is 0 and the save
     * ignores this field in that case.
     */
    public abstract int getScanPageCountThreshold();

    public abstract void setScanPageCountThreshold(int i);

    // The flag indicating if simple or advanced fax pricing model used
    public abstract void setFaxCostModelAdvanced(boolean b);

    public abstract boolean isFaxCostModelAdvanced();

    // Used both in simple cost and in advanced cost model
    public abstract double getFaxCostPerPage();

    public abstract void setFaxCostPerPage(double pricePerPage);

    // Relevant only in advanced cost model
    public abstract double getFaxCostAfterThreshold();

    public abstract void setFaxCostAfterThreshold(double cost);

    public abstract int getFaxPageCountThreshold();

    public abstract void setFaxPageCountThreshold(int pageCount);

    /**
     * Printers whose queues the device is associated with. On save the ids of the selected entries
     * replace the stored association list.
     */
    public abstract List<SelectablePrinter> getAssociatedPrinters();

    public abstract void setAssociatedPrinters(List<SelectablePrinter> al);

    /**
     * Loaded from and saved through the external device manager, and validated for the device type
     * before saving.
     */
    public abstract AuthenticationOptions getDeviceAuthenticationOptions();

    public abstract void setDeviceAuthenticationOptions(AuthenticationOptions opt);

    // The device type, NULL if not device
    public abstract void setDeviceType(ExtDeviceType deviceType);

    public abstract ExtDeviceType getDeviceType();

    /**
     * Colour detection mode captured at render time. After a save, a difference from the printer's
     * current mode triggers a print provider configuration refresh.
     */
    public abstract void setPreviousColorDetectionMode(PrinterColorDetectionMode previousColorDetectionMode);

    public abstract PrinterColorDetectionMode getPreviousColorDetectionMode();

    /**
     * True when either the personal or the shared no-popup charge override is stored for the
     * printer.
     */
    public abstract boolean getOverrideNoPopup();

    public abstract void setOverrideNoPopup(boolean b);

    public abstract String getOverrideChargeSharedAccountName();

    public abstract void setOverrideChargeSharedAccountName(String s);

    /**
     * Holds "PERSONAL" or "SHARED", matching the values offered by getAlwaysChargeModel.
     */
    public abstract String getOverrideChargeType();

    public abstract void setOverrideChargeType(String s);

    /**
     * Comma-separated printer group names: built sorted on render and parsed by
     * createPrinterGroupNameList on save.
     */
    public abstract String getPrinterGroupsString();

    public abstract void setPrinterGroupsString(String pgString);
    /**
     * Compared on save with the "alternate-id" attribute and, when it differs, written through the
     * printer manager so uniqueness can be checked.
     */
    public abstract String getAlternateId();
    public abstract void setAlternateId(String s);

    /**
     * Written to "archiving.enabled" only when archiving settings are shown for this printer.
     */
    public abstract boolean isArchivingEnabled();
    public abstract void setArchivingEnabled(boolean b);

    /**
     * When false on save, only the enabled flag is written and the other stored watermark values
     * are left as they were.
     */
    public abstract boolean isWatermarkEnabled();

    public abstract void setWatermarkEnabled(boolean b);

    public abstract String getWatermarkText();

    public abstract void setWatermarkText(String s);

    public abstract int getWatermarkFontSize();

    public abstract void setWatermarkFontSize(int i);

    public abstract WatermarkGrayLevelEnum getWatermarkGrayLevel();

    public abstract void setWatermarkGrayLevel(WatermarkGrayLevelEnum value);

    public abstract WatermarkPositionEnum getWatermarkPosition();

    public abstract void setWatermarkPosition(WatermarkPositionEnum value);

    /**
     * FROM_RIGHT is stored as true in "watermark.position-direction-x" and FROM_LEFT as false.
     */
    public abstract WatermarkXDirectionEnum getWatermarkDirectionOverrideX();

    public abstract void setWatermarkDirectionOverrideX(WatermarkXDirectionEnum value);

    public abstract WatermarkYDirectionEnum getWatermarkDirectionOverrideY();

    public abstract void setWatermarkDirectionOverrideY(WatermarkYDirectionEnum value);

    /**
     * Custom watermark offset in millimetres, defaulting to 25. A null value makes the save fail
     * with a format error.
     */
    public abstract Integer getWatermarkPositionOverrideX();

    public abstract void setWatermarkPositionOverrideX(Integer value);

    public abstract Integer getWatermarkPositionOverrideY();

    public abstract void setWatermarkPositionOverrideY(Integer value);

    /**
     * How the queue behaves on failure. For virtual queues without the override it is forced to
     * HOLD on save.
     */
    public abstract PrintActionOnFailureEnum getActionOnFailure();

    public abstract void setActionOnFailure(PrintActionOnFailureEnum value);

    /**
     * Only true on render for virtual queues whose "fail.virtual-queue.override" attribute is set.
     */
    public abstract boolean getFailureModeVirtualQueueOverride();

    public abstract void setFailureModeVirtualQueueOverride(boolean b);

    /**
     * Who pays for replayed jobs. It is read from attributes only when the failure action is
     * PRINT_NEW_WITH_REPLAY.
     */
    public abstract PrintReconnectChargeEnum getReconnectCharge();

    public abstract void setReconnectCharge(PrintReconnectChargeEnum value);

    public abstract PrintReconnectLogUserEnum getReconnectLogUserType();

    public abstract void setReconnectLogUserType(PrintReconnectLogUserEnum value);

    public abstract String getReconnectSharedAccount();

    public abstract void setReconnectSharedAccount(String acct);

    /**
     * User name that replayed jobs are logged against when the log-user mode is USER_OVERRIDE. It
     * must name an existing user to save.
     */
    public abstract String getReconnectLogUserText();

    public abstract void setReconnectLogUserText(String value);

    /**
     * Toggling this changes whether the print provider configuration is marked as updated on save.
     */
    public abstract boolean isHardwareCheckEnabled();

    public abstract void setHardwareCheckEnabled(boolean b);

    public abstract HardwareCheckAdjustMode getHardwareCheckAdjustMode();

    public abstract void setHardwareCheckAdjustMode(HardwareCheckAdjustMode v);

    public abstract boolean getHardwareCheckOnlyAdjustIfLess();

    public abstract void setHardwareCheckOnlyAdjustIfLess(boolean b);

    /**
     * Records on render whether both the admin username and the admin password were stored. A save
     * only warns about starting monitoring when they were not.
     */
    public abstract boolean isDeviceAdminDetailsPreviouslyDefined();

    public abstract void setDeviceAdminDetailsPreviouslyDefined(boolean b);


    /**
     * Runs before every render, including the rewind that binds a submitted form. It first reloads
     * the printer unless errors are pending, then, on a normal render only, fills every form
     * property from the printer, and finally records the displayed id for the concurrent-edit
     * check in summaryFormSubmit.
     */
    public void pageBeginRender(PageEvent pageEvent) {
        logger.debug("pageBeginRender: PrinterDetails");

        // When the previous submit left error messages, the in-memory printer is kept as edited,
        // so the form re-renders the user's input instead of database values.
        if (getErrorMessages().size() == 0) {
            // Get the printer under edit
            Printer p = getPrinterManager().getPrinterById(getPrinter().getId());

            // Lazy loading - load all props and attribs
            // that might be used in presentation layer
            p.getAttributes();
            p.getPrinterGroups().size();

            // During a rewind this freshly loaded printer is the object the submitted form values
            // get bound into.
            setPrinter(p);
            if (pageEvent.getRequestCycle().isRewinding()) {
                getUserManager().clearSession();
            }
        }

        // Initialize the form data
        if (!pageEvent.getRequestCycle().isRewinding() && getErrorMessages().size() == 0) {
            // Form initialisation is skipped during rewind, because the submitted values must not
            // be overwritten by stored ones.
            Printer p = getPrinter();

            // Security check
            if (!canAccessPrinter(p)) {
                logger.debug("Access to printer display page denied as admin is restricted to a subgroup of printers");
                IPage accessDeniedPage = getRequestCycle().getPage("ErrorAccessDenied");
                WebUtils.redirectToPage(accessDeniedPage);
            }

            Attributes attr = p.getAttributes();

            // Cost adjustment
            String chargeRates = attr.getLongString("charge-rates", "");
            // Only the presence of charge rates is derived here; the rate text itself stays in the
            // attribute and is parsed only on save.
            setEnableChargeRates(StringUtils.isNotBlank(chargeRates));

            // Kept for comparison after save, since the printer object itself will carry any new
            // mode by then.
            setPreviousColorDetectionMode(p.getColorDetectionMode());

            // Release station
            ReleaseMode releaseMode = p.getReleaseStationMode();
            // Example: a stored mode of STANDARD gives enabled=true with mode STANDARD; DISABLED
            // gives enabled=false and keeps DISABLED as the mode.
            setReleaseStationEnabled(releaseMode != ReleaseMode.DISABLED);
            setReleaseStationMode(releaseMode);

            // Alternate ID
            setAlternateId(attr.getString("alternate-id", ""));

            // User level settings
            boolean overrideChargePersonal = attr.getBoolean("override-no-popup-charge-personal", false);
            boolean overrideChargeShared = attr.getBoolean("override-no-popup-charge-shared", false);
            // Example: personal=false and shared=true gives override on with type SHARED; both
            // false gives override off with type PERSONAL.
            setOverrideNoPopup(overrideChargePersonal || overrideChargeShared);
            setOverrideChargeType(overrideChargeShared ? "SHARED" : "PERSONAL");
            // A shared override is shown only if its stored account id is positive and resolves to
            // a non-blank name. Otherwise the form falls back to override off with PERSONAL.
            if(getOverrideNoPopup() && overrideChargeShared) {
                long sharedId = attr.getLong("override-no-popup-charge-shared-id", -1);
                String name = "";
                if(sharedId > 0) {
                    name = AccountSelectionMode.loadSharedAccountName(getAccountManager(), sharedId);
                }
                if(StringUtils.isBlank(name)) {
                    setOverrideNoPopup(false);
                    setOverrideChargeType("PERSONAL");
                } else {
                    setOverrideChargeSharedAccountName(name);
                }
            }

            if (p.isExternalDevice()) {
                // External printers
                Attributes attrs = getPrinter().getAttributes();
                // The device type drives most device-only behaviour on this page, and it is stored
                // in a page property below so the getters can use it without a lookup.
                ExtDeviceType dt = getExtDeviceManager().getDeviceType(p.getDeviceType());

                // Device pricing
                if (dt.isUsesPriceLine()) {
                    setDevicePriceLines(getExtDeviceManager().getExtDevicePriceLines(p.getId()));
                }

                // Scanner pricing
                setScanCostModelAdvanced(p.getScanCostModel().getVolumePageLimit() > 0);
                // Example: a stored limit of 100 with cost 0.05 and volume cost 0.03 shows
                // advanced 0.05 for the first 100 pages and then 0.03; a limit of 0 shows the
                // simple model.
                if (isScanCostModelAdvanced()) {
                    // Advanced scan cost model
                    setScanCostPerPage(p.getScanCostModel().getCostPerPage());
                    setScanCostAfterThreshold(p.getScanCostModel().getVolumeCostPerPage());
                    setScanPageCountThreshold(p.getScanCostModel().getVolumePageLimit());
                } else {
                    // Simple scan cost model
                    setScanCostPerPage(p.getScanCostModel().getVolumeCostPerPage()); // we do "volume" because it is there
                                                                                     // for compatibility
                    setScanCostAfterThreshold(p.getScanCostModel().getVolumeCostPerPage());
                    // Placeholder threshold for the simple model, so the advanced fields hold
                    // sensible values if the user switches model.
                    setScanPageCountThreshold(1);
                }

                // Fax Cost
                setFaxCostModelAdvanced(p.getFaxCostModel().getVolumePageLimit() > 0);
                // Same mapping as the scan model: a positive volume page limit selects advanced,
                // otherwise the volume cost is shown as the single per-page price.
                if (isFaxCostModelAdvanced()) {
                    // Advanced fax cost model
                    setFaxCostPerPage(p.getFaxCostModel().getCostPerPage());
                    setFaxCostAfterThreshold(p.getFaxCostModel().getVolumeCostPerPage());
                    setFaxPageCountThreshold(p.getFaxCostModel().getVolumePageLimit());
                } else {
                    // Simple fax cost model
                    setFaxCostPerPage(p.getFaxCostModel().getVolumeCostPerPage()); // we do "volume" because it is there
                    // for compatibility
                    setFaxCostAfterThreshold(p.getFaxCostModel().getVolumeCostPerPage());
                    setFaxPageCountThreshold(1);
                }

                // The device type
                setDeviceType(dt);

                // Authentication options are held apart from the printer object and saved
                // separately through the device manager.
                setDeviceAuthenticationOptions(getExtDeviceManager().getAuthenticationOptions(p.getId()));

                // External devices have association with real printers queues for tracking/autorelease
                List<Long> associatedPrinterIds = p.getExtDeviceAssociatedPrinterIds();
                // Every associated printer is built as already selected, so unticking one removes
                // it from the association on save.
                List<Printer> associatedPrinters = getPrinterManager().getPrintersByIds(associatedPrinterIds);
                List<SelectablePrinter> associatedSelectablePrinters = SelectablePrinter
                        .createSelectedList(associatedPrinters, getLocale());
                setAssociatedPrinters(associatedSelectablePrinters);

                // External devices can re-send to real physical printer queues for printing
                List<Long> extDeviceReleasesOnIds = p.getExtDeviceReleasesOnIds();
                // With no release-on ids, find-me printing is off and an empty multi-select list
                // is supplied so the form still has something to bind to.
                if (extDeviceReleasesOnIds.size() == 0) {
                    setFindMePrintingSupportEnabled(false);
                    setExtDeviceReleaseToMultiple(new ArrayList<SelectablePrinter>(0));
                } else {
                    setFindMePrintingSupportEnabled(true);

                    // Populate the chooser with physical printer queues
                    if (extDeviceReleasesOnIds.size() == 1) {
                        // With exactly one id, the single-queue chooser is pre-filled from a basic
                        // printer lookup.
                        long id = extDeviceReleasesOnIds.iterator().next();
                        setExtDeviceReleaseToSingle(getPrinterManager().getBasicPrinterById(id));
                        setExtDeviceReleaseTo(ExtDeviceReleaseTo.SINGLE_QUEUE);
                    } else {
                        setExtDeviceReleaseTo(ExtDeviceReleaseTo.MULTIPLE_QUEUES);
                    }

                    // Handle the configuration for all possible printers
                    List<SelectablePrinter> sps = new ArrayList<SelectablePrinter>(extDeviceReleasesOnIds.size());
                    // Ids whose printer is missing or deleted are dropped, so saving in
                    // multiple-queue mode removes them from the stored list.
                    for (Long id : extDeviceReleasesOnIds) {
                        Printer pr = getPrinterManager().getPrinterById(id);
                        if (pr != null && !pr.isDeleted()) {
                            sps.add(new SelectablePrinter(pr, true, getLocale()));
                        }
                    }
                    setExtDeviceReleaseToMultiple(sps);
                }

                // Admin credentials
                if (isDeviceNeedsAdminLogin()) {
                    // A warning is shown when either the admin username or the admin password is
                    // blank. The stored password is never put into the form.
                    if (StringUtils.isBlank(attrs.getString("ext-device.admin.username", null)) ||
                        StringUtils.isBlank(attrs.getString("ext-device.admin.password", null))) {

                        // System does not show stored password
                        setDeviceAdminDetailsPreviouslyDefined(false);

                        addWarningMessage(getMessage("ext-device-no-admin-user-pass"));
                    } else {
                        setDeviceAdminDetailsPreviouslyDefined(true);
                    }
                }
            } else {
                // print queues
                setDeviceType(null);

                // For print queues the redirect targets come from the compatible redirect queue
                // ids, whether or not the queue is currently virtual.
                List<Long> allowedIds = p.getCompatibleRedirectQueueIds();

                // One forwarding queue - pre-select it to set printer preferences
                if (allowedIds.size() == 1) {
                    // Pre-selection happens only for exactly one target; with zero or several, the
                    // single chooser stays unset.
                    long id = allowedIds.iterator().next();
                    setCanForwardToSingle(getPrinterManager().getPrinterById(id));
                }

                List<SelectablePrinter> sps = new ArrayList<SelectablePrinter>(allowedIds.size());
                // Deleted printers are skipped, so they disappear from the compatible list on the
                // next save.
                for (Printer pr : getPrinterManager().getPrintersByIds(allowedIds)) {
                    if (pr.isDeleted()) {
                        continue;
                    }
                    sps.add(new SelectablePrinter(pr, true, getLocale()));
                }

                setCanForwardTo(sps);

                // Hold release
                setActionOnFailure(p.getActionOnFailure());
                // The override flag is shown only for virtual queues. For physical queues it reads
                // false whatever the attribute holds.
                setFailureModeVirtualQueueOverride(p.isVirtualQueue()
                        && attr.getBoolean("fail.virtual-queue.override", false));
                // Defaults are set before the mode check so both selectors have values even when
                // the failure action is not replay.
                setReconnectCharge(PrintReconnectChargeEnum.DEFAULT);
                setReconnectLogUserType(PrintReconnectLogUserEnum.USER_FROM_PRINT_QUEUE);

                if (getActionOnFailure() == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY) {
                    // charging
                    setReconnectCharge((PrintReconnectChargeEnum) attr.getEnum("fail.reconnect.charge-to",
                            PrintReconnectChargeEnum.DEFAULT));
                    // A shared-account charge whose account id does not resolve to a name falls
                    // back to DEFAULT charging in the form.
                    if (getReconnectCharge() == PrintReconnectChargeEnum.SHARED_ACCOUNT) {
                        long sharedId = attr.getLong("fail.reconnect.shared-acct-id", -1);
                        String name = "";
                        if (sharedId > 0) {
                            name = AccountSelectionMode.loadSharedAccountName(getAccountManager(), sharedId);
                        }
                        setReconnectSharedAccount(AccountSelectionMode.loadSharedAccountName(getAccountManager(),
                                sharedId));
                        if (StringUtils.isBlank(name)) {
                            setReconnectCharge(PrintReconnectChargeEnum.DEFAULT);
                        } else {
                            setReconnectSharedAccount(name);
                        }
                    }

                    // job logging
                    setReconnectLogUserType((PrintReconnectLogUserEnum) attr.getEnum("fail.reconnect.log-user-mode",
                            PrintReconnectLogUserEnum.USER_FROM_PRINT_QUEUE));
                    // A USER_OVERRIDE mode with a blank stored user name falls back to the print
                    // queue's user.
                    if (getReconnectLogUserType() == PrintReconnectLogUserEnum.USER_OVERRIDE) {
                        String userName = attr.getString("fail.reconnect.log-user-name", "");
                        if (StringUtils.isBlank(userName)) {
                            setReconnectLogUserType(PrintReconnectLogUserEnum.USER_FROM_PRINT_QUEUE);
                        } else {
                            setReconnectLogUserText(userName);
                        }
                    }

                }

                // Hardware check
                setHardwareCheckEnabled(attr.getBoolean("hw-check.enabled", false));
                // Both hardware-check settings are loaded even when the check is disabled, so
                // enabling it shows the stored or default mode.
                setHardwareCheckAdjustMode((HardwareCheckAdjustMode) attr.getEnum("hw-check.adjust-mode",
                        HardwareCheckAdjustMode.DONT_ADJUST));
                setHardwareCheckOnlyAdjustIfLess(attr.getBoolean("hw-check.auto-adjust.only-if-less", true));

            }

            // Queue type and the redirect flag are set for devices too, although the device save
            // path does not read them.
            setQueueType(p.isVirtualQueue() ? QueueType.VIRTUAL : QueueType.PHYSICAL);
            setTargetOverridesSettings(attr.getBoolean("redirect.target-overrides-settings", false));

            // Must run after setPrinter above, because it reads groups from the current page
            // printer.
            populatePrinterGroupString();

            // Watermarks
            setWatermarkEnabled(attr.getBoolean("watermark.enabled", false));
            // Defaults: watermark text from the page message catalogue, size 8, MEDIUM grey,
            // BOTTOM position.
            setWatermarkText(attr.getString("watermark.text", getMessage("watermark-text-default")));
            setWatermarkFontSize(attr.getInteger("watermark.font-size", 8)); // TODO: not hard code
            setWatermarkGrayLevel((WatermarkGrayLevelEnum) attr.getEnum("watermark.gray-level",
                    WatermarkGrayLevelEnum.MEDIUM));
            setWatermarkPosition((WatermarkPositionEnum) attr.getEnum("watermark.position",
                    WatermarkPositionEnum.BOTTOM));
            // Direction flags default to false, which maps to FROM_LEFT and FROM_BOTTOM.
            setWatermarkDirectionOverrideX(attr.getBoolean("watermark.position-direction-x", false)
                    ? WatermarkXDirectionEnum.FROM_RIGHT : WatermarkXDirectionEnum.FROM_LEFT);
            setWatermarkDirectionOverrideY(attr.getBoolean("watermark.position-direction-y", false)
                    ? WatermarkYDirectionEnum.FROM_TOP : WatermarkYDirectionEnum.FROM_BOTTOM);
            // These keys, spelt with "overrride", must match the keys written in
            // summaryFormSubmit, or the saved offsets would not be read back.
            setWatermarkPositionOverrideX(attr.getInteger("watermark.position-overrride-x", 25));
            setWatermarkPositionOverrideY(attr.getInteger("watermark.position-overrride-y", 25));

            // Archiving settings
            setArchivingEnabled(attr.getBoolean("archiving.enabled", true));

        }

        // To check for concurrent modifications
        if (!pageEvent.getRequestCycle().isRewinding()) {
            // Recorded on every normal render, even when errors are pending, so the id matches the
            // printer whose form was sent to the browser.
            setDisplayedPrinterId(getPrinter().getId());
        }
    }

    /**
     * Builds the display string from the current printer's groups. Example: groups "lab", "Admin",
     * "office" become "Admin, lab, office" after the case-insensitive sort.
     */
    private void populatePrinterGroupString() {
        // Setup the printer groups string
        List<String> pgList = new ArrayList<String>(getPrinter().getPrinterGroups().size());
        for (PrinterGroup pg : getPrinter().getPrinterGroups()) {
            pgList.add(pg.getDisplayName());
        }
        Collections.sort(pgList, String.CASE_INSENSITIVE_ORDER);
        setPrinterGroupsString(StringUtils.join(pgList, ", "));
    }

    /**
     * Null-safe form used by getters that can run before a printer is set.
     */
    public boolean isExternalDevice() {
        Printer p = getPrinter();
        return p != null && p.isExternalDevice();
    }

    /**
     * Devices use their own title message; print queues keep the superclass title.
     */
    public String getPageTitle() {
        return isExternalDevice() ? getMessage("title-device") : super.getPageTitle();
    }

    // =========================================================================
    // Prettier title
    //
    public String getNameForTitle() {
        // Remove the "device\" prefix
        if (isExternalDevice()) {
            // Example: a device named "device\Lobby" is shown as "Lobby", while a device name
            // without that prefix is shown unchanged.
            String fullName = getPrinter().getDisplayName();
            String devicePrefix = "device\\";
            if (fullName.startsWith(devicePrefix)) {
                return fullName.substring(devicePrefix.length());
            } else {
                return fullName;
            }
        } else {
            return getPrinter().getDisplayableName(getLocale());
        }
    }

    /**
     * Section key that follows the printer kind, the same split used for the access rights and
     * parent list page.
     */
    public String getSectionName() {
        return isExternalDevice() ? "extdevices" : "printers";
    }

    /**
     * A single crumb pointing back to the list page for this printer kind.
     */
    public List<String> getPageCrumbs() {
        ArrayList<String> l = new ArrayList<String>(1);
        l.add(getParentListPage());
        return l;
    }

    /**
     * Also the page that cancel, OK, delete and concurrent-edit errors return to.
     */
    public String getParentListPage() {
        if (!isExternalDevice()) {
            return "PrinterList";
        } else {
            return "DeviceList";
        }
    }

    /**
     * Helper function to judge if the user can edit the printer.
     */
    private boolean canEdit() {
        // Checks only the role right for the printer kind. Unlike canEditPrinter it does not check
        // subgroup access.
        AccessRightList rights = getPaperCutVisit().getAccessRights();

        return getPrinter().isExternalDevice()
                ? rights.hasAccessRight(AccessRight.CanEditDevices)
                : rights.hasAccessRight(AccessRight.CanEditPrinters);

    }

    /**
     * Helper function to judge if the user can edit the given printer, including subgroup access.
     */
    private boolean canEditPrinter(Printer p) {
        // Combines the role right for the given printer's kind with canAccessPrinter, so an admin
        // limited to a subgroup cannot edit printers outside it.
        AccessRightList rights = getPaperCutVisit().getAccessRights();
        boolean hasRight = p.isExternalDevice()
                ? rights.hasAccessRight(AccessRight.CanEditDevices)
                : rights.hasAccessRight(AccessRight.CanEditPrinters);
        return hasRight && canAccessPrinter(p);
    }


    // =========================================================================
    // Tabs
    //
    public List<String> getTabLabels() {
        // The label order is the tab index order: showTab, getTabEnabledStatus and
        // getTabVisibleStatus all rely on summary=0 through advanced=6.
        List<String> l = new ArrayList<String>();
        l.add(getMessages().getMessage("tab-summary"));
        l.add(getMessages().getMessage("tab-advanced-charging"));
        l.add(getMessages().getMessage("tab-filters"));
        l.add(getMessages().getMessage("tab-script"));
        l.add(getMessages().getMessage("tab-job-log"));
        l.add(getMessages().getMessage("tab-stats"));
        l.add(getMessages().getMessage("tab-advanced"));
        return l;
    }

    /**
     * Get a message displaying the date the printer went into error status if the printer is in an error state.
     *
     * @return message if printer in error, empty otherwise
     */
    public String getInErrorSinceMsg() {
        // Returns an empty string unless the printer status is an error code.
        if (!getPrinter().getStatus().isErrorCode()) {
            return "";
        }

        Date printerStatusLastChanged = new Date(getPrinter().getStatusLastChangedTime());

        String inErrorSince;
        // Example: an error that started today shows only its time, while one from an earlier day
        // shows both date and time.
        if (DateTimeUtils.isToday(printerStatusLastChanged)) {
            inErrorSince = formatTime(printerStatusLastChanged);
        } else {
            inErrorSince = formatDateTime(printerStatusLastChanged);
        }
        return format("in-error-since", inErrorSince);
    }

    /**
     * @return CSS string for toner display
     */
    public String getTonerStatusStyle() {
        // Both thresholds come from configuration and are passed to the toner information, which
        // chooses the status.
        double veryLowThreshold = getConfigManager().getDouble("toner.very-low-threshold");
        double lowThreshold = getConfigManager().getDouble("toner.low-threshold");

        TonerInformation.TonerStatus s = getPrinter().getTonerInfo().getTonerStatus(veryLowThreshold, lowThreshold);

        // Very low and low statuses each get their own inline colour style. Every other status
        // gets no style.
        switch (s) {
        case VeryLow:
            return "color: #CC0000;";
        case Low:
            return "color: #957700;";
        default:
            return "";
        }
    }

    /**
     * Get a message to describe the last time the toner was updated
     *
     * @return message if the last update time is known, empty otherwise
     */
    public String getTonerLastUpdatedMessage() {
        // A missing "toner.last-updated" date gives an empty message instead of an error.
        Date d = getPrinter().getAttributes().getDate("toner.last-updated", null);

        if (d == null) {
            return "";
        } else {
            return format("toner-last-updated", formatDateTime(d));
        }
    }

    /**
     * Update the toner levels
     */
    public void updateToner(IRequestCycle cycle) {
        // Starts the update request and reports that it has started. The new levels are not shown
        // until a later render.
        getPrinterTonerManager().requestTonerUpdate(getPrinter(), true);
        addStatusMessage(getMessage("toner-update-started"));
    }

    /**
     * Detects if the device needs admin login
     *
     * @return true if the device needs admin login, otherwise false.
     */
    public boolean isDeviceNeedsAdminLogin() {
        // Calls the device type without a null check, so callers must use it only for external
        // devices; print queues have a null device type.
        return getDeviceType().isNeedsAdminLogin();
    }

    // =========================================================================
    // Redirects from other pages, etc
    //

    /**
     * Shows the printer edit page within this multi topic page.
     */
    public void editPrinter(long id, int selectedTab) {
        // Sets both the displayed id and the printer together so the concurrent-edit check passes
        // for this printer, then re-activates the page on the chosen tab.
        Printer p = getPrinterManager().getPrinterById(id);
        setDisplayedPrinterId(id);
        setPrinter(p);
        showTab(selectedTab);
        // Reset current page
        getRequestCycle().activate(this);
    }

    // =========================================================================
    // Selection models
    //
    public IPropertySelectionModel getReleaseModeModel() {
        // DISABLED is left out because the release station checkbox already stands for it.
        return new LocalizedEnumPropertySelectionModel(Arrays.asList(new ReleaseMode[] { ReleaseMode.STANDARD,
                ReleaseMode.MANAGER_ONLY }), getLocale());
    }

    // =========================================================================
    // External device enabled/disabled check boxes
    //
    public Set<ExtDeviceFunction> getSupportedFunctions() {
        // Uses the device type without a null check, so this is only valid while an external
        // device is shown.
        return getDeviceType().getSupportedFunctions();
    }

    public Set<ExtDeviceFunction> getExperimentalFunctions() {
        return getDeviceType().getExperimentalFunctions();
    }

    /**
     * The function checkboxes read and write the printer's device function set directly, so
     * binding the form changes the printer before summaryFormSubmit runs.
     */
    public boolean getExtDevCopierEnabled() {
        return getPrinter().getExtDeviceFunctions().contains(ExtDeviceFunction.COPIER);
    }

    /**
     * Adds or removes COPIER as the checkbox value arrives; the other function setters below do
     * the same for their own function.
     */
    public void setExtDevCopierEnabled(boolean value) {
        if (value) {
            getPrinter().addExtDeviceFunction(ExtDeviceFunction.COPIER);
        } else {
            getPrinter().removeExtDeviceFunction(ExtDeviceFunction.COPIER);
        }
    }

    public boolean getExtDevScannerEnabled() {
        return getPrinter().getExtDeviceFunctions().contains(ExtDeviceFunction.SCANNER);
    }

    public void setExtDevScannerEnabled(boolean value) {
        if (value) {
            getPrinter().addExtDeviceFunction(ExtDeviceFunction.SCANNER);
        } else {
            getPrinter().removeExtDeviceFunction(ExtDeviceFunction.SCANNER);
        }
    }

    public boolean getExtDevFaxEnabled() {
        return getPrinter().getExtDeviceFunctions().contains(ExtDeviceFunction.FAX);
    }

    public void setExtDevFaxEnabled(boolean value) {
        if (value) {
            getPrinter().addExtDeviceFunction(ExtDeviceFunction.FAX);
        } else {
            getPrinter().removeExtDeviceFunction(ExtDeviceFunction.FAX);
        }
    }

    public boolean getExtDevReleaseStationEnabled() {
        return getPrinter().getExtDeviceFunctions().contains(ExtDeviceFunction.RELEASE);
    }

    public void setExtDevReleaseStationEnabled(boolean value) {
        if (value) {
            getPrinter().addExtDeviceFunction(ExtDeviceFunction.RELEASE);
        } else {
            getPrinter().removeExtDeviceFunction(ExtDeviceFunction.RELEASE);
        }
    }

    /**
     * Offers every ExtDeviceReleaseTo value for the find-me release target selector.
     */
    public IPropertySelectionModel getExtDeviceReleaseToModel() {
        return new LocalizedEnumPropertySelectionModel(ExtDeviceReleaseTo.getEnumList(), getLocale());
    }

    /**
     * Offers only plain printers, leaving out templates, as single release targets for a device.
     */
    public IPropertySelectionModel getExtDeviceReleaseToSingleModel() {
        PrinterFilter filter = new PrinterFilter();
        filter.setDeviceTypeStr("PRINTER");
        filter.setIncludeTemplate(false);
        List<BasicPrinter> l = getPrinterManager().findBasicPrinters(filter, null, false, -1, -1);
        return new PrinterSelectionModel(l, getLocale());
    }

    /**
     * The device-kind check runs first, so the device type, which is null for print queues, is
     * only read for devices.
     */
    public boolean isDeviceManagedInternally() {
        Printer p = getPrinter();
        return p.isExternalDevice() && getDeviceType().isManagedInternally();
    }

    /**
     * Same short-circuit as above: price lines are shown only for devices whose type uses them.
     */
    public boolean isShowPriceLines() {
        Printer p = getPrinter();
        return p.isExternalDevice() && getDeviceType().isUsesPriceLine();
    }

    /**
     * Same short-circuit, used to restrict devices that can only auto-release.
     */
    public boolean isAutoReleaseOnly() {
        Printer p = getPrinter();
        return p.isExternalDevice() && getDeviceType().isAutoReleaseOnly();
    }

    public String getLastSeenLanguage() {
        // The last seen page description language, or "UNKNOWN" when none has been recorded.
        return getPrinter().getAttributes().getString("lang.last-seen", "UNKNOWN");
    }

    public boolean isWatermarkingPossible() {
        // Example: a recorded " pcl6 " trims and upper-cases to "PCL6" and allows watermarks; an
        // unrecorded language reads "UNKNOWN", which also allows them.
        String lastSeen = getLastSeenLanguage().trim().toUpperCase(Locale.US);
        return lastSeen.equals("POSTSCRIPT") || lastSeen.equals("PCL5") || lastSeen.equals("PCL6")
                || lastSeen.equals("UNKNOWN");
    }

    /**
     * Shows the raw last-seen language in the warning message.
     */
    public String getWatermarkLanguageWarning() {
        String lastSeen = getLastSeenLanguage();
        return format("watermark-warning-language2", lastSeen);
    }

    public boolean isPageLevelColorDetectionPossible() {
        // Unlike watermarking, "UNKNOWN" is not accepted here, so page-level colour detection
        // needs a recorded PCL5, PCL6 or PostScript language.
        String lastSeen = getLastSeenLanguage().trim().toUpperCase(Locale.US);
        return Lists.newArrayList("PCL5", "PCL6", "POSTSCRIPT").contains(lastSeen);
    }

    // =========================================================================
    // General actions
    //

    /**
     * Shows a tab.
     */
    public void showTab(int tabIndex) {
        // Index follows the order of getTabLabels.
        TabPanel tabPanel = (TabPanel) getComponent("printerOptionsTab");
        tabPanel.setSelectedTabIndex(tabIndex);
    }

    /**
     * Save the changes to the selected printer.
     */
    public void summaryFormSubmit(IRequestCycle cycle) {
        // See if the OK or cancel button was pushed
        if ("CANCEL".equals(getSelectedButton())) {
            // Cancel leaves the page without saving any of the bound changes.
            logger.debug("Cancel save");
            cycle.activate(getParentListPage());
        } else {
            // Rejects the save when the form was rendered for a different printer than the one now
            // held in the page, which happens when several windows share the session.
            if (getDisplayedPrinterId() != getPrinter().getId()) {
                Printer p = getPrinterManager().getPrinterById(getDisplayedPrinterId());
                String displayedName = (p == null) ? "(unknown)" : p.getDisplayableName(getLocale());
                logger.warn("Unable to save printer '" + displayedName + "' (Id: " + getDisplayedPrinterId() + ") " +
                        "when also editing '" + getPrinter().getDisplayableName(getLocale()) + "' (Id: " +
                        getPrinter().getId() + ").");
                // An unknown printer name is shown as "(unknown)" in the warning when the
                // displayed id no longer loads.
                addErrorMessage(getConcurrentEditWarning(displayedName));
                cycle.activate(getParentListPage());
                return;
            }

            // Important!
            // Don't rely on GUI to prevent unauthorised updates.
            // User could hack GUI to make this call without server permission
            if (!canEdit()) {
                // The bound form values already sit on the printer object, so the reload below
                // discards them.
                addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));

                // Probably wouldn't normally reload, but here the page will be showing when we
                // return to the selected tab (and admin could go and click save), so reload
                // everything back from database to ensure it can't be saved.
                Printer p = getPrinterManager().getPrinterById(getPrinter().getId());
                setPrinter(p);
                return;
            }

            // The same validation delegate collects the form's own errors and the extra checks
            // recorded below.
            ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

            // Check if we have provided the compatible queues information if this is a
            // virtual redirecting queue
            if (getQueueType() != null && getQueueType().isVirtualQueue()
                    && getCanForwardToSelectedIds().size() == 0) {
                // The missing-queue error is only recorded here; it stops the save at the
                // getHasErrors check further down.
                delegate.record(getMessage("error-compatible-forwarding-queues-required"),
                        ValidationConstraint.REQUIRED);
            }

            String customSuccessMsg = null;

            // Update the printer info in the database
            Printer p = getPrinter();
            Attributes attrs = p.getAttributes();

            // Stays -1 unless a shared account override is looked up below; the value is written
            // only when a shared override is saved.
            long overrideSharedAccountId = -1;
            // The override settings are processed only when "override-user-level-settings" is set
            // in the attributes after form binding.
            if(attrs.getBoolean("override-user-level-settings", false)) {
                // User level settings
                if("SHARED".equals(getOverrideChargeType())) {
                    // Lookup account internal ID
                    AccountSelectionMode.SharedAccountLookupResponse r =
                            AccountSelectionMode.getAutoSharedAccount(getAccountManager(),
                            getOverrideChargeSharedAccountName());

                    // A negative id means the lookup failed, and its message is shown while the
                    // save stops.
                    if(r.sharedAccountId < 0) {
                        addErrorMessage(r.errorMessage);
                        return;
                    } else {
                        setOverrideChargeSharedAccountName(r.sharedAccountName);
                        overrideSharedAccountId = r.sharedAccountId;
                    }
                }
            }


            // Stops on the first recorded validation error, including a virtual queue with no
            // compatible target.
            if (delegate.getHasErrors()) {
                addErrorMessage(delegate.getFirstError().toString());
                return;
            }

            if (p.isExternalDevice()) {
                // Particular fields must have values saved for external devices
                if (getDeviceType().getCustomField() != null) {
                    // A device type with a custom field requires that field's attribute to be
                    // non-blank before saving.
                    String fieldValue = attrs.getString(getDeviceType().getCustomField().getConfigName(), "");
                    if (StringUtils.isBlank(fieldValue)) {
                        addErrorMessage(getMessages().format("field-required",
                                getDeviceType().getCustomField().getLabel(getLocale())));
                        return;
                    }
                }
            }

            // Without the override, a virtual queue's failure action is forced to HOLD whatever
            // the form selected.
            if (p.isVirtualQueue()) {
                // Toggling failure mode for virtual queues when override is off has no effect.
                if (!getFailureModeVirtualQueueOverride()) {
                    setActionOnFailure(PrintActionOnFailureEnum.HOLD);
                }
                attrs.setBoolean("fail.virtual-queue.override", getFailureModeVirtualQueueOverride());
            }

            // Stays -1 unless replay charging to a shared account is chosen and the account name
            // resolves.
            long reconnectSharedAccountId = -1;
            if (getActionOnFailure() == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY
                    && getReconnectCharge() == PrintReconnectChargeEnum.SHARED_ACCOUNT) {
                AccountSelectionMode.SharedAccountLookupResponse r =
                        AccountSelectionMode.getAutoSharedAccount(getAccountManager(),
                        getReconnectSharedAccount());

                if (r.sharedAccountId < 0) {
                    addErrorMessage(r.errorMessage);
                    return;
                } else {
                    setReconnectSharedAccount(r.sharedAccountName);
                    reconnectSharedAccountId = r.sharedAccountId;
                }
            }

            if (getActionOnFailure() == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY
                    && getReconnectLogUserType() == PrintReconnectLogUserEnum.USER_OVERRIDE) {
                // The override user must exist; the stored name is trimmed only after the lookup
                // succeeds.
                if (!getUserManager().userExists(getReconnectLogUserText())) {
                    addErrorMessage(Messages
                            .getString(PrinterDetails.class, "PrinterDetails.user-not-found",
                                    new String[] { getReconnectLogUserText() }));
                    return;
                } else {
                    setReconnectLogUserText(StringUtils.trimToEmpty(getReconnectLogUserText()));
                }
            }

            // Location and notes are trimmed, and null becomes an empty string.
            p.setLocation(StringUtils.trimToEmpty(p.getLocation()));
            p.setNotes(StringUtils.trimToEmpty(p.getNotes()));
            // A disable period always disables the printer. Choosing NOT_DISABLED leaves the
            // current disabled state unchanged; enablePrinter is the route that clears it.
            if (!getDisableUntil().equals(DisableUntilPeriodEnum.NOT_DISABLED)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Disabling printer " + p.getDisplayName() + " until: " + getDisableUntil());
                }
                p.setDisabled(true);
                p.setDisabledUntil(DisableUntilPeriodEnum.toDateValue(getDisableUntil()));
            }

            // Switching to virtual sets the device type and target list. Switching a virtual queue
            // back to physical resets its type to "PRINTER" and keeps the stored target list.
            if (getQueueType() != null && getQueueType().isVirtualQueue()) {
                p.setDeviceType("VIRTUAL_QUEUE");
                p.setCompatibleRedirectQueueIds(getCanForwardToSelectedIds());
                attrs.setBoolean("redirect.target-overrides-settings", isTargetOverridesSettings());
            } else if (p.isVirtualQueue()) {
                p.setDeviceType("PRINTER");
            }

            // The checkbox wins over the selected mode: with the checkbox off the saved mode is
            // DISABLED whatever the selector holds.
            ReleaseMode mode;
            if (getReleaseStationEnabled()) {
                mode = getReleaseStationMode();
            } else {
                mode = ReleaseMode.DISABLED;
            }
            p.setReleaseStationMode(mode);

            // The rate text is parsed only to check its format, and the parsed result is
            // discarded. A parse failure stops the save with a format error.
            if (isEnableChargeRates()) {
                String chargeRateFormat = attrs.getLongString("charge-rates", "");
                if (StringUtils.isNotBlank(chargeRateFormat)) {
                    try {
                        ChargeRate.stringToList(chargeRateFormat); // do nothing with the results - this is a test
                    } catch (Exception e) {
                        logger.debug("Error parsing charge rates: " + chargeRateFormat + ".", e);
                        addErrorMessage(getMessages().getMessage("invalid-cost-adjustment-format2"));
                        return;
                    }
                }
            } else {
                // Unticking charge rates clears the stored rate text.
                attrs.setLongString("charge-rates", "", 1000);
            }

            // Particular fields must have values saved for external devices
            if (p.isExternalDevice()) {
                // Device Admin Details
                if (isDeviceNeedsAdminLogin() && !isDeviceAdminDetailsPreviouslyDefined()) {
                    // A warning is shown only when admin details are entered for the first time,
                    // since the monitor is needed to find the device's status.
                    if (StringUtils.isNotBlank(attrs.getString("ext-device.admin.username", null)) ||
                            StringUtils.isNotBlank(attrs.getString("ext-device.admin.password", null))) {
                        // admin details saved - that will be done automatically below in data binding, and we
                        // need to start the monitor to find out the correct status.
                        addWarningMessage(getMessage("ext-device-admin-monitor-status"));
                    }
                }

                List<SelectablePrinter> assocPrinters = getAssociatedPrinters();

                // Collects the ids of the associated printers left selected in the form, in list
                // order.
                List<Long> selected = new ArrayList<Long>();
                for (SelectablePrinter printer : assocPrinters) {
                    if (printer.isSelected()) {
                        selected.add(printer.getId());
                    }
                }

                // Check if one or more features are enabled on the reader device
                Set<ExtDeviceFunction> functions = p.getExtDeviceFunctions();
                logger.debug("ext device functions=" + functions);
                // A device with no enabled function cannot be saved.
                if (functions.size() == 0) {
                    addErrorMessage(getMessage("ext-dev-select-function"));
                    return;
                }

                // If the release function is enabled and associated printers exist, we must have at least one
                // selected associated printer
                if (functions.contains(ExtDeviceFunction.RELEASE) && assocPrinters.size() > 0 && selected.size() == 0) {
                    addErrorMessage(getMessage("ext-device-no-assoc-printers-selected"));
                    return;
                }

                // Any non-blank message from the device manager's validation blocks the save and
                // is shown as is.
                String valMessage = getExtDeviceManager().validateAuthenticationOptions(
                        getDeviceType(), getDeviceAuthenticationOptions(), getLocale());

                if (StringUtils.isNotBlank(valMessage)) {
                    addErrorMessage(valMessage);
                    return;
                }

                // Some device types forbid enabling login by id and login by username and password
                // together.
                if (getDeviceType().isProhibitUsernameWithID() &&
                        getDeviceAuthenticationOptions().isAllowLoginById() &&
                        getDeviceAuthenticationOptions().isAllowLoginByUsernamePassword()) {
                    addErrorMessage(getMessage("ext-device-username-and-id-prohibited"));
                    return;
                }

                // Authentication options are saved here, before the printer itself, so a failure
                // later in this method leaves them already stored.
                getExtDeviceManager().saveAuthenticationOptions(p, getDeviceAuthenticationOptions());

                // Associated printers, etc
                p.setExtDeviceAssociatedPrinterIds(selected);

                // With find-me printing off, the release-on ids are cleared to null.
                if (isFindMePrintingSupportEnabled()) {
                    ExtDeviceReleaseTo releaseTo = getExtDeviceReleaseTo();
                    // A single queue is stored as a one-element list; the debug line fires only
                    // when that list differs from the stored one.
                    if (releaseTo.equals(ExtDeviceReleaseTo.SINGLE_QUEUE)) {
                        BasicPrinter releasePrinter = getExtDeviceReleaseToSingle();
                        List<Long> ids = Arrays.asList(new Long[] { releasePrinter.getId() });
                        if (logger.isDebugEnabled()) {
                            if (!ids.equals(p.getExtDeviceReleasesOnIds())) {
                                logger.debug("Changing queue to release to, to printer: " + releasePrinter);
                            }
                        }
                        p.setExtDeviceReleasesOnIds(ids);
                    } else if (releaseTo.equals(ExtDeviceReleaseTo.MULTIPLE_QUEUES)) {
                        if (logger.isDebugEnabled()) {
                            if (!getExtDeviceReleasesOnSelectedIds().equals(p.getExtDeviceReleasesOnIds())) {
                                logger.debug("Changing queues to release to printers with ids: "
                                        + getExtDeviceReleasesOnSelectedIds());
                            }
                        }
                        // Multiple-queue mode stores every ticked printer id in list order; an
                        // empty selection stores an empty list.
                        p.setExtDeviceReleasesOnIds(getExtDeviceReleasesOnSelectedIds());
                    }
                } else {
                    p.setExtDeviceReleasesOnIds(null);
                }

                // Device pricing
                p.saveDevicePriceLines(getDevicePriceLines());

                // Scanner pricing
                ScanCostModel scanCostModel = new ScanCostModel();
                // Example: simple price 0.10 is stored as cost 0, limit 0 and volume cost 0.10. On
                // reload the zero limit selects the simple model again and shows 0.10, so the
                // round trip keeps the price.
                if (isScanCostModelAdvanced()) {
                    // Advanced
                    scanCostModel.setCostPerPage(getScanCostPerPage());
                    scanCostModel.setVolumeCostPerPage(getScanCostAfterThreshold()); // We do "Volume" for compatibility
                    scanCostModel.setVolumePageLimit(getScanPageCountThreshold());
                } else {
                    // Simple
                    scanCostModel.setCostPerPage(0d);
                    scanCostModel.setVolumePageLimit(0);
                    scanCostModel.setVolumeCostPerPage(getScanCostPerPage()); // We do "Volume" for compatibility
                }
                scanCostModel.save(p);

                // Fax pricing
                FaxCostModel faxCostModel = new FaxCostModel();
                // Fax uses the same mapping as scanning: advanced stores all three values, and
                // simple stores only the volume cost with a zero limit.
                if (isFaxCostModelAdvanced()) {
                    // Advanced
                    faxCostModel.setCostPerPage(getFaxCostPerPage());
                    faxCostModel.setVolumeCostPerPage(getFaxCostAfterThreshold()); // We do "Volume" for compatibility
                    faxCostModel.setVolumePageLimit(getFaxPageCountThreshold());
                } else {
                    // Simple
                    faxCostModel.setCostPerPage(0d);
                    faxCostModel.setVolumePageLimit(0);
                    faxCostModel.setVolumeCostPerPage(getFaxCostPerPage()); // We do "Volume" for compatibility
                }
                faxCostModel.save(p);

                if (isDeviceManagedInternally() && getDeviceType().isRepresentsPrinterOrMFP()) {
                    String deviceHostName = p.getAttributes().getString("ext-device.hostname", "");
                    if (StringUtils.isNotBlank(deviceHostName)) {
                        p.setPhysicalPrinterId("net://" + StringUtils.trimToEmpty(deviceHostName));
                    }
                }
            } else {
                // Both override flags are cleared first so that switching between personal and
                // shared never leaves both set.
                if(attrs.getBoolean("override-user-level-settings", false)) {
                    // Clear values
                    attrs.setBoolean("override-no-popup-charge-personal", false);
                    attrs.setBoolean("override-no-popup-charge-shared", false);

                    if(getOverrideNoPopup()) {
                        if("PERSONAL".equals(getOverrideChargeType())) {
                            attrs.setBoolean("override-no-popup-charge-personal", true);
                        } else if("SHARED".equals(getOverrideChargeType())) {
                            attrs.setBoolean("override-no-popup-charge-shared", true);
                            attrs.setLong("override-no-popup-charge-shared-id", overrideSharedAccountId);
                        }
                    }
                }

                // A changed failure mode must be passed on to the print provider
                if (getActionOnFailure() != p.getActionOnFailure()) {
                    // Compares the form value with the printer's stored action, which the bound
                    // form has not changed yet, because the attribute is written only on the line
                    // after this block.
                    getPrinterManager().setPrintProviderConfigLastUpdated();
                    customSuccessMsg = getMessage("save-success") + ". " + getMessage("failure-mode-change-warning");
                }
                // The failure action is stored even when it did not change.
                attrs.setEnum("fail.action", getActionOnFailure());

                // Pay for replayed jobs
                if (getActionOnFailure() == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY) {
                    // Replay settings are written only in replay mode; otherwise the stored replay
                    // values stay untouched.
                    attrs.setEnum("fail.reconnect.charge-to", getReconnectCharge());
                    if (getReconnectCharge() == PrintReconnectChargeEnum.SHARED_ACCOUNT) {
                        attrs.setLong("fail.reconnect.shared-acct-id", reconnectSharedAccountId);
                    }
                    attrs.setEnum("fail.reconnect.log-user-mode", getReconnectLogUserType());
                    if (getReconnectLogUserType() == PrintReconnectLogUserEnum.USER_OVERRIDE) {
                        attrs.setString("fail.reconnect.log-user-name", getReconnectLogUserText());
                    }
                }

                // Watermarks
                attrs.setBoolean("watermark.enabled", isWatermarkEnabled());
                // Watermark details are validated and stored only when watermarking is enabled.
                if (isWatermarkEnabled()) {
                    String watermarkText = getWatermarkText();
                    if (watermarkText == null) {
                        watermarkText = "";
                    }

                    // Check that there is only one signature field if any
                    String watermarkTextLower = watermarkText.toLowerCase(Locale.US);
                    // Counts distinct signature kinds, with %signature% and %sig_md5% counting as
                    // one. Example: text with %bates% and %sig_sha1% counts 2 and is rejected;
                    // text with %signature% and %sig_md5% counts 1 and passes.
                    int distictSignatureTypes = 0;
                    distictSignatureTypes += (watermarkTextLower.contains("%signature%")
                            || watermarkTextLower.contains("%sig_md5%")) ? 1 : 0;
                    distictSignatureTypes += (watermarkTextLower.contains("%bates%")) ? 1 : 0;
                    distictSignatureTypes += (watermarkTextLower.contains("%sig_sha1%")) ? 1 : 0;

                    if (distictSignatureTypes > 1) {
                        logger.debug("Watermark has more than one signature type: " + watermarkText);
                        // The consistency error is attached to the watermarkText component so the
                        // form can point at that field.
                        delegate = (ValidationDelegate) (getBeans().getBean("delegate"));
                        delegate.setFormComponent((IFormComponent) getComponent("watermarkText"));
                        delegate.record(getMessages().getMessage("watermark-mutiple-signature-types"),
                                ValidationConstraint.CONSISTENCY);
                    }

                    if (delegate.getHasErrors()) {
                        addErrorMessage(delegate.getFirstError().toString());
                        return;
                    }

                    // Text longer than 255 characters is cut to its first 255 before storing.
                    attrs.setString("watermark.text", StringUtils.left(watermarkText, 255)); // limit to 255 characters
                    attrs.setInteger("watermark.font-size", getWatermarkFontSize());
                    attrs.setEnum("watermark.gray-level", getWatermarkGrayLevel());
                    attrs.setEnum("watermark.position", getWatermarkPosition());
                    // Direction and offsets are stored only for the CUSTOM position; other
                    // positions keep whatever was stored before.
                    if (getWatermarkPosition() == WatermarkPositionEnum.CUSTOM) {
                        try {
                            // Set flag if position should be determined relative to the right / top of page
                            attrs.setBoolean("watermark.position-direction-x",
                                    getWatermarkDirectionOverrideX() == WatermarkXDirectionEnum.FROM_RIGHT);
                            // Each direction is stored as a boolean: true means the offset is
                            // measured from the right or from the top.
                            attrs.setBoolean("watermark.position-direction-y",
                                    getWatermarkDirectionOverrideY() == WatermarkYDirectionEnum.FROM_TOP);

                            // No need to check for validity of overrideX / overrideY - just use valid values
                            int webpageOverrideX = Math.max(0, WatermarkParams.validateOverrideXmm(
                                    getWatermarkPositionOverrideX().intValue()));
                            // Each offset is passed through the watermark validation and then
                            // raised to at least 0.
                            int webpageOverrideY = Math.max(0, WatermarkParams.validateOverrideXmm(
                                    getWatermarkPositionOverrideY().intValue()));

                            // Save the user-defined position offset values (units: mm)
                            attrs.setInteger("watermark.position-overrride-x", webpageOverrideX);
                            attrs.setInteger("watermark.position-overrride-y",  webpageOverrideY);
                        } catch (Exception e) {
                            // A null offset, whose intValue() call throws, lands here and stops
                            // the save with the format error.
                            logger.debug("Error parsing double: " + e);
                            addErrorMessage(getMessage("watermark-invalid-double-format"));
                            return;
                        }
                    }
                }
                // Archiving is written only when it is shown, and a change marks the print
                // provider configuration as updated.
                if (isShowArchivingSettings()) {
                    if(isArchivingEnabled() != attrs.getBoolean("archiving.enabled", true)) {
                        getPrinterManager().setPrintProviderConfigLastUpdated();
                    }
                    attrs.setBoolean("archiving.enabled", isArchivingEnabled());
                }

                // The stored value is read before the write below, so a real change is detected.
                if (isHardwareCheckEnabled() != attrs.getBoolean("hw-check.enabled", false)) {
                    getPrinterManager().setPrintProviderConfigLastUpdated();
                }

                attrs.setBoolean("hw-check.enabled", isHardwareCheckEnabled());
                // The adjust mode is stored only while the check is enabled, and the only-if-less
                // flag only in ADJUST mode.
                if (isHardwareCheckEnabled()) {
                    attrs.setEnum("hw-check.adjust-mode", getHardwareCheckAdjustMode());
                    if (getHardwareCheckAdjustMode() == HardwareCheckAdjustMode.ADJUST) {
                        attrs.setBoolean("hw-check.auto-adjust.only-if-less", getHardwareCheckOnlyAdjustIfLess());
                    }
                } else if (attrs.getBoolean("hw-check.received", false)) {
                    // reset flag that indicates we've received a hw check
                    // result from the print provider if the hardware check
                    // is disabled
                    attrs.setBoolean("hw-check.received", false);
                }

            }

            // After this save the printer is stored, so the group and alternate id errors below no
            // longer stop it.
            getPrinterManager().savePrinter(p);

            // A failure-mode change message replaces the normal success message; devices that are
            // not managed internally get a message about delayed changes.
            if (StringUtils.isNotBlank(customSuccessMsg)) {
                addStatusMessage(customSuccessMsg);
            } else {
                if (!p.isExternalDevice() || getDeviceType().isManagedInternally()) {
                    addStatusMessage(getMessage("save-success"));
                } else {
                    addStatusMessage(getMessage("save-success-device-delay"));
                }
            }

            // Logs the change with the printer name and the admin user name.
            getApplicationLogManager().logInfo(getClass(), "PrinterDetails.CHANGE_PRINTER",
                    new String[] { p.getDisplayableName(getLocale()), getPaperCutVisit().getUserName() });

            // Devices are told about their changed configuration. For print queues only a colour
            // detection mode change marks the provider configuration as updated.
            if (p.isExternalDevice()) {
                getExtDeviceManager().deviceConfigurationChanged(p);
            } else {
                if (p.getColorDetectionMode() != getPreviousColorDetectionMode()) {
                    getPrinterManager().setPrintProviderConfigLastUpdated();
                }
            }

            // Show a warning when web print is enabled but the web print server is not configured.
            if (p.isWebPrintEnabled() && !getWebPrintManager().getWebPrintServerStatus().isConfigured()) {
                // This is only a warning; the settings are already saved.
                addWarningMessage(getMessage("warning-web-print-not-configured"));
            }


            // Printer groups
            if (StringUtils.isNotBlank(getPrinterGroupsString())) {
                // Non-blank text replaces the groups with the parsed names. Blank text with
                // existing groups clears the group set of a freshly loaded printer.
                getPrinterManager().updatePrinterGroups(p.getId(), createPrinterGroupNameList(getPrinterGroupsString()));
            } else if (StringUtils.isBlank(getPrinterGroupsString()) && p.getPrinterGroups().size() > 0) {
                getPrinterManager().getPrinterById(p.getId()).getPrinterGroups().clear();
            }

            // Update the Alternate ID, we could do this with std update, but this way we can enforce
            // uniqueness according to a db query
            if(!attrs.getString("alternate-id", "").equals(getAlternateId())) {
                // The alternate id is saved trimmed through the manager, which returns false when
                // another printer already has it; that failure only adds an error.
                if(!getPrinterManager().updatePrinterAlternateId(p.getId(), getAlternateId().trim())) {
                    addErrorMessage(getMessage("error-alternate-id-unique"));
                }
            }


            // OK returns to the list; any other save button stays on this page.
            if ("OK".equals(getSelectedButton())) {
                // Page may be showing for another printer, restore the list as per normal
                cycle.activate(getParentListPage());
            }
        }
    }

    /**
     * The first service parameter is the tab index, and it must be an Integer.
     */
    public void directLinkSelectTab(IRequestCycle cycle) {
        Object[] parameters = cycle.getServiceParameters();
        showTab((Integer) parameters[0]);
    }

    /**
     * Creates a list of printer group names from the comma separated input string.
     *
     * @param printerGroupsString the input string
     * @return printer group names in a list
     */
    public List<String> createPrinterGroupNameList(String printerGroupsString) {
        // Example: " A, ,B , " gives ["A", "B"]. Blank pieces are dropped and duplicates are kept.
        String[] printerGroupArray = printerGroupsString.trim().split(",");
        List<String> printerGroupList = new ArrayList<String>();
        for (String printerGroupName : printerGroupArray) {
            printerGroupName = printerGroupName.trim();
            if (printerGroupName.length() != 0) {
                printerGroupList.add(printerGroupName);
            }
        }
        return printerGroupList;
    }

    /**
     * Gets recently created printer groups in use (number limited by configuration, default 10)
     */
    public List<PrinterGroup> getRecentlyCreatedPrinterGroupsInUse() {
        // The number of groups comes from "display.recent-printer-groups", defaulting to 10.
        return getPrinterManager().getRecentlyCreatedPrinterGroupsInUse(
                getConfigManager().getInteger("display.recent-printer-groups", 10));
    }

    /**
     * Shows the custom fields only when the feature is enabled and at least one of field names 1
     * to 6 is non-blank.
     */
    public boolean isShowCustomPrinterFields() {
        if (!getPrinterManager().isCustomPrinterFieldEnable()) {
            return false;
        }

        return StringUtils.isNotBlank(getCustomPrinterFieldName(1)) ||
                StringUtils.isNotBlank(getCustomPrinterFieldName(2)) ||
                StringUtils.isNotBlank(getCustomPrinterFieldName(3)) ||
                StringUtils.isNotBlank(getCustomPrinterFieldName(4)) ||
                StringUtils.isNotBlank(getCustomPrinterFieldName(5)) ||
                StringUtils.isNotBlank(getCustomPrinterFieldName(6));
    }

    public String getCustomPrinterFieldName(int fieldNum) {
        return getPrinterManager().getCustomPrinterFieldName(fieldNum);
    }

    /**
     * Returns a localised, displayable version of the printer page cost (if appropriate, given the credit settings).
     *
     * @return Note locale is important, especially for currency amounts.
     */
    public String getPrinterPageCost() {
        // Formatted for the page locale using the credit utilities.
        return getPrinter().getCostModel().getPageCostDisplay(getLocale(), getCreditUtilities());
    }

    /**
     * Reset all statistic counts of the printer.
     */
    public void resetCounts(IRequestCycle cycle) {

        logger.debug("Resetting counts on printer " + getPrinter().getDisplayName());

        // The role right for the currently shown printer is checked first, then the right for the
        // target printer named in the request.
        if (!canEdit()) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }


        // Update the printer info in the database
        Long printerId = (Long) cycle.getServiceParameters()[0];
        // The target id comes from the first service parameter, which must be a Long.
        Printer target = getPrinterManager().getPrinterById(printerId);
        if (!canEditPrinter(target)) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }
        setPrinter(target);

        // The resetting admin's user name is passed to the statistics reset.
        String userName = ((Visit) getVisit()).getUserName();
        getPrinter().getPrintStatistics().resetAllCounts(userName);

        getPrinterManager().savePrinter(getPrinter());

        addStatusMessage(getMessages().getMessage("reset-count-success"));

        getApplicationLogManager().logInfo(getClass(), "PrinterDetails.RESET_PRINTER",
                new String[] { getPrinter().getDisplayableName(getLocale()), getPaperCutVisit().getUserName() });

    }

    /**
     * Hands the current printer id to the copy-settings page after the edit check.
     */
    public void copyPrinterSettings(IRequestCycle cycle) {

        if (!canEdit()) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        PrinterCopySettings page = (PrinterCopySettings) cycle.getPage("PrinterCopySettings");
        page.showPage(getPrinter().getId());
    }

    /**
     * Passes the current printer id to the rename page only when the admin may edit.
     */
    public void renamePrinter(IRequestCycle cycle) {
        if (!canEdit()) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        PrinterRename page = (PrinterRename) cycle.getPage("PrinterRename");
        page.activate(getPrinter().getId());
    }

    /**
     * Device counterpart of renamePrinter, opening the device rename page.
     */
    public void renameDevice(IRequestCycle cycle) {
        if (!canEdit()) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        DeviceRename page = (DeviceRename) cycle.getPage("DeviceRename");
        page.activate(getPrinter().getId());
    }

    /**
     * Missing, template or already deleted printers are ignored without a message, and subgroup
     * access is checked only after that.
     */
    public void deletePrinter(IRequestCycle cycle) {

        if (!canEdit()) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        // Get the ID of the printer to delete
        Long printerId = (Long) cycle.getServiceParameters()[0];
        Printer p = getPrinterManager().getPrinterById(printerId);

        // If printer does not exists or already deleted we can not delete it
        if (p == null || p.isTemplatePrinter() || p.isDeleted()) {
            return;
        }

        if (!canEditPrinter(p)) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        if (p.isExternalDevice()) {
            // A device is stopped before it is deleted.
            getExtDeviceManager().stopDevice(p, true);
        }

        getPrinterManager().deletePrinter(p);

        // Load the printer list page as the delete was completed
        cycle.activate(getParentListPage());

    }

    /**
     * Cost of a single page for the given price line.
     */
    public double getPriceLinePageCost(DevicePriceLine line) {
        // Uses the current printer's pricing with the line's paper size, grayscale and duplex
        // flags.
        return ExtDeviceUtils.calculateSinglePageCost(getPrinter(), line.getPaperSize(), line.isGrayScale(),
                line.isDuplex(), getApplicationLogManager());
    }

    /**
     * Get the selection model for release mode. The main constraint here is that auto-release only devices
     * present SECURE as the only release mode.
     */
    public IPropertySelectionModel getExtDevReleaseModeModel() {
        // Auto-release-only devices get a single SECURE option; other devices get SECURE and ANY.
        ExtDeviceType deviceType = getDeviceType();

        if (deviceType.isAutoReleaseOnly()) {
            return new ValueAndLabelSelectionModel(
                    new String[] { "SECURE" },
                    new String[] { getMessage("ext-device-release-mode-secure") });
        } else {
            return new ValueAndLabelSelectionModel(
                    new String[] { "SECURE",
                                   "ANY" },
                    new String[] { getMessage("ext-device-release-mode-secure"),
                                   getMessage("ext-device-release-mode-any") });
        }
    }

    /**
     * FALSE is labelled simple charging and TRUE advanced, matching the boolean advanced-model
     * flags.
     */
    public IPropertySelectionModel getExtDevChargingModel() {
        return new ValueAndLabelSelectionModel(
                new Boolean[] {Boolean.FALSE, Boolean.TRUE },
                new String[] { getMessage("simple-charging"), getMessage("advanced-charging") });
    }

    /**
     * Converts the newline characters to html breaks and escapes all other
     * HTML characters.
     *
     * @return the device status message transformed for html.
     */
    public String getExtDeviceStatusHTML() {
        // When device integration is off, a fixed message is returned in place of the status.
        boolean extDevIntegrationEnabled = getExtDeviceManager().isExtDeviceIntegrationEnabled();
        if (!extDevIntegrationEnabled) {
            return getMessages().getMessage("ext-int-disabled");
        }

        ExtDeviceStatus status = getDeviceStatus();

        if (status == null) {
            return "";
        }

        // Localise as we prepare the display string
        String r = status.getDisplayStringWithDetails(getLocale(), "\n");
        // Escaping comes before the newline replacement so the inserted <br/> tags are not escaped
        // themselves.
        r = StringEscapeUtils.escapeHtml(r); // escape all HTML
        r = r.replace("\n", "<br/>"); // put back \n as html breaks
        return r;
    }

    /**
     * An empty string when no status is known, otherwise the formatted update time.
     */
    public String getExtDeviceLastStatusUpdate() {
        ExtDeviceStatus s = getDeviceStatus();
        if (s == null) {
            return "";
        }

        return formatDateTime(new Date(s.getStatusUpdateTime()));
    }

    /**
     * Returns null without a printer; otherwise asks the device manager by printer id.
     */
    public ExtDeviceStatus getDeviceStatus() {
        Printer p = getPrinter();
        if (p == null) {
            return null;
        }
        return getExtDeviceManager().getDeviceStatus(p.getId());
    }

    /**
     * Returns empty for print queues and for devices whose type is not set.
     */
    public String getExtDeviceTypeName() {
        if (!getPrinter().isExternalDevice()) {
            return "";
        }

        ExtDeviceType type = getDeviceType();
        return type == null ? "" : type.getDisplayName();
    }

    /**
     * Creates a list of booleans to specify status of tabs
     */
    public List<Boolean> getTabEnabledStatus() {
        // Index order matches getTabLabels. The logging tab is disabled for templates; stats are
        // disabled for templates and virtual queues.
        List<Boolean> l = new ArrayList<Boolean>();
        boolean isTemplate = getPrinter().isTemplatePrinter();
        boolean isVirtualQueue = getPrinter().isVirtualQueue();

        l.add(true); // summary

        l.add(true); // charging
        l.add(true); // filters
        l.add(true); // script
        l.add(!isTemplate); // logging
        l.add(!isTemplate && !isVirtualQueue); // stats
        l.add(true); // advanced

        return l;
    }

    /**
     * A boolean flag for each tab indicating whether the tab is visible.
     */
    public List<Boolean> getTabVisibleStatus() {
        // Charging, logging and stats are shown only when the printer produces usage logs. Script
        // is hidden for devices, and the advanced tab is shown only for devices.
        List<Boolean> l = new ArrayList<Boolean>();
        boolean isExternalDevice = getPrinter().isExternalDevice();
        boolean producesUsageLogs = isProducesLogs();

        l.add(Boolean.TRUE); // summary

        l.add(producesUsageLogs); // charging
        l.add(Boolean.TRUE); // filters
        l.add(!isExternalDevice); // script
        l.add(producesUsageLogs); // logging
        l.add(producesUsageLogs); // stats
        l.add(isExternalDevice); // advanced

        return l;
    }

    /**
     * Currently this is only for device functions, but as more device types become
     * available (i.e., other than copiers, scanners, faxes etc), then this method
     * will need to be updated.
     */
    public boolean isProducesLogs() {
        // A device produces logs when its type supports copier, scanner or fax. Print queues
        // always do.
        if (getPrinter().isExternalDevice()) {
            Set<ExtDeviceFunction> funcs = getDeviceType().getSupportedFunctions();
            return funcs.contains(ExtDeviceFunction.COPIER) || funcs.contains(ExtDeviceFunction.SCANNER)
                    || funcs.contains(ExtDeviceFunction.FAX);
        } else {
            return true;
        }
    }

    /**
     * enablePrinter clears the disabled flag and date on the printer named in the request, after
     * both edit checks.
     */
    public void enablePrinter(IRequestCycle cycle) {
        logger.debug("Re-enabling printer");

        // Important!
        // Don't rely on GUI to prevent unauthorised updates.
        // User could hack GUI to make this call without server permission
        if (canEdit()) {
            // Update the printer info in the database
            Long printerId = (Long) cycle.getServiceParameters()[0];
            // The target printer comes from the first service parameter, and its subgroup access
            // is checked before it replaces the page printer.
            Printer target = getPrinterManager().getPrinterById(printerId);
            if (!canEditPrinter(target)) {
                addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
                return;
            }
            setPrinter(target);
            getPrinter().setDisabled(false);
            getPrinter().setDisabledUntil(null);
            getPrinterManager().savePrinter(getPrinter());
            if (getPrinter().isExternalDevice()) {
                // Devices must be told about the changed configuration after saving.
                getExtDeviceManager().deviceConfigurationChanged(getPrinter());
            }

            getApplicationLogManager().logInfo(getClass(), "PrinterDetails.CHANGE_PRINTER",
                    new String[] { getPrinter().getDisplayableName(getLocale()), getPaperCutVisit().getUserName() });
        } else {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
        }
    }

    /**
     * Ids of the ticked redirect targets, in list order; an empty list makes a virtual queue fail
     * validation.
     */
    private List<Long> getCanForwardToSelectedIds() {
        List<Long> printerIds = new ArrayList<Long>();
        for (SelectablePrinter sp : getCanForwardTo()) {
            if (sp.isSelected()) {
                printerIds.add(sp.getId());
            }
        }
        return printerIds;
    }

    /**
     * Ids of the ticked find-me release printers in list order, used both for the debug comparison
     * and for the stored value.
     */
    private List<Long> getExtDeviceReleasesOnSelectedIds() {
        List<Long> printerIds = new ArrayList<Long>();
        for (SelectablePrinter sp : getExtDeviceReleaseToMultiple()) {
            if (sp.isSelected()) {
                printerIds.add(sp.getId());
            }
        }
        return printerIds;
    }

    /**
     * The following show-flags hide queue-only settings for external devices.
     */
    public boolean isShowJobRedirectionSettings() {
        return !getPrinter().isExternalDevice();
    }

    public boolean isShowHoldReleaseSettings() {
        return !getPrinter().isExternalDevice();
    }

    public boolean isShowUserOverrideSettings() {
        return !getPrinter().isExternalDevice();
    }

    public boolean isShowAuthenticationSettings() {
        return !getPrinter().isExternalDevice();
    }

    public boolean isShowChargeRatesSettings() {
        return !getPrinter().isExternalDevice();
    }

    /**
     * 0 for print queues; for devices the count of functions the type supports.
     */
    public int getExtDevFunctionCount() {
        if (isExternalDevice()) {
            return getDeviceType().getSupportedFunctions().size();
        } else {
            return 0;
        }
    }

    /**
     * Fixed font sizes; the render default of 8 is one of them, and each label is the plain
     * number.
     */
    public IPropertySelectionModel getWatermarkFontSizeModel() {
        Integer[] fontSizes = { 5, 8, 9, 10, 11, 12, 13, 14 };
        String[] fontSizeLabels = new String[fontSizes.length];
        for (int i = 0; i < fontSizes.length; i++) {
            fontSizeLabels[i] = Integer.toString(fontSizes[i]);
        }
        return new ValueAndLabelSelectionModel(fontSizes, fontSizeLabels);
    }

    public IPropertySelectionModel getWatermarkGrayLevelModel() {
        return new LocalizedEnumPropertySelectionModel(WatermarkGrayLevelEnum.getEnumList(), getLocale());
    }

    public IPropertySelectionModel getWatermarkPositionModel() {
        return new LocalizedEnumPropertySelectionModel(WatermarkPositionEnum.getEnumList(), getLocale());
    }

    public IPropertySelectionModel getWatermarkDirectionOverrideXModel() {
        return new LocalizedEnumPropertySelectionModel(WatermarkXDirectionEnum.getEnumList(), getLocale());
    }

    public IPropertySelectionModel getWatermarkDirectionOverrideYModel() {
        return new LocalizedEnumPropertySelectionModel(WatermarkYDirectionEnum.getEnumList(), getLocale());
    }

    /**
     * Shows the global charge rate text, or a "not defined" message when it is blank.
     */
    public String getGlobalCostAdjustments() {
        String cr = getConfigManager().getLongString("print.charge-rates", "");
        if (StringUtils.isBlank(cr)) {
            return getMessage("global-cost-adjustments-not-defined");
        } else {
            return cr;
        }
    }

    // Device color detection mode is not relevant so disabled
    public boolean isShowColorDetectionSettings() {
        return !getPrinter().isExternalDevice();
    }

    /**
     * Web print settings appear only for print queues, and only when web print is enabled in
     * configuration.
     */
    public boolean isShowWebPrintSettings() {
        if (getPrinter().isExternalDevice()) {
            return false;
        } else {
            return getConfigManager().getBoolean("user.web-print.enable");
        }
    }

    /**
     * The same flag decides whether summaryFormSubmit writes "archiving.enabled".
     */
    public boolean isShowArchivingSettings() {
        if (getPrinter().isExternalDevice()) {
            return false;
        } else {
            return getConfigManager().getBoolean("archiving.enabled");
        }
    }

    public boolean isShowHardwareCheckSettings() {
        return !getPrinter().isExternalDevice();
    }

    /**
     * Provides content for the usage chart
     */
    public IChartProvider getChartProvider() {
        // A new provider is made on each call and reads the current page printer when the chart is
        // drawn.
        return new HistoryChartProvider();
    }

    public String getChartTitle() {
        return format("TITLE_USE_HISTORY", getPrinter().getDisplayName());
    }

    /**
     * Non-static, so it reads the enclosing page's printer, managers, messages and locale.
     */
    public class HistoryChartProvider implements IChartProvider {

        private static final int HISTORY_DAYS = 30;

        protected HistoryChartProvider() {
        }

        public JFreeChart getChart() {
            // Index i of the returned history is plotted i days before today, starting from
            // today's date with the time truncated.
            Integer[] history = getPrinterManager().getDailyPagesHistory(getPrinter(), HISTORY_DAYS);

            TimeSeries series = new TimeSeries("history", "day", "pages", Day.class);

            Calendar cal = Calendar.getInstance();
            cal.setTime(DateTimeUtils.truncateTime(new Date()));
            for (int i = 0; i < history.length; i++) {
                series.add(new Day(cal.getTime()), history[i]);
                cal.add(Calendar.DATE, -1);
            }

            // The chart is a vertical bar chart with a date axis and no legend, tooltips or URLs.
            JFreeChart chart = ChartFactory.createXYBarChart(getChartTitle(),
                    getMessage("DAY"), true, getMessage("PAGES"),
                    new TimeSeriesCollection(series), PlotOrientation.VERTICAL,
                    false, false, false);

            Font font = new Font("SansSerif", Font.PLAIN, 13);

            chart.getTitle().setFont(font);

            XYPlot plot = chart.getXYPlot();

            plot.getDomainAxis().setLabelFont(font);
            plot.getRangeAxis().setLabelFont(font);

            ((NumberAxis) plot.getRangeAxis()).setStandardTickUnits(NumberAxis.createIntegerTickUnits());

            // The bar colour and fonts are set before the shared formatting helper runs.
            plot.getRenderer().setSeriesPaint(0, ChartUtils.LINE_COLOR);

            plot.getRangeAxis().setTickLabelFont(font);
            ((DateAxis) plot.getDomainAxis()).setTickLabelFont(font);

            // The short locale date format is used only for histories longer than two days.
            if (history.length > 2) {
                ((DateAxis) plot.getDomainAxis()).setDateFormatOverride(DateTimeUtils.getShortDateFormat(getLocale()));
            }

            ChartUtils.formatCommonChartElements(chart);

            return chart;
        }
    }

    public IPropertySelectionModel getDisableUntilSelectionModel() {
        return new LocalizedEnumPropertySelectionModel(DisableUntilPeriodEnum.getEnumList(), getLocale());
    }

    public IPropertySelectionModel getQueueTypeModel() {
        return new LocalizedEnumPropertySelectionModel(QueueType.getEnumList(), getLocale());
    }

    /**
     * Queue type choices for the form; each constant records whether it is a virtual queue.
     */
    public static class QueueType extends LocalizedEnum {
        public static final QueueType PHYSICAL = new QueueType("PHYSICAL", false);
        public static final QueueType VIRTUAL = new QueueType("VIRTUAL", true);

        private final boolean _virtualQueue;

        private QueueType(String name, boolean virtualQueue) {
            super(name);
            _virtualQueue = virtualQueue;
        }

        public boolean isVirtualQueue() {
            return _virtualQueue;
        }

        public static List<QueueType> getEnumList() {
            return getEnumList(QueueType.class);
        }
    }

    /**
     * Release target choices for find-me printing: one queue or several.
     */
    public static class ExtDeviceReleaseTo extends LocalizedEnum {
        public static final ExtDeviceReleaseTo SINGLE_QUEUE = new ExtDeviceReleaseTo("SINGLE_QUEUE");
        public static final ExtDeviceReleaseTo MULTIPLE_QUEUES = new ExtDeviceReleaseTo("MULTIPLE_QUEUES");

        private ExtDeviceReleaseTo(String name) {
            super(name);
        }

        public static List<ExtDeviceReleaseTo> getEnumList() {
            return getEnumList(ExtDeviceReleaseTo.class);
        }
    }

    /**
     * Values match the "PERSONAL" and "SHARED" strings compared in pageBeginRender and
     * summaryFormSubmit.
     */
    public IPropertySelectionModel getAlwaysChargeModel() {
        return new ValueAndLabelSelectionModel(
                new String[] { "PERSONAL", "SHARED" },
                new String[] { getMessage("personal-account"), getMessage("shared-account") });
    }

    public IPropertySelectionModel getActionOnFailureSelectionModel() {
        return new LocalizedEnumPropertySelectionModel(PrintActionOnFailureEnum.getEnumList(), getLocale());
    }

    public IPropertySelectionModel getHardwareCheckAdjustModeModel() {
        return new LocalizedEnumPropertySelectionModel(HardwareCheckAdjustMode.getEnumList(), getLocale());
    }

    /**
     * Shows the warning until the print provider has reported a hardware check result.
     */
    public boolean isShowHardwareCheckConfigWarning() {
        // We present the warning if we haven't yet received
        // a hw check from the print provider.
        return !getPrinter().getAttributes().getBoolean("hw-check.received", false);
    }

    /**
     * FROM_RIGHT is stored as true in the x direction attribute.
     */
    public static class WatermarkXDirectionEnum extends LocalizedEnum {
        public static final WatermarkXDirectionEnum FROM_LEFT = new WatermarkXDirectionEnum("FROM_LEFT");
        public static final WatermarkXDirectionEnum FROM_RIGHT = new WatermarkXDirectionEnum("FROM_RIGHT");

        private WatermarkXDirectionEnum(String name) {
            super(name);
        }

        public static WatermarkXDirectionEnum getEnum(String name) {
            return (WatermarkXDirectionEnum) getEnum(WatermarkXDirectionEnum.class, name);
        }

        public static List<WatermarkXDirectionEnum> getEnumList() {
            return getEnumList(WatermarkXDirectionEnum.class);
        }
    }

    /**
     * FROM_TOP is stored as true in the y direction attribute.
     */
    public static class WatermarkYDirectionEnum extends LocalizedEnum {
        public static final WatermarkYDirectionEnum FROM_BOTTOM = new WatermarkYDirectionEnum("FROM_BOTTOM");
        public static final WatermarkYDirectionEnum FROM_TOP = new WatermarkYDirectionEnum("FROM_TOP");

        private WatermarkYDirectionEnum(String name) {
            super(name);
        }

        public static WatermarkYDirectionEnum getEnum(String name) {
            return (WatermarkYDirectionEnum) getEnum(WatermarkYDirectionEnum.class, name);
        }

        public static List<WatermarkYDirectionEnum> getEnumList() {
            return getEnumList(WatermarkYDirectionEnum.class);
        }
    }

}

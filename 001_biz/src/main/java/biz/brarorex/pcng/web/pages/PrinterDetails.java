/*
 * Backs an admin web page that shows and edits one printer, print queue or external device. Before
 * each render or form rewind it reads the printer's stored attributes into abstract page
 * properties. On submit it validates those properties and writes them back. pageBeginRender runs
 * executeRender inside a transaction; executeRender reloads the printer, checks access and fills
 * properties, with separate branches for external devices and ordinary printers. summaryFormSubmit
 * checks its rules in a fixed order and returns at the first failure with an error message, then
 * copies values into attributes and calls saveSettings. The Tab enum, selection-model getters and
 * isShow… methods decide what the template offers, and three plain fields carry release,
 * remote-logging and doc-proc state between render and submit.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.ChargeRateValidator;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.FaxCostModel;
import biz.brarorex.pcng.domain.PrintActionOnFailureEnum;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.PrintReconnectChargeEnum;
import biz.brarorex.pcng.domain.PrintReconnectLogUserEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.ScanActionListFilter;
import biz.brarorex.pcng.domain.ScanCostModel;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.HardwareCheckAdjustMode;
import biz.brarorex.pcng.domain.printer.QueueConfidentialityMode;
import biz.brarorex.pcng.domain.printer.WatermarkGrayLevelEnum;
import biz.brarorex.pcng.domain.printer.WatermarkParams;
import biz.brarorex.pcng.domain.printer.WatermarkPositionEnum;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.DeviceEndOfLifeService;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentManager;
import biz.brarorex.pcng.service.impl.DocProcEntitlementManager;
import biz.brarorex.pcng.service.scan.ocr.DocProcServerMode;
import biz.brarorex.pcng.service.userSync.UserSourceTypeConfig;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.AccountSelectionMode;
import biz.brarorex.pcng.web.components.CategorizedSelectablePrinterList;
import biz.brarorex.pcng.web.components.DeviceAuthOptions;
import biz.brarorex.pcng.web.components.FindMePrintingConfiguration;
import biz.brarorex.pcng.web.components.LocaleSelectableListItem;
import biz.brarorex.pcng.web.components.ManualLink;
import biz.brarorex.pcng.web.components.PrintReleaseDestinationSelectablePrinterList;
import biz.brarorex.pcng.web.components.PrintReleaseSourceSelectablePrinterList;
import biz.brarorex.pcng.web.components.SelectableId;
import biz.brarorex.pcng.web.components.SelectablePrinterCategorizer;
import biz.brarorex.pcng.web.components.SelectablePrinterList;
import biz.brarorex.pcng.web.components.StringPropertySelectionModel;
import biz.brarorex.pcng.web.components.TabPanel;
import biz.brarorex.pcng.web.services.IChartProvider;
import biz.brarorex.pcng.web.util.ChartUtils;
import biz.brarorex.pcng.web.util.DeviceLanguageSelectionEnum;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.ExtDeviceReleaseTo;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.PrinterListWarningMessageBuilder;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.TonerInformation;
import com.papercut.server.lang.TonerLevel;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.DevicePriceLine;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.NetworkCardReaderConnectionMode;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.Resource;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IComponent;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Declared abstract so the framework supplies the abstract property accessors below. As a
 * PageRenderListener it receives pageBeginRender both when rendering and when a form rewinds,
 * which is why executeRender keeps checking isRewinding.
 */
public abstract class PrinterDetails extends BasePaperCutPage implements PageRenderListener {
	/**
	 * Used for debug traces of loading and saving, and for the concurrent-edit warning.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PrinterDetails.class);

	/**
	 * Consulted only on submit, to check the charge-rates attribute when charge rates are enabled
	 * and the value is not blank.
	 */
	@Resource
	private ChargeRateValidator chargeRateValidator;

	/**
	 * Set through setTransactionHelper. pageBeginRender runs the whole of executeRender through
	 * it, so every printer and manager read during loading happens in a single transaction.
	 */
	private TransactionHelper transactionHelper;

	/**
	 * Spring event publisher. updateToner uses it to send a toner-update event for the current
	 * printer instead of contacting the printer from the page.
	 */
	@Resource
	private ApplicationEventPublisher applicationEventPublisher;

	/**
	 * Set through its setter. setPageWarnings uses it to turn the selected source queues that do
	 * not hold jobs into the HTML warning shown beside the source list.
	 */
	private PrinterListWarningMessageBuilder printerListWarningMessageBuilder;

	/**
	 * Only asked whether the scan archiving feature is on, to decide whether the scan-archiving
	 * toggle is shown.
	 */
	@Autowired
	private ScanArchiveManager scanArchiveManager;

	/**
	 * Release-station checkbox state. Loaded from the device's RELEASE function during render. On
	 * submit it is passed to canSetDeviceReleaseAttribs and setDeviceReleaseAttribs, and it also
	 * gates the source-queue and find-me checks.
	 */
	private boolean extDevReleaseStationEnabled;
	/**
	 * Remote-logging checkbox state, loaded from the ext-device.remote-logging.enabled attribute.
	 * On submit it is written back, and logged, only when it differs from the stored value.
	 */
	private boolean remoteLoggingEnabled;
	/**
	 * Whether document processing was on when the printer was last loaded.
	 * isTurningOnDeviceDocProc compares it with the current value so the licence limit can treat
	 * newly enabled devices differently.
	 */
	private boolean isDocProcEnabledAtPageLoad;

	/**
	 * Cache of all printers for the selection lists. getPrinterList fills it lazily, and
	 * initialisePrinterList clears it whenever editPrinter opens a printer.
	 */
	private List<BasicPrinterWithAttributes> printerList;
	/**
	 * Set through its setter and read only by getUserSourceType.
	 */
	private UserSourceTypeConfig userSourceTypeConfig;

	/**
	 * Name under which this page is registered, for callers that look it up by name.
	 */
	public static final String PAGE_NAME = "PrinterDetails";

	/**
	 * Tabs in display order. getTabIndex returns the ordinal, so reordering constants changes
	 * every index, including the SUMMARY check in setPageWarnings and the QUEUES check in
	 * isQueuesTab. Each getTabData call builds a fresh TabData whose overrides read the page's
	 * current printer at the moment they are asked.
	 */
	public enum Tab implements TabPanel.SelectableTab<PrinterDetails> {
		@SuppressWarnings("unused")
		SUMMARY {
			@Override
			public TabPanel.TabData getTabData(final PrinterDetails pd) {
				return new TabPanel.TabData("tab-summary");
			}
		},
		@SuppressWarnings("unused")
		QUEUES {
			@Override
			public TabPanel.TabData getTabData(final PrinterDetails pd) {
				return new TabPanel.TabData("tab-queues") {
					@Override
					public boolean isEnabled() {
						// Queues only make sense for a printer that owns direct print queues, so
						// this tab is hidden and disabled by the same test.
						return pd.getPrinter().hasDirectPrintQueues();
					}

					@Override
					public boolean isVisible() {
						return pd.getPrinter().hasDirectPrintQueues();
					}
				};
			}
		},
		@SuppressWarnings("unused")
		CHARGING {
			@Override
			public TabPanel.TabData getTabData(final PrinterDetails pd) {
				return new TabPanel.TabData("tab-advanced-charging") {
					@Override
					public boolean isVisible() {
						// Visible only when isProducesLogs holds; for devices that needs copier,
						// scanner or fax support, while ordinary printers always qualify.
						return pd.isProducesLogs();
					}
				};
			}
		},
		@SuppressWarnings("unused")
		FILTERS {
			@Override
			public TabPanel.TabData getTabData(final PrinterDetails pd) {
				return new TabPanel.TabData("tab-filters") {
					@Override
					public boolean isVisible() {
						// Hidden only for external devices whose type lists no authentication
						// modes.
						return pd.isSupportsAuthentication();
					}
				};
			}
		},
		@SuppressWarnings("unused")
		SCRIPT {
			@Override
			public TabPanel.TabData getTabData(final PrinterDetails pd) {
				return new TabPanel.TabData("tab-script");
			}
		},
		@SuppressWarnings("unused")
		JOB_LOG {
			@Override
			public TabPanel.TabData getTabData(final PrinterDetails pd) {
				return new TabPanel.TabData("tab-job-log") {
					@Override
					public boolean isEnabled() {
						// Shown whenever logs are produced, but disabled for template printers.
						return !pd.getPrinter().isTemplatePrinter();
					}

					@Override
					public boolean isVisible() {
						return pd.isProducesLogs();
					}
				};
			}
		},
		@SuppressWarnings("unused")
		STATS {
			@Override
			public TabPanel.TabData getTabData(final PrinterDetails pd) {
				return new TabPanel.TabData("tab-stats") {
					@Override
					public boolean isEnabled() {
						// Disabled for template printers and for virtual queues, while still shown
						// whenever logs are produced.
						return !pd.getPrinter().isTemplatePrinter() && !pd.getPrinter().isVirtual();
					}

					@Override
					public boolean isVisible() {
						return pd.isProducesLogs();
					}
				};
			}
		},
		@SuppressWarnings("unused")
		ADVANCED {
			@Override
			public TabPanel.TabData getTabData(final PrinterDetails pd) {
				return new TabPanel.TabData("tab-advanced") {
					@Override
					public boolean isVisible() {
						// Only external devices get the advanced tab.
						return pd.getPrinter().isExternalDevice();
					}
				};
			}
		};

		@Override
		public int getTabIndex() {
			// getTabLabels and the enabled, visible and new-tag lists are all built from values()
			// in enum order, so these indexes line up with the positions in those lists.
			return ordinal();
		}
	}

	@Override
	public AccessRightList getPageAccessRights() {
		final Printer p = getPrinter();
		// Devices and printers are guarded by different section rights. A null printer falls back
		// to the printers right, e.g. when rights are asked before any printer is set.
		return p != null && p.isExternalDevice() ? new AccessRightList(AccessRight.CanAccessDevicesSection) : new AccessRightList(AccessRight.CanAccessPrintersSection);
	}

	// ////// getters and setters //////////

	public abstract DocProcEntitlementManager getDocProcEntitlementManager();

	public abstract ApplicationLogManager getApplicationLogManager();

	public abstract SpooledJobManager getSpooledJobManager();

	public abstract ExtDeviceManager getExtDeviceManager();

	public abstract PrinterManager getPrinterManager();

	public abstract AccountManager getAccountManager();

	public abstract WebPrintManager getWebPrintManager();

	public abstract UserManager getUserManager();

	public abstract ServerManager getServerManager();

	public abstract ScanActionManager getScanActionManager();

	public abstract ExtDeviceStateManager getExtDeviceStateManager();

	public abstract DeviceDeploymentManager getDeviceDeploymentManager();

	public abstract LicenseManager getLicenseManager();

	public abstract DeviceEndOfLifeService getDeviceEndOfLifeService();

	/**
	 * Id of the printer last rendered. summaryFormSubmit compares it with the submitted printer's
	 * id to detect a form posted for a different printer.
	 */
	public abstract long getDisplayedPrinterId();

	public abstract void setDisplayedPrinterId(long displayedPrinterId);

	public abstract Printer getPrinter();

	public abstract void setPrinter(Printer printer);

	/**
	 * Name of the pressed submit button; summaryFormSubmit acts on CANCEL, DEPLOY and OK.
	 */
	public abstract String getSelectedButton();

	/**
	 * NOT_DISABLED leaves the printer's disabled settings untouched on submit. Any other value is
	 * converted to a date by DisableUntilPeriodEnum.toDateValue.
	 */
	public abstract DisableUntilPeriodEnum getDisableUntil();

	public abstract DeviceLanguageSelectionEnum getDeviceLanguageSelection();

	public abstract void setDeviceLanguageSelection(DeviceLanguageSelectionEnum deviceLanguageSelection);

	/**
	 * A null value skips applyQueueType and the forward-target check on submit.
	 */
	@Nullable
	public abstract QueueType getQueueType();

	public abstract void setQueueType(@Nullable QueueType queueType);

	public abstract List<SelectablePrinterList.SelectablePrinter> getCanForwardTo();

	public abstract void setCanForwardTo(List<SelectablePrinterList.SelectablePrinter> canForwardTo);

	/**
	 * Filled only when exactly one compatible redirect queue exists.
	 */
	public abstract Printer getCanForwardToSingle();

	public abstract void setCanForwardToSingle(Printer canForwardToSingle);

	public abstract boolean isTargetOverridesSettings();

	public abstract void setTargetOverridesSettings(boolean targetOverridesSettings);

	/**
	 * When false, submit stores ReleaseMode.DISABLED whatever getReleaseStationMode holds.
	 */
	public abstract boolean getReleaseStationEnabled();

	public abstract void setReleaseStationEnabled(boolean releaseStationEnabled);

	public abstract ReleaseMode getReleaseStationMode();

	public abstract void setReleaseStationMode(ReleaseMode releaseStationMode);

	public abstract boolean isEnableChargeRates();

	public abstract void setEnableChargeRates(boolean enableChargeRates);

	public abstract void setEnableBlockReleaseOnDeviceError(boolean enableBlockReleaseOnDeviceError);

	public abstract boolean isEnableBlockReleaseOnDeviceError();

	public abstract void setReleaseAllOnLogin(boolean releaseAllOnLogin);

	public abstract boolean isReleaseAllOnLogin();

	/**
	 * Loaded only for device types that use price lines, and passed to
	 * printer.saveDevicePriceLines on submit.
	 */
	public abstract List<DevicePriceLine> getDevicePriceLines();

	public abstract void setDevicePriceLines(List<DevicePriceLine> devicePriceLines);

	/**
	 * Advanced means a page threshold with a separate cost after it; simple means one flat
	 * per-page cost. See createScanCostModel for how each is stored.
	 */
	public abstract void setScanCostModelAdvanced(boolean scanCostModelAdvanced);

	public abstract boolean isScanCostModelAdvanced();

	public abstract double getScanCostPerPage();

	public abstract void setScanCostPerPage(double scanCostPerPage);

	public abstract double getScanCostAfterThreshold();

	public abstract void setScanCostAfterThreshold(double scanCostAfterThreshold);

	/**
	 * Shown as 1 in simple mode and stored only when advanced mode is on.
	 */
	public abstract int getScanPageCountThreshold();

	public abstract void setScanPageCountThreshold(int scanPageCountThreshold);

	public abstract void setFaxCostModelAdvanced(boolean faxCostModelAdvanced);

	public abstract boolean isFaxCostModelAdvanced();

	public abstract double getFaxCostPerPage();

	public abstract void setFaxCostPerPage(double faxCostPerPage);

	public abstract double getFaxCostAfterThreshold();

	public abstract void setFaxCostAfterThreshold(double faxCostAfterThreshold);

	public abstract int getFaxPageCountThreshold();

	public abstract void setFaxPageCountThreshold(int faxPageCountThreshold);

	public abstract List<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> getAssociatedPrinters();

	public abstract void setAssociatedPrinters(List<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> associatedPrinters);

	public abstract List<LocaleSelectableListItem> getSelectableLanguages();

	public abstract void setSelectableLanguages(List<LocaleSelectableListItem> selectableLanguages);

	public abstract AuthenticationOptions getDeviceAuthenticationOptions();

	public abstract void setDeviceAuthenticationOptions(AuthenticationOptions deviceAuthenticationOptions);

	public abstract void setDeviceType(@Nullable ExtDeviceType deviceType);

	@Nullable
	public abstract ExtDeviceType getDeviceType();

	/**
	 * Colour detection mode as loaded. saveSettings compares the saved printer against it to
	 * decide whether to mark provider config as updated.
	 */
	public abstract void setPreviousColorDetectionMode(PrinterColorDetectionMode previousColorDetectionMode);

	public abstract PrinterColorDetectionMode getPreviousColorDetectionMode();

	/**
	 * True when either stored no-popup charge flag was set. It is cleared at load if the shared
	 * account it names no longer resolves.
	 */
	public abstract boolean getOverrideNoPopup();

	public abstract void setOverrideNoPopup(boolean overrideNoPopup);

	/**
	 * Holds PERSONAL or SHARED, the two values offered by getAlwaysChargeModel.
	 */
	public abstract String getOverrideAccountSelection();

	public abstract void setOverrideAccountSelection(String overrideAccountSelection);

	public abstract String getOverrideSharedAccountName();

	public abstract void setOverrideSharedAccountName(String overrideSharedAccountName);

	public abstract String getOverrideSharedAccountAction();

	public abstract void setOverrideSharedAccountAction(String overrideSharedAccountAction);

	/**
	 * Comma-separated group names typed by the admin. saveSettings parses it with
	 * createPrinterGroupNameList, and a blank value clears the printer's groups.
	 */
	public abstract String getPrinterGroupsString();

	public abstract void setPrinterGroupsString(String printerGroupsString);

	public abstract void setPrinterGroupList(List<String> printerGroupList);

	/**
	 * Null only until executeRender replaces it with an empty list and, when loading, with the
	 * printer's group names.
	 */
	@Nullable
	public abstract List<String> getPrinterGroupList();

	public abstract void setPrinterGroupSelectionModel(IPropertySelectionModel printerGroupSelectionModel);

	public abstract IPropertySelectionModel getPrinterGroupSelectionModel();

	/**
	 * On save it is compared with the stored alternate-id attribute, and only a change triggers
	 * the uniqueness-checked update.
	 */
	public abstract String getAlternateId();

	public abstract void setAlternateId(String alternateId);

	public abstract boolean isArchivingEnabled();

	public abstract void setArchivingEnabled(boolean archivingEnabled);

	/********* Watermark **********/
	public abstract boolean isWatermarkEnabled();

	public abstract void setWatermarkEnabled(boolean watermarkEnabled);

	public abstract String getWatermarkText();

	public abstract void setWatermarkText(String watermarkText);

	public abstract int getWatermarkFontSize();

	public abstract void setWatermarkFontSize(int watermarkFontSize);

	public abstract WatermarkGrayLevelEnum getWatermarkGrayLevel();

	public abstract void setWatermarkGrayLevel(WatermarkGrayLevelEnum watermarkGrayLevel);

	public abstract WatermarkPositionEnum getWatermarkPosition();

	public abstract void setWatermarkPosition(WatermarkPositionEnum watermarkPosition);

	/**
	 * Stored as boolean attributes: FROM_RIGHT and FROM_TOP are saved as true, the other
	 * directions as false.
	 */
	public abstract WatermarkXDirectionEnum getWatermarkDirectionOverrideX();

	public abstract void setWatermarkDirectionOverrideX(WatermarkXDirectionEnum watermarkDirectionOverrideX);

	public abstract WatermarkYDirectionEnum getWatermarkDirectionOverrideY();

	public abstract void setWatermarkDirectionOverrideY(WatermarkYDirectionEnum watermarkDirectionOverrideY);

	/**
	 * Custom offset. Loaded with a default of 25 and clamped to zero or more when saved.
	 */
	public abstract Integer getWatermarkPositionOverrideX();

	public abstract void setWatermarkPositionOverrideX(Integer watermarkPositionOverrideX);

	public abstract Integer getWatermarkPositionOverrideY();

	public abstract void setWatermarkPositionOverrideY(Integer watermarkPositionOverrideY);

	public abstract PrintActionOnFailureEnum getActionOnFailure();

	public abstract void setActionOnFailure(PrintActionOnFailureEnum actionOnFailure);

	/**
	 * For virtual queues, submit forces the failure action to HOLD unless this override is ticked.
	 */
	public abstract boolean getFailureModeVirtualQueueOverride();

	public abstract void setFailureModeVirtualQueueOverride(boolean failureModeVirtualQueueOverride);

	public abstract PrintReconnectChargeEnum getReconnectCharge();

	public abstract void setReconnectCharge(PrintReconnectChargeEnum reconnectCharge);

	public abstract PrintReconnectLogUserEnum getReconnectLogUserType();

	public abstract void setReconnectLogUserType(PrintReconnectLogUserEnum reconnectLogUserType);

	public abstract String getReconnectSharedAccount();

	public abstract void setReconnectSharedAccount(String reconnectSharedAccount);

	public abstract String getReconnectLogUserText();

	public abstract void setReconnectLogUserText(String reconnectLogUserText);

	public abstract boolean isHardwareCheckEnabled();

	public abstract void setHardwareCheckEnabled(boolean hardwareCheckEnabled);

	public abstract HardwareCheckAdjustMode getHardwareCheckAdjustMode();

	public abstract void setHardwareCheckAdjustMode(HardwareCheckAdjustMode hardwareCheckAdjustMode);

	/**
	 * Stored only when the adjust mode is ADJUST.
	 */
	public abstract boolean getHardwareCheckOnlyAdjustIfLess();

	public abstract void setHardwareCheckOnlyAdjustIfLess(boolean hardwareCheckOnlyAdjustIfLess);

	public abstract String getEmail();

	public abstract void setEmail(@Nullable String email);

	public abstract String getGuestEmail();

	public abstract void setGuestEmail(String guestEmail);

	/**
	 * An empty string stands for the primary server. It is trimmed to null before comparing with
	 * the printer and before saving.
	 */
	public abstract String getDeviceSiteServerUuid();

	public abstract void setDeviceSiteServerUuid(String deviceSiteServerUuid);

	public abstract void setSiteServers(boolean isSiteServersEnabled);

	public abstract boolean isEnableSnmpv3();

	public abstract void setEnableSnmpv3(boolean enableSnmpv3);

	public abstract String getSnmpv3AuthProtocol();

	public abstract void setSnmpv3AuthProtocol(String snmpv3AuthProtocol);

	public abstract String getSnmpv3PrivacyProtocol();

	public abstract void setSnmpv3PrivacyProtocol(String snmpv3PrivacyProtocol);

	public abstract void setQueueConfidentialityEnabled(boolean queueConfidentialityEnabled);

	public abstract boolean isQueueConfidentialityEnabled();

	/**
	 * Whether admin username and password were both stored at load. Submit uses it to warn only
	 * when details are entered for a device that lacked them.
	 */
	public abstract boolean isDeviceAdminDetailsPreviouslyDefined();

	public abstract void setDeviceAdminDetailsPreviouslyDefined(boolean deviceAdminDetailsPreviouslyDefined);

	/**
	 * HTML warning for the source queue label. setPageWarnings resets it to null on every pass
	 * before recomputing it.
	 */
	public abstract String getPrintReleaseWarning();

	public abstract void setPrintReleaseWarning(@Nullable String printReleaseWarning);

	/**
	 * Looks the component up by its template id. It holds the find-me destination selections and
	 * runs its own checks and warnings.
	 */
	public FindMePrintingConfiguration getFindMePrintingConfig() {
		return (FindMePrintingConfiguration) getComponent("findMePrintingConfig");
	}

	public DeviceAuthOptions getAuthenticationOptionsConfig() {
		return (DeviceAuthOptions) getComponent("deviceAuthOptions");
	}

	/**
	 * Filled on first use and kept until editPrinter clears it, so repeated template calls within
	 * the page's life query the manager once.
	 */
	public List<BasicPrinterWithAttributes> getPrinterList() {
		if (printerList == null) {
			printerList = CategorizedSelectablePrinterList.findPrinters(getPrinterManager());
		}
		return printerList;
	}

	@Override
	public void pageBeginRender(final PageEvent event) {
		// Runs all loading inside one transaction. The cast selects the Runnable form of
		// runInTransaction.
		transactionHelper.runInTransaction((Runnable) () -> executeRender(event));
	}

	private void executeRender(final PageEvent event) {
		logger.debug("pageBeginRender: PrinterDetails");

		// Gives the template a non-null list before anything else reads it.
		if (getPrinterGroupList() == null) {
			setPrinterGroupList(new ArrayList<>());
		}

		// Rebuilt on every pass from all groups the manager knows, so newly created groups appear.
		setPrinterGroupSelectionModel(makePrinterGroupSelectionModel());

		// The printer is reloaded only when no errors are recorded. After a failed submit the
		// edited, unsaved printer is kept, so the form shows what the admin entered.
		if (getErrorMessages().isEmpty()) {
			// Fetches a fresh copy using the id of the printer the page currently holds.
			final Printer p = getExistingPrinter(getPrinter().getId());
			if (p != null) {
				// Reading the attributes and the group count here, inside the transaction, loads
				// them before later code uses them.
				p.getAttributes();
				p.getPrinterGroups().size();
				setPrinter(p);

			}
			// On a form rewind, the user manager's session is cleared once the fresh printer has
			// been set.
			if (event.getRequestCycle().isRewinding()) {
				getUserManager().clearSession();
			}
		}

		// Copies stored values into form properties. This is skipped on rewind so it cannot
		// overwrite values being submitted, and skipped after errors so the admin's input
		// survives.
		if (!event.getRequestCycle().isRewinding() && getErrorMessages().isEmpty()) {

			final Printer printer = getPrinter();

			// Check the currently logged in admin is allowed to see the printer
			if (!canAccessPrinter(printer)) {
				// Admins limited to a subset of printers are sent to the access-denied page.
				logger.debug("Access to printer display page denied as admin is restricted to a subgroup of printers");
				final IPage accessDeniedPage = getRequestCycle().getPage("ErrorAccessDenied");
				WebUtils.redirectToPage(accessDeniedPage);
			}

			final Attributes<PrinterAttribute> attr = printer.getAttributes();

			// Charge rates count as enabled whenever the stored long string is not blank.
			String chargeRates = attr.getLongString("charge-rates", "");
			setEnableChargeRates(StringUtils.isNotBlank(chargeRates));

			setPreviousColorDetectionMode(printer.getColorDetectionMode());

			// One stored mode drives two controls. The checkbox is ticked unless the mode is
			// DISABLED, and the select keeps the stored value.
			ReleaseMode releaseMode = printer.getReleaseStationMode();
			setReleaseStationEnabled(releaseMode != ReleaseMode.DISABLED);
			setReleaseStationMode(releaseMode);

			setAlternateId(attr.getString("alternate-id").orElse(""));

			// Two stored flags become one no-popup checkbox plus a PERSONAL/SHARED choice. If both
			// flags were set, SHARED wins. The shared-account action defaults to SHARED.
			final boolean overrideChargePersonal = attr.getBoolean("override-no-popup-charge-personal", false);
			final boolean overrideChargeShared = attr.getBoolean("override-no-popup-charge-shared", false);
			final String chargeAction = attr.getString("override-no-popup-shared-account-action").orElse("SHARED");

			setOverrideNoPopup(overrideChargePersonal || overrideChargeShared);
			setOverrideAccountSelection(overrideChargeShared ? "SHARED" : "PERSONAL");
			setOverrideSharedAccountAction(chargeAction);
			if (overrideChargeShared) {
				// An id of zero or less means no account was stored, so the name stays blank and
				// the override is switched off below.
				final long sharedId = attr.getLong("override-no-popup-charge-shared-id", -1L);
				String name = "";
				if (sharedId > 0) {
					name = AccountSelectionMode.loadSharedAccountName(getAccountManager(), sharedId);
				}
				if (StringUtils.isBlank(name)) {
					// ID has been deleted so reset pop-up mode to 'No Popup'
					setOverrideNoPopup(false);
				} else {
					setOverrideSharedAccountName(name);
				}
			}

			/*
			 * LOAD DEVICE PROPERTIES
			 */
			if (printer.isExternalDevice()) {
				// Refers to the same attribute set as attr, because getPrinter() returns the
				// printer loaded above.
				final Attributes<PrinterAttribute> attrs = getPrinter().getAttributes();

				// The manager resolves the device type by the printer's device type name. Price
				// lines are loaded only when a type is found and it uses price lines.
				final ExtDeviceType dt = getExtDeviceManager().getDeviceType(printer.getDeviceType().getName());
				if (dt != null && dt.isUsesPriceLine()) {
					setDevicePriceLines(getExtDeviceManager().getExtDevicePriceLines(printer.getId()));
				}

				// A positive volume page limit marks the advanced model. In simple mode both cost
				// fields show the volume cost and the threshold shows 1. For example, a stored
				// model with cost 0, limit 0 and volume cost 0.10 displays as 0.10 per page.
				setScanCostModelAdvanced(printer.getScanCostModel().getVolumePageLimit() > 0);
				if (isScanCostModelAdvanced()) {
					setScanCostPerPage(printer.getScanCostModel().getCostPerPage());
					setScanCostAfterThreshold(printer.getScanCostModel().getVolumeCostPerPage());
					setScanPageCountThreshold(printer.getScanCostModel().getVolumePageLimit());
				} else {
					setScanCostPerPage(printer.getScanCostModel().getVolumeCostPerPage());
					setScanCostAfterThreshold(printer.getScanCostModel().getVolumeCostPerPage());
					setScanPageCountThreshold(1);
				}

				// Fax costs use the same advanced and simple mapping as scan costs.
				setFaxCostModelAdvanced(printer.getFaxCostModel().getVolumePageLimit() > 0);
				if (isFaxCostModelAdvanced()) {
					setFaxCostPerPage(printer.getFaxCostModel().getCostPerPage());
					setFaxCostAfterThreshold(printer.getFaxCostModel().getVolumeCostPerPage());
					setFaxPageCountThreshold(printer.getFaxCostModel().getVolumePageLimit());
				} else {
					setFaxCostPerPage(printer.getFaxCostModel().getVolumeCostPerPage());
					setFaxCostAfterThreshold(printer.getFaxCostModel().getVolumeCostPerPage());
					setFaxPageCountThreshold(1);
				}

				setDeviceType(dt);
				// Authentication options are held in a page property and saved through the device
				// manager on submit.
				setDeviceAuthenticationOptions(getExtDeviceManager().getAuthenticationOptions(printer.getId()));

				// Source queues the device releases from, built as a list of pre-selected items
				// for the list component.
				final List<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> associatedPrinters = PrintReleaseSourceSelectablePrinterList
						.createSelectedList(fetchPrintersWithIds(printer.getExtDeviceAssociatedPrinterIds()));
				setAssociatedPrinters(associatedPrinters);
				// load released on
				final List<Long> extDeviceReleasesOnIds = printer.getExtDeviceReleasesOnIds();
				// An empty releases-on list means find-me printing is off, with no destinations
				// shown.
				if (extDeviceReleasesOnIds.isEmpty()) {
					getFindMePrintingConfig().setFindMePrintingSupportEnabled(false);
					getFindMePrintingConfig().setDestinationPrintQueues(new ArrayList<>(0));
				} else {
					getFindMePrintingConfig().setFindMePrintingSupportEnabled(true);

					// fetchExistingPrintersWithIds drops ids that are missing or deleted, so this
					// list can be shorter than the stored ids.
					final List<PrintReleaseDestinationSelectablePrinterList.PrintReleaseDestinationSelectablePrinter> sps = PrintReleaseDestinationSelectablePrinterList
							.createSelectedList(fetchExistingPrintersWithIds(extDeviceReleasesOnIds));
					getFindMePrintingConfig().setDestinationPrintQueues(sps);

					// With exactly one destination it also becomes the single-destination choice
					// and is ticked in the group list. For example, stored ids [42] select queue
					// 42 in both places.
					if (extDeviceReleasesOnIds.size() == 1) {
						getFindMePrintingConfig().setSingleDestinationPrinter(
								PrintReleaseDestinationSelectablePrinterList.createSelectedList(fetchExistingPrintersWithIds(extDeviceReleasesOnIds))
										.stream()
										.findAny()
										.orElse(null)
						);
						// select single destination in the groups
						getFindMePrintingConfig().getDestinationPrintQueues()
								.stream()
								.filter(queue -> queue.getId()
								== extDeviceReleasesOnIds.getFirst())
								.forEach(queue -> queue.setSelected(true));
					}

					// A stored find-me release mode is used if it names a known value. Otherwise
					// the mode is inferred from the count: one id gives SINGLE_QUEUE and more give
					// MULTIPLE_QUEUES.
					final Optional<String> findMeReleaseModeAttr = attrs.getString("ext-device.find-me-release-mode");
					if (findMeReleaseModeAttr.isPresent() && ExtDeviceReleaseTo.getEnumByName(findMeReleaseModeAttr.get()) != null) {
						getFindMePrintingConfig().setExtDeviceReleaseTo(ExtDeviceReleaseTo.getEnumByName(findMeReleaseModeAttr.get()));
					} else {
						getFindMePrintingConfig()
								.setExtDeviceReleaseTo(extDeviceReleasesOnIds.size() == 1 ? ExtDeviceReleaseTo.SINGLE_QUEUE : ExtDeviceReleaseTo.MULTIPLE_QUEUES);
					}
				}

				final PrinterInterface.ReleaseOnErrorMode errorMode = getPrinter().getReleaseOnErrorMode();
				// The checkbox means 'block release on error'. Any mode other than ALLOW shows it
				// ticked.
				setEnableBlockReleaseOnDeviceError(mapReleaseOnErrorModeToCheckbox(errorMode));
				setReleaseAllOnLogin(getPrinter().getAttribDeviceReleaseAllOnLogin());

				// For device types that need an admin login, a blank username or password adds a
				// warning and records that the details were not yet defined.
				if (isDeviceNeedsAdminLogin()) {
					if (StringUtils.isBlank(attrs.getString("ext-device.admin.username").orElse(null)) || StringUtils
							.isBlank(attrs.getString("ext-device.admin.password").orElse(null))) {
						setDeviceAdminDetailsPreviouslyDefined(false);
						addWarningMessage(getMessage("ext-device-no-admin-user-pass"));
					} else {
						setDeviceAdminDetailsPreviouslyDefined(true);
					}
				}
				// A null server UUID becomes an empty string, the value getSiteServerModel offers
				// for the primary server.
				setDeviceSiteServerUuid(StringUtils.trimToEmpty(printer.getSiteServerUuid()));
				setSiteServers(getServerManager().isSiteServers());

				// Determine which functions have been enabled

				this.extDevReleaseStationEnabled = printer.getExtDeviceFunctions().contains(ExtDeviceFunction.RELEASE);
				// Release station state comes from the device's function set, while remote logging
				// comes from an attribute.
				this.remoteLoggingEnabled = attr.getBoolean("ext-device.remote-logging.enabled", false);

				// Falls back to DEVICE_DEFAULT_LANGUAGE if the attribute is missing.
				final DeviceLanguageSelectionEnum deviceLanguageSelectionEnum = attrs
						.getEnum("ext-device.language-selection.option", DeviceLanguageSelectionEnum.class,
								DeviceLanguageSelectionEnum.DEVICE_DEFAULT_LANGUAGE);
				setDeviceLanguageSelection(deviceLanguageSelectionEnum);

				final Optional<String> selectedLocales = attr.getString("ext-device.language-selection.locales");
				// Stored locales are a comma-separated list. A missing attribute leaves no
				// languages selected.
				String[] localeCodes = new String[0];
				if (selectedLocales.isPresent()) {
					localeCodes = selectedLocales.get().split(",");
				}
				final List<Locale> supportedLanguages = getSupportedLanguages();

				// For two specific device type namespaces, compared case-insensitively, the MAORI
				// locale is added to the offered languages.
				final String deviceTypeNameSpace = getDeviceType().getType();
				if ("EXT_RICOH_SMARTSDK".equalsIgnoreCase(deviceTypeNameSpace)
						|| "EXT_RICOH_SSDK_PRN".equalsIgnoreCase(deviceTypeNameSpace)) {
					supportedLanguages.add(Locale.forLanguageTag(LocaleUtils.MAORI));
				}

				// Each supported locale becomes an item, ticked when its code appears in the
				// stored list.
				final List<LocaleSelectableListItem> selectableList = LocaleSelectableListItem.createList(supportedLanguages, List.of(localeCodes));
				setSelectableLanguages(selectableList);
			} else {
				// Ordinary printers have no external device type.
				setDeviceType(null);
				final List<Long> allowedIds = printer.getCompatibleRedirectQueueIds();
				// A single compatible redirect queue is also exposed as one printer for a simpler
				// control.
				if (allowedIds.size() == 1) {
					final long id = allowedIds.getFirst();
					setCanForwardToSingle(getExistingPrinter(id));
				}

				final List<SelectablePrinterList.SelectablePrinter> sps = new ArrayList<>(allowedIds.size());
				// Missing or deleted printers are skipped, so only live forward targets are
				// listed, each pre-selected.
				for (final Printer pr : fetchPrintersWithIds(allowedIds)) {
					if (pr == null || pr.isDeleted()) {
						continue;
					}
					sps.add(new SelectablePrinterList.SelectablePrinter(pr, true, getLocale()));
				}
				setCanForwardTo(sps);

				setActionOnFailure(printer.getActionOnFailure());
				// The override is honoured only for virtual queues. For physical queues it always
				// loads as false.
				setFailureModeVirtualQueueOverride(printer.isVirtual() && attr.getBoolean("fail.virtual-queue.override", false));
				// Reconnect defaults are set first and replaced only under PRINT_NEW_WITH_REPLAY,
				// so every other failure action shows the defaults.
				setReconnectCharge(PrintReconnectChargeEnum.DEFAULT);
				setReconnectLogUserType(PrintReconnectLogUserEnum.USER_FROM_PRINT_QUEUE);

				if (getActionOnFailure() == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY) {
					setReconnectCharge(attr.getEnum("fail.reconnect.charge-to", PrintReconnectChargeEnum.DEFAULT));
					if (getReconnectCharge() == PrintReconnectChargeEnum.SHARED_ACCOUNT) {
						// As with the no-popup override, an account id that no longer resolves to
						// a name resets the reconnect charge to DEFAULT.
						final long sharedId = attr.getLong("fail.reconnect.shared-acct-id", -1L);
						String name = "";
						if (sharedId > 0) {
							name = AccountSelectionMode.loadSharedAccountName(getAccountManager(), sharedId);
						}
						setReconnectSharedAccount(AccountSelectionMode.loadSharedAccountName(getAccountManager(), sharedId));
						if (StringUtils.isBlank(name)) {
							// ID has been deleted so reset Charge Mode to 'Default'
							setReconnectCharge(PrintReconnectChargeEnum.DEFAULT);
						} else {
							setReconnectSharedAccount(name);
						}
					}
					// A USER_OVERRIDE with no stored user name falls back to
					// USER_FROM_PRINT_QUEUE.
					setReconnectLogUserType(attr.getEnum("fail.reconnect.log-user-mode", PrintReconnectLogUserEnum.USER_FROM_PRINT_QUEUE));

					if (getReconnectLogUserType() == PrintReconnectLogUserEnum.USER_OVERRIDE) {
						final String userName = attr.getString("fail.reconnect.log-user-name").orElse("");
						if (StringUtils.isBlank(userName)) {
							// User has been deleted so reset Charge Mode to 'Default'
							setReconnectLogUserType(PrintReconnectLogUserEnum.USER_FROM_PRINT_QUEUE);
						} else {
							setReconnectLogUserText(userName);
						}

					}
				}

				// Any mode other than DONT_HIDE shows as enabled. Saving writes back only
				// HIDE_DOCUMENT_NAMES_ONLY or DONT_HIDE.
				final QueueConfidentialityMode queueConfidentialityMode = attr.getEnum("queue-confidentiality-mode", QueueConfidentialityMode.DONT_HIDE);
				setQueueConfidentialityEnabled(!queueConfidentialityMode.equals(QueueConfidentialityMode.DONT_HIDE));

				// Defaults are: check off, DONT_ADJUST, and only-if-less on.
				setHardwareCheckEnabled(attr.getBoolean("hw-check.enabled", false));
				setHardwareCheckAdjustMode(attr.getEnum("hw-check.adjust-mode", HardwareCheckAdjustMode.DONT_ADJUST));
				setHardwareCheckOnlyAdjustIfLess(attr.getBoolean("hw-check.auto-adjust.only-if-less", true));

				// An absent email becomes null, which checkEmailValid treats as nothing to check.
				setEmail(printer.getEmail().orElse(null));

			}

			// Applies to printers and devices alike. Protocol names default to MD5 and DES when
			// not stored.
			setEnableSnmpv3(attr.getBoolean("snmpv3.enabled", false));
			setSnmpv3AuthProtocol(attr.getString("snmpv3.auth-protocol")
					.orElse(SNMPConfiguration.Snmpv3AuthProtocol.MD5.name()));
			setSnmpv3PrivacyProtocol(attr.getString("snmpv3.privacy-protocol")
					.orElse(SNMPConfiguration.Snmpv3PrivacyProtocol.DES.name()));

			// Queue type is derived from the virtual flag rather than stored separately.
			setQueueType(printer.isVirtual() ? QueueType.VIRTUAL : QueueType.PHYSICAL);
			setTargetOverridesSettings(attr.getBoolean("redirect.target-overrides-settings", false));

			// Groups are loaded twice: as a sorted, comma-joined string for editing and as an
			// unsorted name list.
			populatePrinterGroupString();

			// Printer groups
			setPrinterGroupList(fetchPrinterGroupNames());

			// Watermark details are stored in attributes
			setWatermarkEnabled(attr.getBoolean("watermark.enabled", false));
			// Watermark defaults are the localised default text, font size 8, MEDIUM grey, BOTTOM
			// position and offsets of 25 from left and bottom.
			setWatermarkText(attr.getString("watermark.text").orElse(getMessage("watermark-text-default")));
			setWatermarkFontSize(attr.getInteger("watermark.font-size", 8));
			setWatermarkGrayLevel(attr.getEnum("watermark.gray-level", WatermarkGrayLevelEnum.MEDIUM));

			setWatermarkPosition(attr.getEnum("watermark.position", WatermarkPositionEnum.BOTTOM));

			// Direction attributes are booleans: true means FROM_RIGHT for x and FROM_TOP for y.
			setWatermarkDirectionOverrideX(
					attr.getBoolean("watermark.position-direction-x", false) ? WatermarkXDirectionEnum.FROM_RIGHT : WatermarkXDirectionEnum.FROM_LEFT);

			setWatermarkDirectionOverrideY(
					attr.getBoolean("watermark.position-direction-y", false) ? WatermarkYDirectionEnum.FROM_TOP : WatermarkYDirectionEnum.FROM_BOTTOM);

			setWatermarkPositionOverrideX(attr.getInteger("watermark.position-overrride-x", 25));
			setWatermarkPositionOverrideY(attr.getInteger("watermark.position-overrride-y", 25));

			// Guest email defaults to an empty string rather than null.
			setGuestEmail(printer.getGuestEmail().orElse(""));
			setArchivingEnabled(printer.isArchivingEnabled());
		}

		// Unlike the block above, this also runs on rewind, recording doc proc state from the
		// reloaded printer so submit can tell whether it is being switched on.
		if (getErrorMessages().isEmpty()) {
			this.isDocProcEnabledAtPageLoad = getPrinter().getAttribDeviceDocProcEnabled();
		}

		// Warnings are recomputed on every pass, whether rendering or rewinding.
		setPageWarnings();
		// Updated only when rendering, so during a submit it still holds the id that was shown on
		// the form.
		if (!event.getRequestCycle().isRewinding()) {
			setDisplayedPrinterId(getPrinter().getId());
		}
	}

	/**
	 * Set page warnings displayed via component labels and in warning div
	 */
	private void setPageWarnings() {

		// Warning displayed in component label
		setPrintReleaseWarning(null);
		// Release warnings apply only to external devices that have the RELEASE function.
		if (getPrinter().isExternalDevice() && getPrinter().getExtDeviceFunctions().contains(ExtDeviceFunction.RELEASE)) {

			// Only ticked source queues count toward these warnings.
			final List<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> selectedPrintQueuesToReleaseFrom = getSelectedPrintQueuesToReleaseFrom();

			final List<BasicPrinterWithAttributes> nonReleaseHoldPrinters = selectedPrintQueuesToReleaseFrom.stream()
					.filter(PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter::isNonHoldRelease)
					.map(PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter::getPrinter)
					.collect(Collectors.toList());
			// The builder turns the selected queues that do not hold jobs into HTML for the list
			// label.
			final String warningHtml = printerListWarningMessageBuilder.nonHoldReleaseWarning(this, nonReleaseHoldPrinters);
			setPrintReleaseWarning(warningHtml);

			final FindMePrintingConfiguration findMeComponent = getFindMePrintingConfig();
			final DeviceAuthOptions deviceAuthOptionsComponent = getAuthenticationOptionsConfig();

			// Warning flashed at top of page
			final boolean hasWarningVirtualSourceQueues = findMeComponent.addVirtualQueueWarning(selectedPrintQueuesToReleaseFrom);
			if (hasWarningVirtualSourceQueues) {
				addWarningMessage(getMessage("print-release.virtual-queue-no-destination-match-warning"));
			}

			// Added only while rendering; summaryFormSubmit repeats this check itself after
			// saving.
			if (!getRequestCycle().isRewinding() && findMeComponent.isUsingVirtualQueuesWithoutFindMe(selectedPrintQueuesToReleaseFrom)) {
				addWarningMessage(getMessage("print-release.load-balanced-queue-warning"));
			}
			// Enabling auto login on the device always adds its warning.
			if (deviceAuthOptionsComponent.isEnableAutoLogin()) {
				addWarningMessage(getMessage("ext-device-auth-anonymous-warning"));
			}
		}

		// The instanceof test tolerates a missing or differently typed tab component. The notice
		// appears only on the summary tab, during render, for devices whose auth options ask for
		// it.
		IComponent tabPanel = getComponent("printerOptionsTab");
		if (getPrinter().isExternalDevice()
				&& !getRequestCycle().isRewinding()
				&& getAuthenticationOptionsConfig().shouldEnableCardAssociationNotify()
				&& tabPanel instanceof TabPanel
				&& ((TabPanel) tabPanel).getSelectedTabIndex() == Tab.SUMMARY.getTabIndex()) {
			addWarningMessage(getMessage("ext-device-auth-mfa-notification-warning"));
		}
	}

	/**
	 * Any mode other than ALLOW maps to ticked. mapCheckboxToAllowReleaseOnErrorMode maps ticked
	 * back to DISALLOW, so ALLOW and DISALLOW round-trip unchanged.
	 */
	private boolean mapReleaseOnErrorModeToCheckbox(PrinterInterface.ReleaseOnErrorMode errorMode) {
		return !errorMode.equals(PrinterInterface.ReleaseOnErrorMode.ALLOW);
	}

	/**
	 * Ticked means DISALLOW and unticked means ALLOW.
	 */
	private PrinterInterface.ReleaseOnErrorMode mapCheckboxToAllowReleaseOnErrorMode(final boolean checkboxState) {
		if (checkboxState) {
			return PrinterInterface.ReleaseOnErrorMode.DISALLOW;
		} else {
			return PrinterInterface.ReleaseOnErrorMode.ALLOW;
		}
	}

	/**
	 * @param printerIds the list of printer ids
	 * @return A list of (non-deleted) Printer objects.
	 */
	private List<Printer> fetchExistingPrintersWithIds(final List<Long> printerIds) {
		// Drops null entries and deleted printers from the batch lookup, keeping the order of the
		// rest.
		return fetchPrintersWithIds(printerIds).stream()
				.filter(Objects::nonNull)
				.filter(p -> !p.isDeleted())
				.collect(Collectors.toList());
	}

	private List<Printer> fetchPrintersWithIds(final List<Long> printerIds) {
		// One batch lookup for the whole id list. Callers filter out null or deleted entries
		// themselves.
		return getPrinterManager().getPrintersByIds(printerIds);
	}

	private void populatePrinterGroupString() {
		// Sorted case-insensitively, so 'alpha', 'Beta' and 'gamma' join as 'alpha, Beta, gamma'.
		List<String> pgList = fetchPrinterGroupNames();
		// show printer groups in a consistent ascending order
		pgList.sort(String.CASE_INSENSITIVE_ORDER);
		setPrinterGroupsString(StringUtils.join(pgList, ", "));

	}

	private List<String> fetchPrinterGroupNames() {
		return getGroupDisplayNames(getPrinter().getPrinterGroups());

	}

	/**
	 * Offers every printer group the manager knows, by display name.
	 */
	private IPropertySelectionModel makePrinterGroupSelectionModel() {
		final List<String> displayNames = getGroupDisplayNames(getPrinterManager().getAllPrinterGroups());
		return new StringPropertySelectionModel(displayNames);
	}

	/**
	 *
	 * @return Selection model used to populate a small picklist to select a snmpv3 auth protocol
	 */
	public IPropertySelectionModel getSnmpv3AuthProtocolModel() {
		// Offers only MD5 and SHA, with the enum name used as both value and label.
		final String[] protocolNames = { SNMPConfiguration.Snmpv3AuthProtocol.MD5.name(), SNMPConfiguration.Snmpv3AuthProtocol.SHA.name() };
		return new ValueAndLabelSelectionModel(protocolNames, protocolNames);
	}

	/**
	 *
	 * @return Selection model used to populate a small picklist to select a snmpv3 privacy protocol
	 */
	public IPropertySelectionModel getSnmpv3PrivacyProtocolModel() {
		// Offers only DES and AES, with the enum name used as both value and label.
		final String[] protocolNames = { SNMPConfiguration.Snmpv3PrivacyProtocol.DES.name(), SNMPConfiguration.Snmpv3PrivacyProtocol.AES.name() };
		return new ValueAndLabelSelectionModel(protocolNames, protocolNames);
	}

	/**
	 * @return The display names of the groups
	 */
	private List<String> getGroupDisplayNames(Collection<PrinterGroup> printerGroups) {
		// Keeps the collection's iteration order; callers sort if they need to.
		return printerGroups.stream()
				.map(PrinterGroup::getDisplayName)
				.collect(Collectors.toList());
	}

	// ////// ////// ////// //////

	public boolean isExternalDevice() {
		final Printer p = getPrinter();
		// Null-safe, unlike most helpers here, which assume a printer is set.
		return p != null && p.isExternalDevice();
	}

	@Override
	public String getPageTitle() {
		// Devices use their own title, and printers use the base page title.
		return isExternalDevice() ? getMessage("title-device") : super.getPageTitle();
	}

	public String getNameForTitle() {
		if (isExternalDevice()) {
			// Strips a leading 'device\' prefix (one backslash in the name), e.g. 'device\lobby'
			// shows as 'lobby'. It then appends an end-of-life marker when the device type is end
			// of life.
			String fullName = getPrinter().getDisplayName();
			String devicePrefix = "device\\";
			String name;
			if (fullName.startsWith(devicePrefix)) {
				name = fullName.substring(devicePrefix.length());
			} else {
				name = fullName;
			}
			return getExtDeviceType()
					.filter(ExtDeviceType::isEndOfLife)
					.map(type -> name + " (End-Of-Life)")
					.orElse(name);
		} else {
			return getPrinter().getLocalizedDisplayName(getLocale());
		}
	}

	public String getSectionName() {
		return isExternalDevice() ? "extdevices" : "printers";
	}

	public List<String> getPageCrumbs() {
		// A single crumb pointing back to the matching list page.
		return Lists.newArrayList(getParentListPage());
	}

	public String getParentListPage() {
		if (!isExternalDevice()) {
			return "PrinterList";
		} else {
			return "DeviceList";
		}
	}

	/**
	 * Checks only the section edit right for the page's own printer. The overload below also
	 * checks access to the specific printer.
	 */
	private boolean canEdit() {
		final AccessRightList rights = getPaperCutVisit().getAccessRights();
		return getPrinter().isExternalDevice() ? rights.hasAccessRight(AccessRight.CanEditDevices) : rights.hasAccessRight(AccessRight.CanEditPrinters);
	}

	/**
	 * The edit right for the printer or device a request names, and the admin's access to it.
	 */
	private boolean canEdit(final Printer printer) {
		final AccessRightList rights = getPaperCutVisit().getAccessRights();
		// Used by actions that take a printer id from the request, so the admin's access to that
		// printer is checked, not just their section right.
		return (printer.isExternalDevice() ? rights.hasAccessRight(AccessRight.CanEditDevices) : rights.hasAccessRight(AccessRight.CanEditPrinters))
				&& canAccessPrinter(printer);
	}

	public String getInErrorSinceMsg() {
		// Empty unless the status is an error code. Errors from today show only a time, and older
		// ones show date and time.
		if (!getPrinter().getStatus().isErrorCode()) {
			return "";
		}
		final Date printerStatusLastChanged = new Date(getPrinter().getStatusLastChangedTime());
		final String inErrorSince;
		if (DateTimeUtils.isToday(printerStatusLastChanged)) {
			// Just show time
			inErrorSince = formatTime(printerStatusLastChanged);
		} else {
			inErrorSince = formatDateTime(printerStatusLastChanged);
		}
		return format("in-error-since", inErrorSince);
	}

	public String getTonerStatusStyle(final TonerInformation.TonerColor color) {
		// Both thresholds are read from config on each call. The toner info decides the status for
		// the given colour from them.
		final double veryLowThreshold = getConfigManager().getDouble("toner.very-low-threshold");
		final double lowThreshold = getConfigManager().getDouble("toner.low-threshold");
		String style;
		final TonerInformation.TonerStatus s = getPrinter().getTonerInfo().getTonerStatusForColor(veryLowThreshold, lowThreshold, color);
		// VeryLow and Low get two distinct inline colour styles, and every other status gets none.
		switch (s) {
			case VeryLow:
				style = "color: #CC0000;";
				break;
			case Low:
				style = "color: #957700;";
				break;
			default:
				style = "";
				break;
		}
		return style;
	}

	public String getTonerLevelFillStyle(final TonerInformation.TonerColor color) {
		// Builds the toner bar's CSS width. It is '5%' when the device reports only that some
		// toner remains, the described level when known, and '0%' for other errors or no data. The
		// description uses an English locale for the style string.
		String percentStr = "0%"; // Set as nothing as fallback
		final TonerLevel level = getPrinter().getTonerInfo().getTonerLevel(color).orElse(new TonerLevel());
		if (level.hasError()) {
			final Optional<TonerLevel.TonerLevelError> error = level.getError();
			if (error.get() == TonerLevel.TonerLevelError.LEVEL_SOME_TONER) {
				percentStr = "5%";
			}
		} else if (level.hasTonerLevelInfo()) {
			percentStr = level.getDescription(Locale.ENGLISH);
		}

		return "width: " + percentStr;
	}

	public String getTonerLastUpdatedMessage() {
		// Empty when no toner update time has been stored.
		final Date d = getPrinter().getAttributes().getDate("toner.last-updated", null);
		if (d == null) {
			return "";
		}
		return format("toner-last-updated", formatDateTime(d));
	}

	public boolean isTonerUnknown(final TonerInformation.TonerColor color) {
		// A missing level becomes an empty TonerLevel. Unknown means an error of CAPACITY_UNKNOWN
		// or LEVEL_UNKNOWN; other errors return false.
		final TonerLevel level = getPrinter().getTonerInfo().getTonerLevel(color).orElse(new TonerLevel());
		// Test if there is an error indicating toner capacity/level is unknown
		return level.hasError() &&
				(level.getError().get() == TonerLevel.TonerLevelError.CAPACITY_UNKNOWN || level.getError().get() == TonerLevel.TonerLevelError.LEVEL_UNKNOWN);
	}

	public void updateToner(final IRequestCycle cycle) {
		// Publishes a toner-update event for this printer and returns at once, so the status
		// message only reports that the update started.
		applicationEventPublisher.publishEvent(Events.PrinterTonerUpdate.onPrinter(getPrinter(), true));
		addStatusMessage(getMessage("toner-update-started"));
	}

	public boolean isDeviceSupportsAdminLogin() {
		// Both admin-login checks call getDeviceType directly, so they are meant for external
		// devices, where a type is set during loading.
		return getDeviceType().isSupportsAdminLogin();
	}

	public boolean isDeviceNeedsAdminLogin() {
		return getDeviceType().isNeedsAdminLogin();
	}

	public void editPrinter(final long id, final Tab selectedTab) {
		// Clearing the cached printer list before showing another printer makes the next
		// getPrinterList call reload it.
		initialisePrinterList();
		final Printer p = getExistingPrinter(id);
		// Displayed id and printer are set together, so the concurrent-edit check in
		// summaryFormSubmit passes for this printer.
		setDisplayedPrinterId(id);
		setPrinter(p);
		showTab(selectedTab);
		final IRequestCycle requestCycle = getRequestCycle();
		// Activating the page makes it the response for this request, opened on the chosen printer
		// and tab.
		requestCycle.activate(this);
	}

	private void initialisePrinterList() {
		this.printerList = null;
	}

	/**
	 * Reports whether the cache is filled, without filling it.
	 */
	boolean hasPrinterList() {
		return this.printerList != null;
	}

	public IPropertySelectionModel getReleaseModeModel() {
		// DISABLED is not offered; it is expressed by unticking the release station checkbox.
		return new LocalizedEnumPropertySelectionModel(Arrays.asList(ReleaseMode.STANDARD, ReleaseMode.MANAGER_ONLY), getLocale());
	}

	public Set<ExtDeviceFunction> getSupportedFunctions() {
		return getDeviceType().getSupportedFunctions();
	}

	public Set<ExtDeviceFunction> getExperimentalFunctions() {
		return getDeviceType().getExperimentalFunctions();
	}

	public boolean getExtDevCopierEnabled() {
		// The copier, scanner and fax toggles read and write the printer's function set directly,
		// so form binding changes the printer before submit validation runs.
		return getPrinter().getExtDeviceFunctions().contains(ExtDeviceFunction.COPIER);
	}

	public void setExtDevCopierEnabled(final boolean value) {
		if (value) {
			getPrinter().addExtDeviceFunction(ExtDeviceFunction.COPIER);
		} else {
			getPrinter().removeExtDeviceFunction(ExtDeviceFunction.COPIER);
		}
	}

	public boolean getExtDevScannerEnabled() {
		return getPrinter().getExtDeviceFunctions().contains(ExtDeviceFunction.SCANNER);
	}

	public void setExtDevScannerEnabled(final boolean value) {
		if (value) {
			getPrinter().addExtDeviceFunction(ExtDeviceFunction.SCANNER);
		} else {
			getPrinter().removeExtDeviceFunction(ExtDeviceFunction.SCANNER);
		}
	}

	public boolean getExtDevFaxEnabled() {
		return getPrinter().getExtDeviceFunctions().contains(ExtDeviceFunction.FAX);
	}

	public void setExtDevFaxEnabled(final boolean value) {
		if (value) {
			getPrinter().addExtDeviceFunction(ExtDeviceFunction.FAX);
		} else {
			getPrinter().removeExtDeviceFunction(ExtDeviceFunction.FAX);
		}
	}

	public boolean getExtDevReleaseStationEnabled() {
		// Unlike the other function toggles, release station goes through a field and is applied
		// on submit by setDeviceReleaseAttribs.
		return extDevReleaseStationEnabled;
	}

	public void setExtDevReleaseStationEnabled(final boolean extDevReleaseStationEnabled) {
		this.extDevReleaseStationEnabled = extDevReleaseStationEnabled;
	}

	public boolean getIntegratedScanningEnabled() {
		// Integrated scanning, doc proc, fax and archive flags are bound straight to printer
		// attributes through these accessors.
		return getPrinter().getAttributes().getBoolean("ext-device.integrated-scanning.enabled", false);
	}

	public void setIntegratedScanningEnabled(final boolean value) {
		getPrinter().getAttributes().setBoolean("ext-device.integrated-scanning.enabled", value);
	}

	public boolean getDocProcEnabled() {
		return getPrinter().getAttribDeviceDocProcEnabled();
	}

	public void setDocProcEnabled(final boolean value) {
		getPrinter().setAttribDeviceDocProcEnabled(value);
	}

	public boolean getScanToFaxBasicDisabled() {
		return getPrinter().getAttribDeviceScanToFaxBasicDisabled();
	}

	public void setScanToFaxBasicDisabled(final boolean value) {
		getPrinter().setAttribDeviceScanToFaxBasicDisabled(value);
	}

	public boolean getScanToFaxAdvancedEnabled() {
		return getPrinter().getAttribDeviceScanToFaxAdvancedEnabled();
	}

	public void setScanToFaxAdvancedEnabled(final boolean value) {
		getPrinter().setAttribDeviceScanToFaxAdvancedEnabled(value);
	}

	public boolean getDontArchiveScan() {
		return getPrinter().getAttribDontArchiveScan();
	}

	public void setDontArchiveScan(final boolean value) {
		getPrinter().setAttribDontArchiveScan(value);
	}

	public List<Locale> getSupportedLanguages() {
		// Complete translations are extended in place with partial ones, then sorted. English
		// comes first, and the rest are ordered by display name in the page locale.
		final List<Locale> locales = ApplicationInfo.getInstance().getCompleteTranslations();
		locales.addAll(ApplicationInfo.getInstance().getPartialTranslations());
		locales.sort((o1, o2) -> {
			// Locales are compared by identity, so only the Locale.ENGLISH instance itself is
			// pinned first.
			if (o1 == o2) {
				return 0;
			}
			// English is displayed first in the list
			if (o1 == Locale.ENGLISH) {
				return -1;
			}
			if (o2 == Locale.ENGLISH) {
				return 1;
			}
			final String loc1 = o1.getDisplayName(getLocale());
			final String loc2 = o2.getDisplayName(getLocale());

			// display languages as currently displayed locale
			return loc1.compareTo(loc2);
		});
		return locales;
	}

	public boolean getRemoteLoggingEnabled() {
		return remoteLoggingEnabled;
	}

	public void setRemoteLoggingEnabled(final boolean remoteLoggingEnabled) {
		this.remoteLoggingEnabled = remoteLoggingEnabled;
	}

	public String getDeviceDeleteQuestion() {
		// Picks the delete confirmation text. Managed, non-staged devices get one of two texts
		// depending on whether their status carries an error description. Other devices, printers
		// with direct queues, and plain printers each get their own text.
		if (isExternalDevice()) {
			/* Is this managed? */
			if (isDeviceManagedInternally() && !isStaged()) {

				ExtDeviceStatus status = getExtDeviceManager().getDeviceStatus(getDisplayedPrinterId());
				if (StringUtils.isBlank(status.getErrorDescription())) {
					return getMessage("delete-managed-device-question");
				}

				return getMessage("delete-managed-device-in-error-question");
			} else {
				return getMessage("delete-device-question");
			}
		} else {
			if (getPrinter().hasDirectPrintQueues()) {
				return getMessage("delete-linked-printer-question");
			} else {
				return getMessage("delete-printer-question");
			}
		}
	}

	public boolean isDocProcOnCloud() {
		// The doc proc server mode is read from configuration on each call.
		return DocProcServerMode.CLOUD.equals(DocProcServerMode.readFromConfig(getConfigManager()));
	}

	@VisibleForTesting
	protected boolean isTurningOnDeviceDocProc() {
		// True only for an off-to-on change since the printer was loaded.
		return !this.isDocProcEnabledAtPageLoad && getPrinter().getAttribDeviceDocProcEnabled();
	}

	@VisibleForTesting
	protected boolean isDocProcOverLimit() {
		// Unlimited licences never block. Otherwise a negative remaining count blocks every save
		// with doc proc on, and zero blocks only a device being newly switched on. For example, 0
		// remaining with doc proc already on at load passes.
		boolean hasUnlimitedLicense = getDocProcEntitlementManager().isUnlimited(true);
		if (hasUnlimitedLicense) {
			return false;
		}

		int devicesLeft = getDocProcEntitlementManager().getRemainingAvailability(true);
		if (devicesLeft < 0) {
			logger.debug("Doc proc entitlement already overrun by {} devices", devicesLeft);
			return true;
		}

		if (devicesLeft == 0 && isTurningOnDeviceDocProc()) {
			logger.debug("Doc proc entitlement is at 0, blocking an attempt to turn on a new device.");
			return true;
		}
		return false;
	}

	public String getCloudDocProcUsageString() {
		// Unlimited licences show only usage. Otherwise the licensed count, used count and
		// remaining count fill the message.
		boolean isUnlimited = getDocProcEntitlementManager().isUnlimited(true);
		if (isUnlimited) {
			return getMessages().format("ext-device-cloud-doc-proc-counter-unlimited",
					getDocProcEntitlementManager().getUsedDocProcOnThisServer());
		} else {
			return getMessages().format("ext-device-cloud-doc-proc-counter",
					getDocProcEntitlementManager().getLicenseCount(true),
					getDocProcEntitlementManager().getUsedDocProcOnThisServer(),
					getDocProcEntitlementManager().getRemainingAvailability(true));
		}
	}

	public boolean isDeviceManagedInternally() {
		final Printer p = getPrinter();
		// These helpers test isExternalDevice first, so getDeviceType is consulted only for
		// devices.
		return p.isExternalDevice() && getDeviceType().isManagedInternally();
	}

	public boolean isShowPriceLines() {
		final Printer p = getPrinter();
		return p.isExternalDevice() && getDeviceType().isUsesPriceLine();
	}

	public boolean isAutoReleaseOnly() {
		final Printer p = getPrinter();
		return p.isExternalDevice() && getDeviceType().isAutoReleaseOnly();
	}

	public String getLastSeenLanguage() {
		// Last seen print language attribute, or 'UNKNOWN' when missing.
		return getPrinter().getAttributes().getString("lang.last-seen").orElse("UNKNOWN");
	}

	public boolean isWatermarkingPossible() {
		// Watermarking is allowed for POSTSCRIPT, PCL5, PCL6 and UNKNOWN, compared after trimming
		// and upper-casing, e.g. ' pcl6 ' passes.
		final String lastSeen = getLastSeenLanguage().trim().toUpperCase(Locale.US);
		return lastSeen.equals("POSTSCRIPT") || lastSeen.equals("PCL5") || lastSeen.equals("PCL6") || lastSeen.equals("UNKNOWN");
	}

	public String getWatermarkLanguageWarning() {
		final String lastSeen = getLastSeenLanguage();
		return format("watermark-warning-language2", lastSeen);
	}

	public boolean isPageLevelColorDetectionPossible() {
		final String lastSeen = getLastSeenLanguage().trim().toUpperCase(Locale.US);
		// Unlike watermarking, an UNKNOWN language does not allow page-level colour detection.
		return Lists.newArrayList("PCL5", "PCL6", "POSTSCRIPT").contains(lastSeen);
	}

	public void showTab(final TabPanel.SelectableTab<?> tabIndex) {
		// The tab component must be present and be a TabPanel, or the cast fails.
		final TabPanel tabPanel = (TabPanel) getComponent("printerOptionsTab");
		tabPanel.setSelectedTab(tabIndex);
	}

	public boolean isShowIntegratedScanning() {
		// Needs a device definition from the manager. Without one, the integrated scanning option
		// is hidden.
		final ExtDeviceDefinition extDeviceDefinition = getExtDeviceManager().getExtDeviceDefinition(getPrinter().getId());
		return extDeviceDefinition != null && extDeviceDefinition.getDeviceType().supportsIntegratedScanning();
	}

	public boolean isShowScanToFaxAdvanced() {
		final ExtDeviceDefinition extDeviceDefinition = getExtDeviceManager().getExtDeviceDefinition(getPrinter().getId());
		// Shown only when the device type reports ADVANCED_FAX support under the current
		// configuration.
		return extDeviceDefinition != null && extDeviceDefinition.getDeviceType().supportsScanToFax(getConfigManager()) == ExtDeviceType.FaxSupport.ADVANCED_FAX;
	}

	public String getAdvancedScanCounterString() {
		// Unlimited when the licence is unlimited for the fax connector extra, has unrestricted
		// extras, or is a trial. Otherwise the message shows entitled, used and available minus
		// used. For example, 5 entitled, 5 available and 2 in use show 5, 2 and 3.
		final boolean isUnlimited = getLicense().isUnlimited(Entitlement.EXTRA_FAX_CONNECTOR) || getLicense().hasUnrestrictedExtras() || getLicense().isTrialLicense();
		final int numAdvancedFaxDevices = getExtDeviceManager().findNumberOfAdvancedFaxDevices();

		if (isUnlimited) {
			return getMessages().format("ext-dev-advanced-scan-counter-unlimited", numAdvancedFaxDevices);
		}

		int totalEntitled = getLicense().getExtraValue(Entitlement.EXTRA_FAX_CONNECTOR.id(), 0);
		int available = getLicense().getAvailableExtraValue(Entitlement.EXTRA_FAX_CONNECTOR.id(), 0);

		return getMessages().format("ext-dev-advanced-scan-counter",
				totalEntitled, numAdvancedFaxDevices, available - numAdvancedFaxDevices);
	}

	public boolean isShowLanguageSelection() {
		// Capabilities published by the device take priority over the static device type
		// definition.
		if (isDevicePublishedCapabilities()) {
			return getExtDeviceStateManager().isSupportsLanguageSelection(getPrinter().getId());
		}
		final ExtDeviceDefinition extDeviceDefinition = getExtDeviceManager().getExtDeviceDefinition(getPrinter().getId());
		return extDeviceDefinition != null && extDeviceDefinition.getDeviceType().supportsLanguageSelection();
	}

	public boolean isDevicePublishedCapabilities() {
		// A non-null capabilities record means the device has published them.
		return getExtDeviceStateManager().getDeviceCapabilities(getPrinter().getId()) != null;
	}

	public boolean isDeviceSupportIntegratedScanning() {
		// Needs both the device type's support and the device's own reported support.
		return this.isShowIntegratedScanning() && getExtDeviceStateManager().isSupportsIntegratedScanning(getPrinter().getId());
	}

	public void summaryFormSubmit(final IRequestCycle cycle) {
		// Checks run in order, and each failure returns before anything is saved: cancel, demo
		// mode, concurrent edit, edit right, then field validation.
		if ("CANCEL".equals(getSelectedButton())) {
			logger.debug("Cancel save");
			cycle.activate(getParentListPage());
			return;
		}

		if (isDemoMode()) {
			// Disable saving of printers in demo mode
			addErrorMessage("These settings will not be modified in demo mode.");
			// Reloading discards the bound form changes, so they are not shown as if kept.
			setPrinter(getExistingPrinter(getPrinter().getId()));
			return;
		}

		// check printer is the same as the one we are trying to edit
		if (getDisplayedPrinterId() != getPrinter().getId()) {
			final Printer displayedPrinter = getExistingPrinter(getDisplayedPrinterId());
			logger.warn("Unable to save printer {} when also editing {}.", displayedPrinter, getPrinter());
			final String displayedName = displayedPrinter == null ? "(unknown)" : displayedPrinter.getLocalizedDisplayName(getLocale());
			addErrorMessage(getConcurrentEditWarning(displayedName));
			cycle.activate(getParentListPage());
			return;
		}

		if (!canEdit()) {
			addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			// As in demo mode, reloading discards the bound changes.
			setPrinter(getExistingPrinter(getPrinter().getId()));
			return;
		}
		// The framework's validation delegate collects field errors. This check adds one when a
		// virtual queue has no forward target ticked.
		ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
		if (getQueueType() != null && getQueueType().isVirtualQueue() && getCanForwardToSelectedIds().isEmpty()) {
			delegate.record(getMessage("error-compatible-forwarding-queues-required"), ValidationConstraint.REQUIRED);
		}

		final Printer printer = getPrinter();
		final Attributes<PrinterAttribute> attrs = printer.getAttributes();

		/*
		 * SHARED ACCOUNT CONFIG
		 */
		long overrideSharedAccountId = -1;
		// Resolves the typed shared account name to an id only when user-level overrides are on
		// and SHARED is chosen. A negative id means the lookup failed, and the response carries
		// the message.
		if (attrs.getBoolean("override-user-level-settings", false) && "SHARED".equals(getOverrideAccountSelection())) {
			final AccountSelectionMode.SharedAccountLookupResponse r = AccountSelectionMode.getAutoSharedAccount(getAccountManager(), getOverrideSharedAccountName());
			if (r.sharedAccountId < 0) {
				addErrorMessage(r.errorMessage);
				return;
			}
			setOverrideSharedAccountName(r.sharedAccountName);
			overrideSharedAccountId = r.sharedAccountId;

		}

		// Delegate errors are reported only after the shared account lookup, so a lookup failure
		// is shown first.
		if (delegate.getHasErrors()) {
			addErrorMessage(delegate.getFirstError().toString());
			return;
		}

		/*
		 * EXT. DEVICE CUSTOM FIELD REQUIRED
		 */
		if (printer.isExternalDevice() && getDeviceType().getCustomField() != null) {
			// A mandatory custom field of the device type must have a non-blank attribute value.
			// The error message names the field's localised label.
			final ExtDeviceType.CustomField customField = getDeviceType().getCustomField();
			if (!customField.isOptional() && StringUtils.isBlank(attrs.getString(customField.getConfigName()).orElse(""))) {
				addErrorMessage(getMessages().format("field-required", customField.getLabel(getLocale())));
				return;
			}
		}

		/*
		 * EXT. DEVICE CUSTOM FIELD 2 REQUIRED
		 */
		if (printer.isExternalDevice() && getDeviceType().getCustomField2() != null) {
			final ExtDeviceType.CustomField customField2 = getDeviceType().getCustomField2();
			if (!customField2.isOptional() && StringUtils.isBlank(attrs.getString(customField2.getConfigName()).orElse(""))) {
				addErrorMessage(getMessages().format("field-required", customField2.getLabel(getLocale())));
				return;
			}
		}

		/*
		 * EXT. DEVICE ADVANCED SCAN
		 */
		// advanced scan is switched on and was previously off. Check licence.
		if (getScanToFaxAdvancedEnabled() && wasAdvancedScanOff() && getExtDeviceManager().isDeviceRequiresLicense(getPrinter())) {
			// The licence is checked only when advanced scan goes from off in the stored record to
			// on, and only for devices that need a licence. One more device is requested, and get0
			// says whether it fits.
			final Pair<Boolean, Integer> advancedScanningCheck = getLicense().getAvailableAdvancedScanning(getExtDeviceManager(), 1);
			if (!advancedScanningCheck.get0()) {
				addErrorMessage(getMessage("error-advanced-scan-devices-exceeded"));
				logger.debug(
						"This licence has {} more devices allowed for advanced scan actions, an attempt to enable this device (ID: {}) for advanced scanning was unsuccessful. Disable advancedscanning on {} other device(s) before trying again.",
						Math.abs(advancedScanningCheck.get1()) - 1,
						printer.getId(),
						Math.abs(advancedScanningCheck.get1()) - 1);
				return;
			}
		}

		/*
		 * VIRTUAL QUEUE ACTION ON FAILURE
		 *
		 * "If the printer is virtual then we will always set the failure mode to 'hold'" unless overridden
		 */
		if (printer.isVirtual()) {
			// Virtual queues save HOLD on failure unless overridden, and the override flag is
			// stored either way.
			if (!getFailureModeVirtualQueueOverride()) {
				setActionOnFailure(PrintActionOnFailureEnum.HOLD);
			}
			attrs.setBoolean("fail.virtual-queue.override", getFailureModeVirtualQueueOverride());
		}

		/*
		 * ACTION ON FAILURE
		 */
		long reconnectSharedAccountId = -1;
		// The reconnect shared account is resolved like the override account, to an id that
		// setPrintActionOnFailure stores later.
		if (getActionOnFailure() == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY && getReconnectCharge() == PrintReconnectChargeEnum.SHARED_ACCOUNT) {
			final AccountSelectionMode.SharedAccountLookupResponse r = AccountSelectionMode.getAutoSharedAccount(getAccountManager(), getReconnectSharedAccount());
			if (r.sharedAccountId < 0) {
				addErrorMessage(r.errorMessage);
				return;
			}
			setReconnectSharedAccount(r.sharedAccountName);
			reconnectSharedAccountId = r.sharedAccountId;
		}
		if (getActionOnFailure() == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY && getReconnectLogUserType() == PrintReconnectLogUserEnum.USER_OVERRIDE) {
			// An override user must exist, and the name is trimmed only after that check.
			if (!getUserManager().userExists(getReconnectLogUserText())) {
				addErrorMessage(Messages.getString(PrinterDetails.class, "PrinterDetails.user-not-found", new String[]{ getReconnectLogUserText() }));
				return;
			}
			setReconnectLogUserText(StringUtils.trimToEmpty(getReconnectLogUserText()));
		}

		// Location and notes are trimmed for printers and devices alike.
		printer.setLocation(StringUtils.trimToEmpty(printer.getLocation()));
		printer.setNotes(StringUtils.trimToEmpty(printer.getNotes()));

		// setDisabledSettings sets this when other devices need reinitialising. It is acted on
		// only after saving.
		final AtomicBoolean reinitialiseDevices = new AtomicBoolean(false);

		if (!getDisableUntil().equals(DisableUntilPeriodEnum.NOT_DISABLED)) {
			logger.debug("Disabling printer {} until: {}", printer, getDisableUntil());
			// The chosen period is converted to a date. NOT_DISABLED skips this, leaving the
			// current disabled settings alone.
			printer.setDisabledSettings(getConfigManager(), true, DisableUntilPeriodEnum.toDateValue(getDisableUntil()), reinitialiseDevices);
		}

		// A queue type change swaps the device type between its virtual and physical forms.
		// Forward targets and the target-overrides flag are stored only for virtual queues.
		if (getQueueType() != null) {
			applyQueueType(printer, getQueueType());
			if (printer.isVirtual()) {
				printer.setCompatibleRedirectQueueIds(getCanForwardToSelectedIds());
				attrs.setBoolean("redirect.target-overrides-settings", isTargetOverridesSettings());
			}
		}

		// An unticked release station stores DISABLED, whatever mode is selected.
		printer.setReleaseStationMode(getReleaseStationEnabled() ? getReleaseStationMode() : ReleaseMode.DISABLED);

		// Charge rates are bound straight into the attribute. Enabled rates must be blank or
		// valid, and disabled rates are cleared.
		if (isEnableChargeRates()) {
			// Skip charge rates if they are blank
			final String chargeRateFormat = attrs.getLongString("charge-rates", "");
			// Validate charge rate format
			if (StringUtils.isNotBlank(chargeRateFormat) && !chargeRateValidator.isValidChargeRate(chargeRateFormat)) {
				addErrorMessage(getMessages().getMessage("invalid-cost-adjustment-format2"));
				return;
			}
		} else {
			attrs.setLongString("charge-rates", "", 1000); // set to empty / blank - user has indicated they have disabled them
		}

		String customSuccessMsg = null;

		if (printer.isExternalDevice()) {

			// Warns only when a username or password is entered for a device whose admin details
			// were incomplete at load.
			if (isDeviceNeedsAdminLogin() && !isDeviceAdminDetailsPreviouslyDefined() && (StringUtils.isNotBlank(attrs.getString("ext-device.admin.username").orElse(null))
					|| StringUtils.isNotBlank(attrs.getString("ext-device.admin.password").orElse(null)))) {
				// Admin details changed so need to give warning
				addWarningMessage(getMessage("ext-device-admin-monitor-status"));
			}

			final List<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> assocPrinters = getAssociatedPrinters();
			// Ids of the ticked source queues. They are used for the checks below and then stored
			// as associated printers.
			final List<Long> selected = getSelectedPrinterIds(assocPrinters);

			// The checkbox is mapped back to a mode, and the printer decides whether release
			// station, block-on-error and release-all-on-login can be combined. An incompatible
			// combination saves nothing.
			PrinterInterface.ReleaseOnErrorMode errorMode = mapCheckboxToAllowReleaseOnErrorMode(isEnableBlockReleaseOnDeviceError());

			// Ensure the release settings can be combined
			if (!printer.canSetDeviceReleaseAttribs(extDevReleaseStationEnabled, errorMode, isReleaseAllOnLogin())) {
				addErrorMessage(getMessage("error-incompatible-block-release-and-automatic-release-on-login"));
				return;
			}

			printer.setDeviceReleaseAttribs(extDevReleaseStationEnabled, errorMode, isReleaseAllOnLogin());

			final Set<ExtDeviceFunction> functions = printer.getExtDeviceFunctions();
			logger.debug("ext device functions={}", functions);

			// After the release settings are applied, at least one device function must remain.
			if (functions.isEmpty()) {
				addErrorMessage(getMessage("ext-dev-select-function"));
				return;
			}

			// With release enabled, ticking none of the offered source queues is an error. An
			// empty offer list passes.
			if (extDevReleaseStationEnabled && !assocPrinters.isEmpty() && selected.isEmpty()) {
				addErrorMessage(getMessage("ext-device-no-assoc-printers-selected"));
				return;
			}

			final String authOptionsError = getExtDeviceManager().validateAuthenticationOptions(printer, getDeviceAuthenticationOptions(), getLocale());
			if (StringUtils.isNotBlank(authOptionsError)) {
				addErrorMessage(authOptionsError);
				return;
			}

			// Some device types forbid offering login by ID and by username/password together.
			if (getDeviceType().isProhibitUsernameWithID() && getDeviceAuthenticationOptions().isAllowLoginById()
					&& getDeviceAuthenticationOptions().isAllowLoginByUsernamePassword()) {
				addErrorMessage(getMessage("ext-device-username-and-id-prohibited"));
				return;
			}
			/* FIND-ME Print queues */
			if (!getExtDevReleaseStationEnabled()) {
				// Find-me is forced off without the release station, before the component runs its
				// checks.
				getFindMePrintingConfig().setFindMePrintingSupportEnabled(false);
			}
			// The component records its own error messages and returns whether it found any.
			boolean hasFindMePrintingError = getFindMePrintingConfig().addErrorMessages(getSelectedPrintQueuesToReleaseFrom());

			if (hasFindMePrintingError) {
				return;
			}

			String siteServerUuid = StringUtils.trimToNull(getDeviceSiteServerUuid());
			// Moving the device to another server requires that server to be online. Keeping the
			// same server, or choosing the primary (null), skips the check.
			if (!StringUtils.equals(siteServerUuid, printer.getSiteServerUuid()) && !isServerOnline(siteServerUuid)) {
				addErrorMessage(getMessages().format("ensure-server-online", getServerDisplay(siteServerUuid)));
				return;
			}
			// The doc proc limit matters only when both integrated scanning and doc proc are on.
			if (isDocProcOverLimit() && getIntegratedScanningEnabled() && getDocProcEnabled()) {
				addErrorMessage(getMessage("license-scan-cloud-doc-proc-devices-exceeded"));
				return;
			}
			// All device checks before the language step have passed, so from here settings are
			// written onto the printer.
			getExtDeviceManager().saveAuthenticationOptions(printer, getDeviceAuthenticationOptions());
			printer.setExtDeviceAssociatedPrinterIds(selected);
			// Save find-me printing one-to-one / one-to-many selection
			if (getFindMePrintingConfig().isFindMePrintingSupportEnabled()) {
				final List<Long> selectedDestinationQueueIds = getFindMePrintingConfig()
						.getSelectedDestinationPrintQueues()
						.stream()
						.map(PrintReleaseDestinationSelectablePrinterList.PrintReleaseDestinationSelectablePrinter::getId)
						.collect(Collectors.toList());

				// Logs only when the destination ids change, but stores them either way. With
				// find-me off, null is stored.
				if (!selectedDestinationQueueIds.equals(printer.getExtDeviceReleasesOnIds())) {
					logger.debug("Changing queues to release to printers with ids: {}", selectedDestinationQueueIds);
				}
				printer.setExtDeviceReleasesOnIds(selectedDestinationQueueIds);
			} else {
				printer.setExtDeviceReleasesOnIds(null);
			}

			printer.saveDevicePriceLines(getDevicePriceLines());

			// Cost models are rebuilt from the form fields and saved onto the printer.
			ScanCostModel scanCostModel = createScanCostModel();
			scanCostModel.save(printer);
			FaxCostModel faxCostModel = createFaxCostModel();
			faxCostModel.save(printer);

			// Update physical printer id to use the device host name if set
			if (isDeviceManagedInternally() && getDeviceType().isRepresentsPrinterOrMFP()) {
				final String deviceHostName = printer.getAttributes().getString("ext-device.hostname").orElse("");
				if (StringUtils.isNotBlank(deviceHostName)) {
					printer.setPhysicalPrinterId("net://" + StringUtils.trimToEmpty(deviceHostName));
				}
			}
			getExtDeviceManager().setDeviceServer(printer, siteServerUuid);

			// Non-hold source queues only add a warning. The find-me release mode is stored
			// whenever release is on.
			if (extDevReleaseStationEnabled) {
				boolean hasNonHoldReleaseSourceQueues = getSelectedPrintQueuesToReleaseFrom().stream()
						.anyMatch(PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter::isNonHoldRelease);
				if (hasNonHoldReleaseSourceQueues) {
					addWarningMessage(getMessage("print-release.non-hold-release-warning"));
				}

				attrs.setString("ext-device.find-me-release-mode", getFindMePrintingConfig().getExtDeviceReleaseTo().getName());
			}
			// Remote logging
			if (remoteLoggingEnabled != attrs.getBoolean("ext-device.remote-logging.enabled", false)) {
				logger.debug("Remote logging {} for \"{}\"", remoteLoggingEnabled ? "enabled" : "disabled", printer.getDisplayName());
				attrs.setBoolean("ext-device.remote-logging.enabled", remoteLoggingEnabled);
			}

			// Device language selection
			attrs.setEnum("ext-device.language-selection.option", getDeviceLanguageSelection());
			// Language selection needs at least one ticked language, stored comma-joined, e.g.
			// 'en,fr'. Returning here skips saveSettings.
			if (getDeviceLanguageSelection() == DeviceLanguageSelectionEnum.ALLOW_LANGUAGE_SELECTION) {
				final List<Locale> selectedLocales = getSelectedLocales(getSelectableLanguages());
				if (selectedLocales.isEmpty()) {
					addErrorMessage(getMessage("ext-device-no-enabled-languages"));
					return;
				}
				final String selectedAttr = selectedLocales.stream()
						.map(Locale::toString)
						.collect(Collectors.joining(","));

				attrs.setString("ext-device.language-selection.locales", selectedAttr);
			}

		} else { // Printer saving

			// Overrides
			if (attrs.getBoolean("override-user-level-settings", false)) {
				// Pop-up override attributes are rewritten only while user-level overrides are on.
				setAttributeOverrides(attrs, overrideSharedAccountId);
			}

			/* HOLD PRINT FOR RECONNECT */
			if (getActionOnFailure() != printer.getActionOnFailure()) {
				// pull this from the provider
				getPrinterManager().setPrintProviderConfigLastUpdated();
				// A changed failure action marks provider config as updated and replaces the
				// success message with one that carries a warning.
				customSuccessMsg = getMessage("save-success") + ". " + getMessage("failure-mode-change-warning");
			}
			// Reconnect details are stored only for PRINT_NEW_WITH_REPLAY.
			attrs.setEnum("fail.action", getActionOnFailure());
			if (getActionOnFailure() == PrintActionOnFailureEnum.PRINT_NEW_WITH_REPLAY) {
				setPrintActionOnFailure(attrs, reconnectSharedAccountId);
			}
			/**
			 * WATERMARK *
			 */
			attrs.setBoolean("watermark.enabled", isWatermarkEnabled());
			if (isWatermarkEnabled()) {

				// Assert that only one signature has been selected
				final String watermarkText = StringUtils.defaultString(getWatermarkText());
				final String watermarkTextLower = watermarkText.toLowerCase(Locale.US);
				// Counts distinct signature kinds, case-insensitively. %signature% and %sig_md5%
				// count as one kind, and %bates% and %sig_sha1% count one each. For example,
				// '%bates% %SIG_SHA1%' counts 2 and is rejected.
				int distinctSignatureTypes = 0;
				distinctSignatureTypes += (watermarkTextLower.contains("%signature%") || watermarkTextLower.contains("%sig_md5%")) ? 1 : 0;
				distinctSignatureTypes += watermarkTextLower.contains("%bates%") ? 1 : 0;
				distinctSignatureTypes += watermarkTextLower.contains("%sig_sha1%") ? 1 : 0;

				if (distinctSignatureTypes > 1) {
					logger.debug("Watermark has more than one signature type: {}", watermarkText);
					delegate = (ValidationDelegate) getBeans().getBean("delegate");
					delegate.setFormComponent((IFormComponent) getComponent("watermarkText"));
					delegate.record(getMessages().getMessage("watermark-mutiple-signature-types"), ValidationConstraint.CONSISTENCY);
				}

				// Also catches any errors already recorded on the delegate.
				if (delegate.getHasErrors()) { // make sure delegate flags errors
					addErrorMessage(delegate.getFirstError().toString());
					return;
				}

				// The stored text is cut to 255 characters.
				attrs.setString("watermark.text", StringUtils.left(watermarkText, 255));

				// If its a cross we can't allow the user to choose a size or greyness.
				if (getWatermarkPosition() == WatermarkPositionEnum.CROSS) {
					// The CROSS position fixes size 14 and MEDIUM grey, whatever the form holds.
					attrs.setInteger("watermark.font-size", 14);
					attrs.setEnum("watermark.gray-level", WatermarkGrayLevelEnum.MEDIUM);
				} else {
					attrs.setInteger("watermark.font-size", getWatermarkFontSize());
					attrs.setEnum("watermark.gray-level", getWatermarkGrayLevel());
				}

				attrs.setEnum("watermark.position", getWatermarkPosition());
				// Only CUSTOM stores directions and offsets. Validation failures throw and are
				// reported as a format error.
				if (getWatermarkPosition() == WatermarkPositionEnum.CUSTOM) {
					try {
						attrs.setBoolean("watermark.position-direction-x", getWatermarkDirectionOverrideX() == WatermarkXDirectionEnum.FROM_RIGHT);
						attrs.setBoolean("watermark.position-direction-y", getWatermarkDirectionOverrideY() == WatermarkYDirectionEnum.FROM_TOP);

						// Validated offsets are clamped so negative results are stored as 0.
						int webpageOverrideX = Math.max(0, WatermarkParams.validateOverrideXmm(getWatermarkPositionOverrideX()));
						int webpageOverrideY = Math.max(0, WatermarkParams.validateOverrideXmm(getWatermarkPositionOverrideY()));

						attrs.setInteger("watermark.position-overrride-x", webpageOverrideX);
						attrs.setInteger("watermark.position-overrride-y", webpageOverrideY);
					} catch (final Exception e) {
						logger.debug("Error parsing double: {}", String.valueOf(e));
						addErrorMessage(getMessage("watermark-invalid-double-format"));
						return;
					}
				}
			}

			/* ARCHIVING */
			if (isShowArchivingSettings()) {
				// The archiving flag is saved only while its settings are shown.
				setArchivingSettings(printer);
			}

			/* QUEUE CONFIDENTIALITY */
			setQueueConfidentialitySettings(attrs);

			/* HARDWARE CHECK ATTRIBUTES */
			setHardwareCheckSettings(attrs);

			/* EMAIL PRINTING */
			final String invalidEmailMsgKey = checkEmailValid(getEmail());

			// The email must be blank, or well formed and not used by another printer. A blank
			// value passes and is stored.
			if (invalidEmailMsgKey != null) {
				delegate.setFormComponent((IFormComponent) getComponent("email"));
				delegate.record(getMessages().getMessage(invalidEmailMsgKey), ValidationConstraint.EMAIL_FORMAT);
				addErrorMessage(delegate.getFirstError().toString());
				return;
			}
			// Stored only after validation passes; the guest address then goes through the same
			// check.
			printer.setEmail(Optional.ofNullable(getEmail()));

			/* GUEST EMAIL PRINTING */
			final String invalidGuestEmailMsgKey = checkEmailValid(getGuestEmail());
			if (invalidGuestEmailMsgKey != null) {
				delegate.setFormComponent((IFormComponent) getComponent("guestEmail"));
				delegate.record(getMessages().getMessage(invalidGuestEmailMsgKey), ValidationConstraint.EMAIL_FORMAT);
				addErrorMessage(delegate.getFirstError().toString());
				return;
			}
			printer.setGuestEmail(Optional.ofNullable(getGuestEmail()));
		}

		// SNMPv3 config settings
		setSnmpv3Settings(attrs, !printer.isExternalDevice());

		/* DEPLOY DEVICE BUTTON */
		if ("DEPLOY".equals(getSelectedButton())) {
			// Deployment is requested before the settings below are saved.
			logger.debug("Deploying Printer");
			getDeviceDeploymentManager().deployDevice(getPrinter().getId());
		}

		/* SAVE SETTINGS */
		saveSettings(printer, customSuccessMsg);

		// some details have changed which will affect other devices
		// so reinitialise all
		if (reinitialiseDevices.get()) {
			// Reinitialising all devices waits until the printer has been saved.
			getExtDeviceManager().reinitialiseAll(true);
		}

		// Alternate ID
		if (!getAlternateId().equals(attrs.getString("alternate-id").orElse(""))
				&& !getPrinterManager().updatePrinterAlternateId(printer.getId(), getAlternateId().trim())) {
			// Runs after the save and only when the alternate id changed. A clash adds an error,
			// but the other settings stay saved.
			addErrorMessage(getMessage("error-alternate-id-unique"));
		}
		// After saving, find-me is on when any destination ids were stored, and the load-balancing
		// warning is checked again.
		FindMePrintingConfiguration findMePrintingConfiguration = getFindMePrintingConfig();

		//after saving, check for warning
		if (printer.isExternalDevice() && printer.getExtDeviceFunctions().contains(ExtDeviceFunction.RELEASE)) {
			findMePrintingConfiguration.setFindMePrintingSupportEnabled(!printer.getExtDeviceReleasesOnIds().isEmpty());
			if (findMePrintingConfiguration.isUsingVirtualQueuesWithoutFindMe(getSelectedPrintQueuesToReleaseFrom())) {
				addWarningMessage(getMessage("print-release.load-balanced-queue-warning"));
			}
		}
		// OK returns to the list page, while other buttons leave the admin on this page.
		if ("OK".equals(getSelectedButton())) {
			cycle.activate(getParentListPage());
		}
	}

	@VisibleForTesting
	protected LicenseManager.License getLicense() {
		// Reads the licence without its checks. Protected and marked visible for testing.
		return getLicenseManager().getLicenceWithoutChecks();
	}

	private void setArchivingSettings(final Printer printer) {
		// Provider config is flagged only when the archiving flag changes.
		if (isArchivingEnabled() != printer.isArchivingEnabled()) {
			getPrinterManager().setPrintProviderConfigLastUpdated();
		}
		printer.setArchivingEnabled(isArchivingEnabled());
	}

	private boolean wasAdvancedScanOff() {
		// Reads the printer from the manager by id to get the stored advanced-scanning state. A
		// missing record throws.
		final Printer printerInDb = getPrinterManager().getPrinterById(getPrinter().getId());
		if (printerInDb == null) {
			// this should never happen
			throw new ServiceException("Cannot find DB instance of the same printer ID");
		}
		return !printerInDb.isAdvancedScanningEnabled();
	}

	private void setQueueConfidentialitySettings(final Attributes<PrinterAttribute> attrs) {
		// The attribute and the provider flag change only when the mode changes. Enabled always
		// maps to HIDE_DOCUMENT_NAMES_ONLY.
		final QueueConfidentialityMode originalQueueConfidentialityMode = attrs
				.getEnum("queue-confidentiality-mode", QueueConfidentialityMode.DONT_HIDE);
		final QueueConfidentialityMode newQueueConfidentialityMode =
				isQueueConfidentialityEnabled() ? QueueConfidentialityMode.HIDE_DOCUMENT_NAMES_ONLY : QueueConfidentialityMode.DONT_HIDE;
		if (!originalQueueConfidentialityMode.equals(newQueueConfidentialityMode)) {
			attrs.setEnum("queue-confidentiality-mode", newQueueConfidentialityMode);
			getPrinterManager().setPrintProviderConfigLastUpdated();
		}
	}

	private void saveSettings(final Printer printer, @Nullable final String customSuccessMsg) {
		// Save everything
		getPrinterManager().savePrinter(printer);

		// The printer has already been saved. A custom message replaces the default one, and
		// unmanaged devices get a message about a delay.
		if (StringUtils.isNotBlank(customSuccessMsg)) {
			addStatusMessage(customSuccessMsg);
		} else {
			if (printer.isExternalDevice() && !getDeviceType().isManagedInternally()) {
				addStatusMessage(getMessage("save-success-device-delay"));
			} else {
				addStatusMessage(getMessage("save-success"));
			}
		}
		// Logs the change with the printer's localised name and the acting admin's user name.
		getApplicationLogManager().logInfo(getClass(), "PrinterDetails.CHANGE_PRINTER", new String[]{ printer.getLocalizedDisplayName(getLocale()),
				getPaperCutVisit().getUserName() });
		if (printer.isExternalDevice()) {
			getExtDeviceManager().deviceConfigurationChanged(printer);
		} else {
			// For printers, a colour detection change since load flags provider config as updated.
			// Devices notify the device manager instead.
			if (printer.getColorDetectionMode() != getPreviousColorDetectionMode()) {
				getPrinterManager().setPrintProviderConfigLastUpdated();
			}
		}

		// Warns when web print is on but no web print server reports itself configured. An empty
		// server list also counts as not configured.
		if (printer.isWebPrintEnabled() && webPrintNotConfigured()) {
			addWarningMessage(getMessage("warning-web-print-not-configured"));
		}

		// A non-blank groups string replaces the group membership. A blank one clears the groups
		// of a freshly fetched copy of the printer.
		if (StringUtils.isNotBlank(getPrinterGroupsString())) {
			getPrinterManager().updatePrinterGroups(printer.getId(), createPrinterGroupNameList(getPrinterGroupsString()));
		} else if (StringUtils.isBlank(getPrinterGroupsString()) && !printer.getPrinterGroups().isEmpty()) {
			getExistingPrinter(printer.getId()).getPrinterGroups().clear();
		}
	}

	private boolean webPrintNotConfigured() {
		return getWebPrintManager().getWebPrintServerStatus().stream().noneMatch(WebPrintServerStatus::isConfigured);
	}

	private void setSnmpv3Settings(final Attributes<PrinterAttribute> attrs, boolean isPrintQueue) {
		// Protocols are written only while SNMPv3 is enabled, so turning it off leaves the old
		// protocol values stored.
		attrs.setBoolean("snmpv3.enabled", isEnableSnmpv3());
		if (isEnableSnmpv3()) {
			attrs.setString("snmpv3.auth-protocol", getSnmpv3AuthProtocol());
			attrs.setString("snmpv3.privacy-protocol", getSnmpv3PrivacyProtocol());
		}
	}

	private void setHardwareCheckSettings(final Attributes<PrinterAttribute> attrs) {
		// Provider config is flagged when the check is toggled. Disabling the check also resets
		// hw-check.received if it is set.
		if (isHardwareCheckEnabled() != attrs.getBoolean("hw-check.enabled", false)) {
			getPrinterManager().setPrintProviderConfigLastUpdated();
		}
		attrs.setBoolean("hw-check.enabled", isHardwareCheckEnabled());
		if (isHardwareCheckEnabled()) {
			attrs.setEnum("hw-check.adjust-mode", getHardwareCheckAdjustMode());
			if (getHardwareCheckAdjustMode() == HardwareCheckAdjustMode.ADJUST) {
				attrs.setBoolean("hw-check.auto-adjust.only-if-less", getHardwareCheckOnlyAdjustIfLess());
			}
		} else if (attrs.getBoolean("hw-check.received", false)) {
			// Reset last received check
			attrs.setBoolean("hw-check.received", false);
		}
	}

	private void setPrintActionOnFailure(final Attributes<PrinterAttribute> attrs, final long reconnectSharedAccountId) {
		// The shared account id and the override user name are written only for their modes.
		// Switching away leaves the old values stored.
		attrs.setEnum("fail.reconnect.charge-to", getReconnectCharge());
		if (getReconnectCharge() == PrintReconnectChargeEnum.SHARED_ACCOUNT) {
			attrs.setLong("fail.reconnect.shared-acct-id", reconnectSharedAccountId);
		}
		attrs.setEnum("fail.reconnect.log-user-mode", getReconnectLogUserType());
		if (getReconnectLogUserType() == PrintReconnectLogUserEnum.USER_OVERRIDE) {
			attrs.setString("fail.reconnect.log-user-name", getReconnectLogUserText());
		}
	}

	private void setAttributeOverrides(final Attributes<PrinterAttribute> attrs, final long overrideSharedAccountId) {
		// Both charge flags are cleared first, so at most one is set afterwards.
		attrs.setBoolean("override-no-popup-charge-personal", false);
		attrs.setBoolean("override-no-popup-charge-shared", false);

		// PERSONAL sets only its flag. SHARED also stores the resolved account id and the chosen
		// action.
		if (getOverrideNoPopup()) {
			if ("PERSONAL".equals(getOverrideAccountSelection())) {
				attrs.setBoolean("override-no-popup-charge-personal", true);
			} else if ("SHARED".equals(getOverrideAccountSelection())) {
				attrs.setBoolean("override-no-popup-charge-shared", true);

				attrs.setLong("override-no-popup-charge-shared-id", overrideSharedAccountId);
				attrs.setString("override-no-popup-shared-account-action", getOverrideSharedAccountAction());

			}
		} else {
			// If the admin turns off the setting then we should turn off all the attributes. That way we
			// know this printer no longer needs to be sent
			attrs.setBoolean("override-user-level-settings", false);
		}
	}


	private List<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> getSelectedPrintQueuesToReleaseFrom() {
		// Only ticked items from the associated printers list, in list order.
		return getAssociatedPrinters().stream()
				.filter(PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter::isSelected)
				.collect(Collectors.toList());
	}

	private FaxCostModel createFaxCostModel() {
		// Simple mode stores cost 0, limit 0 and the single per-page cost as the volume cost. For
		// example, 0.10 per page saves as (0, 0, 0.10), which loads back as simple because the
		// limit is not positive.
		FaxCostModel faxCostModel = new FaxCostModel();
		if (isFaxCostModelAdvanced()) {
			faxCostModel.setCostPerPage(getFaxCostPerPage());
			faxCostModel.setVolumeCostPerPage(getFaxCostAfterThreshold());
			faxCostModel.setVolumePageLimit(getFaxPageCountThreshold());
		} else {
			faxCostModel.setCostPerPage(0.0);
			faxCostModel.setVolumePageLimit(0);
			faxCostModel.setVolumeCostPerPage(getFaxCostPerPage());
		}
		return faxCostModel;
	}

	private ScanCostModel createScanCostModel() {
		// Same mapping as createFaxCostModel, applied to the scan fields.
		ScanCostModel scanCostModel = new ScanCostModel();
		if (isScanCostModelAdvanced()) {
			scanCostModel.setCostPerPage(getScanCostPerPage());
			scanCostModel.setVolumeCostPerPage(getScanCostAfterThreshold());
			scanCostModel.setVolumePageLimit(getScanPageCountThreshold());
		} else {
			scanCostModel.setCostPerPage(0.0);
			scanCostModel.setVolumePageLimit(0);
			scanCostModel.setVolumeCostPerPage(getScanCostPerPage());
		}
		return scanCostModel;
	}

	private void applyQueueType(final Printer printer, final QueueType queueType) {
		final DeviceType currentType = printer.getDeviceType();
		// The device type is converted to its virtual or physical counterpart and set only if that
		// differs from the current type.
		final DeviceType newType = queueType.isVirtualQueue() ? currentType.toVirtual() : currentType.toPhysical();
		if (newType != currentType) {
			printer.setDeviceType(newType);
		}
	}

	// ////// Direct Link Events //////////
	public void directLinkSelectTab(final IRequestCycle cycle) {
		// The first service parameter is a Tab constant name; an unknown name makes valueOf throw.
		final Object[] parameters = cycle.getServiceParameters();
		showTab(Tab.valueOf((String) parameters[0]));
	}

	// //// Printer Groups functionality /////////

	/**
	 * @param printerGroupsString The string of enumerated printer group names
	 * @return A list of string names of the printer groups
	 */
	public List<String> createPrinterGroupNameList(final String printerGroupsString) {
		// Splits on commas, trims each part and drops empty ones, e.g. ' a, ,b ' gives [a, b].
		// Duplicates are kept.
		final String[] printerGroupArray = printerGroupsString.trim().split(",");
		final List<String> printerGroupList = new ArrayList<>();
		for (String printerGroupName : printerGroupArray) {
			printerGroupName = printerGroupName.trim();
			if (!printerGroupName.isEmpty()) {
				printerGroupList.add(printerGroupName);
			}
		}
		return printerGroupList;
	}

	public List<PrinterGroup> getRecentlyCreatedPrinterGroupsInUse() {
		// The number of groups comes from config, defaulting to 10.
		return getPrinterManager().getRecentlyCreatedPrinterGroupsInUse(getConfigManager().getInteger("display.recent-printer-groups", 10));
	}

	// //// End Printer Groups functionality /////////

	// //// Custom Attributes /////////
	public boolean isShowCustomPrinterFields() {
		// Shown when the feature is on and at least one of custom fields 1 to 6 has a name.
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

	// End custom attributes /////////

	/**
	 * @return The formatted cost to print
	 */
	public String getPrinterPageCost() {
		return getPrinter().getCostModel().getPageCostDisplay(getLocale(), getCreditUtilities());
	}

	public void resetCounts(final IRequestCycle cycle) {
		// The printer id comes from the request, so edit right and access are checked against that
		// printer rather than the page's.
		final Long printerId = (Long) cycle.getServiceParameters()[0];
		final Printer p = getExistingPrinter(printerId);
		if (!canEdit(p)) {
			addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			return;
		}
		setPrinter(p);
		logger.debug("Resetting counts on printer {}", p.getDisplayName());
		final String userName = ((Visit) getVisit()).getUserName();
		// Counts are reset on the printer and, for printers with direct queues, on each of its
		// queues, saving each one separately.
		p.getPrintStatistics().resetAllCounts(userName);
		getPrinterManager().savePrinter(p);
		if (p.hasDirectPrintQueues()) {
			getPrinterManager().getQueues(p.getId())
					.stream()
					.map(PrintQueue::unwrap)
					.forEach(q -> {
						q.getPrintStatistics().resetAllCounts(userName);
						getPrinterManager().savePrinter(q);
					});
		}
		addStatusMessage(getMessages().getMessage("reset-count-success"));
		getApplicationLogManager().logInfo(getClass(), "PrinterDetails.RESET_PRINTER", new String[]{ p.getLocalizedDisplayName(getLocale()),
				getPaperCutVisit().getUserName() });
	}

	Printer getExistingPrinter(final Long printerId) {
		final Printer printer = getPrinterManager().getPrinterById(printerId);
		// Throws IllegalStateException for an unknown id, so callers receive a non-null printer.
		Preconditions.checkState(printer != null, "Printer does not exist: %s", printerId);
		return printer;
	}

	public void changeServerAtDevice(final IRequestCycle cycle) {
		// Only shows a warning naming the device type's display name.
		addWarningMessage(getMessages().format("change-server-at-device", getDeviceType().getDisplayName()));
	}

	public void copyPrinterSettings(final IRequestCycle cycle) {
		if (!canEdit()) {
			addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			return;
		}
		final PrinterCopySettings page = (PrinterCopySettings) cycle.getPage("PrinterCopySettings");
		final Printer printer = getPrinter();
		// The copy page gets the printer id and a tab key matching printer or device.
		final String tab = printer.isExternalDevice() ? "ExtDevices" : "printers";
		page.showPage(printer.getId(), tab);
	}

	public void renamePrinter(final IRequestCycle cycle) {
		if (!canEdit()) {
			addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			return;
		}
		final PrinterRename page = (PrinterRename) cycle.getPage("PrinterRename");
		page.activate(getPrinter().getId());
	}

	public void renameDevice(final IRequestCycle cycle) {
		if (!canEdit()) {
			addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			return;
		}
		final DeviceRename page = (DeviceRename) cycle.getPage("DeviceRename");
		page.activate(getPrinter().getId());
	}

	public void deletePrinter(final IRequestCycle cycle) {
		// The printer id comes from the request and is checked for edit right and access. Template
		// and deleted printers are ignored.
		final Long printerId = (Long) cycle.getServiceParameters()[0];
		final Printer p = getExistingPrinter(printerId);
		if (!canEdit(p)) {
			addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
			return;
		}
		if (p == null || p.isTemplatePrinter() || p.isDeleted()) {
			return; // don't bother
		}

		final boolean isExternalDevice = p.isExternalDevice();
		if (isExternalDevice) {
			// Devices are stopped before deletion, and all devices are reinitialised afterwards.
			getExtDeviceManager().stopDevice(p, true);
		}

		getPrinterManager().deletePrinter(p);

		if (isExternalDevice) {
			// some details have changed which will affect other devices
			// so reinitialise all
			getExtDeviceManager().reinitialiseAll();
		}
		cycle.activate(getParentListPage());
	}

	public double getPriceLinePageCost(DevicePriceLine line) {
		// Single-page cost for the line's paper size, grey-scale and duplex flags.
		return ExtDeviceUtils.calculateSinglePageCost(getPrinter(), line.getPaperSize(), line.isGrayScale(), line.isDuplex(), getApplicationLogManager(),
				getConfigManager());
	}

	public IPropertySelectionModel getNetworkCardReaderConnectionModesModel() {
		return new LocalizedEnumPropertySelectionModel(NetworkCardReaderConnectionMode.getEnumList(), getLocale());
	}

	public IPropertySelectionModel getExtDevReleaseModeModel() {
		final ExtDeviceType deviceType = getDeviceType();
		// Auto-release-only types offer only SECURE.
		if (deviceType.isAutoReleaseOnly()) {
			return new ValueAndLabelSelectionModel(new String[]{ "SECURE" }, new String[]{ getMessage("ext-device-release-mode-secure") });
		}
		return new ValueAndLabelSelectionModel(new String[]{ "SECURE", "ANY" }, new String[]{ getMessage("ext-device-release-mode-secure"),
				getMessage("ext-device-release-mode-any") });
	}

	public IPropertySelectionModel getExtDevChargingModel() {
		// The values FALSE and TRUE map to the simple and advanced charging labels.
		return new ValueAndLabelSelectionModel(new Boolean[]{ Boolean.FALSE, Boolean.TRUE }, new String[]{ getMessage("simple-charging"),
				getMessage("advanced-charging") });
	}

	/**
	 * Returns text describing the status of the connection and authentication to the device.The string is HTML.
	 *
	 * @return An empty string if none, HTML status otherwise; status long description is localised
	 */
	public String getExtDeviceStatusHTML() {
		// Demo mode returns a fixed string before any status lookup.
		if (isDemoMode()) {
			return "Demo Mode";
		}

		final boolean extDevIntegrationEnabled = getExtDeviceManager().isExtDeviceIntegrationEnabled();
		if (!extDevIntegrationEnabled) {
			return WebUtils.sanitizeHtmlContent(getMessages().getMessage("ext-int-disabled"));
		}

		final ExtDeviceStatus status = getDeviceStatus();
		if (status == null) {
			return "";
		} else {
			// Status lines are joined with newlines, HTML-escaped, then the newlines become br
			// tags before sanitising, e.g. 'Error' and 'Offline' become 'Error<br/>Offline'.
			String r = status.getDisplayStringWithDetails(getLocale(), "\n");
			r = StringEscapeUtils.escapeHtml(r);
			r = r.replace("\n", "<br/>");
			return WebUtils.sanitizeHtmlContent(r);
		}
	}

	public String getExtDeviceLastStatusUpdate() {
		final ExtDeviceStatus s = getDeviceStatus();
		if (s == null) {
			return "";
		}
		return formatDateTime(new Date(s.getStatusUpdateTime()));
	}

	public ExtDeviceStatus getDeviceStatus() {
		final Printer p = getPrinter();
		// A null printer gives null, as does any status the manager does not return.
		if (p == null) {
			return null;
		}
		return getExtDeviceManager().getDeviceStatus(p.getId());
	}

	public String getUnknownHoverText(final Locale locale) {
		// Looks the hover text up in the given locale rather than the page locale.
		return Messages.getString(getClass(), locale, "PrinterDetails.unknown-toner-hover", new String[0]);
	}

	public String getTonerLevelText(final TonerInformation.TonerColor color) {
		final TonerLevel level = getPrinter().getTonerInfo().getTonerLevel(color).orElse(new TonerLevel());
		// Errors and missing level info both give empty text.
		if (level.hasError()) {
			return "";
		} else if (level.hasTonerLevelInfo()) {
			return Optional.of(level.getDescription(getLocale())).orElse("");
		} else {
			return "";
		}
	}

	public String getExtDeviceTypeName() {
		if (!getPrinter().isExternalDevice()) {
			return "";
		}
		final ExtDeviceType type = getDeviceType();
		// Empty for printers and for devices with no known type.
		return type == null ? "" : type.getDisplayName();
	}

	/**
	 * @return A list of tab names
	 */
	public List<String> getTabLabels() {

		// Builds fresh TabData for each tab on every call. The list follows enum ordinal order.
		return Arrays.stream(Tab.values())
				.map(tab -> tab.getTabData(this))
				.map(TabPanel.TabData::getLabelKey)
				.map(this::getMessage)
				.collect(Collectors.toList());
	}

	/**
	 * @return A list of boolean enabled states for each tab corresponding to the list of tab labels
	 */
	public List<Boolean> getTabEnabledStatus() {
		return Arrays.stream(Tab.values())
				.map(tab -> tab.getTabData(this))
				.map(TabPanel.TabData::isEnabled)
				.collect(Collectors.toList());
	}

	/**
	 * @return A list of boolean visible states for each tab corresponding to the list of tab labels
	 */
	public List<Boolean> getTabVisibleStatus() {

		return Arrays.stream(Tab.values())
				.map(tab -> tab.getTabData(this))
				.map(TabPanel.TabData::isVisible)
				.collect(Collectors.toList());
	}

	public List<Boolean> getTabNewTagStatus() {
		return Arrays.stream(Tab.values())
				.map(tab -> tab.getTabData(this)).map(TabPanel.TabData::isNew)
				.collect(Collectors.toList());
	}

	public boolean isProducesLogs() {
		// Devices produce logs only if their type supports copier, scanner or fax, while ordinary
		// printers always do.
		if (getPrinter().isExternalDevice()) {
			final Set<ExtDeviceFunction> funcs = getDeviceType().getSupportedFunctions();
			return funcs.contains(ExtDeviceFunction.COPIER) || funcs.contains(ExtDeviceFunction.SCANNER) || funcs.contains(ExtDeviceFunction.FAX);
		} else {
			return true;
		}
	}

	public boolean isSupportsAuthentication() {
		// Ordinary printers always support authentication. Devices need at least one auth mode.
		return !getPrinter().isExternalDevice() || !getDeviceType().getSupportedAuthModes().isEmpty();
	}

	public boolean isStaged() {
		// Staged flag from attributes, false when absent.
		return getPrinter().getAttributes().getBoolean("ext-device.staged-device.staged", false);
	}

	public void enablePrinter(final IRequestCycle cycle) {
		logger.debug("Re-enabling printer");
		// The printer id comes from the request. The disabled settings are cleared and the printer
		// saved, with the same reinitialisation and device notification as on submit.
		final Printer p = getExistingPrinter((Long) cycle.getServiceParameters()[0]);
		if (canEdit(p)) {
			setPrinter(p);

			final AtomicBoolean reinitialiseDevices = new AtomicBoolean(false);
			getPrinter().setDisabledSettings(getConfigManager(), false, null, reinitialiseDevices);
			getPrinterManager().savePrinter(getPrinter());

			// some details have changed which will affect other devices
			// so reinitialise all
			if (reinitialiseDevices.get()) {
				getExtDeviceManager().reinitialiseAll(true);
			}

			if (getPrinter().isExternalDevice()) {
				// External device has changed
				getExtDeviceManager().deviceConfigurationChanged(getPrinter());
			}
			getApplicationLogManager().logInfo(getClass(), "PrinterDetails.CHANGE_PRINTER", new String[] { getPrinter().getLocalizedDisplayName(getLocale()),
					getPaperCutVisit().getUserName() });
		} else {
			addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
		}
	}

	private List<Long> getCanForwardToSelectedIds() {
		return getSelectedPrinterIds(getCanForwardTo());
	}

	/**
	 * Gets all selected IDs from a list. The IDs must be Longs
	 *
	 * @param selectablePrinters The filtered list of "selectable"
	 * @return A list of selected printer IDs
	 */
	private List<Long> getSelectedPrinterIds(final List<? extends SelectableId> selectablePrinters) {
		// Only ticked items, in list order.
		return selectablePrinters.stream()
				.filter(SelectableId::isSelected)
				.map(SelectableId::getId)
				.collect(Collectors.toList());
	}

	private List<Locale> getSelectedLocales(final List<LocaleSelectableListItem> selectableLocales) {
		return selectableLocales.stream()
				.filter(LocaleSelectableListItem::isSelected)
				.map(LocaleSelectableListItem::getLocale)
				.collect(Collectors.toList());
	}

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

	public int getExtDevFunctionCount() {
		if (isExternalDevice()) {
			return getDeviceType().getSupportedFunctions().size();
		} else {
			return 0;
		}
	}

	public IPropertySelectionModel getWatermarkFontSizeModel() {
		// A fixed set of font sizes, each labelled with its own number.
		final Integer[] fontSizes = new Integer[]{ 5, 8, 9, 10, 11, 12, 13, 14 };
		final String[] fontSizeLabels = new String[fontSizes.length];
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
	 * Returns a label string describing the cost adjustments.
	 *
	 * @return 'Cost Adjustments Not Defined' if none, formatted cost adjustments otherwise
	 */
	public String getGlobalCostAdjustments() {
		// Global charge rates from config. A blank value shows a 'not defined' label instead.
		final String cr = getConfigManager().getLongString("print.charge-rates", "");
		if (StringUtils.isBlank(cr)) {
			return getMessage("global-cost-adjustments-not-defined");
		}
		return cr;
	}

	public boolean isShowTonerStatus() {
		// Toner status is shown only for SNMP-capable printers that are neither virtual nor
		// templates.
		return getPrinter().isSNMPViablePrinter() && !getPrinter().isVirtual() && !getPrinter().isTemplatePrinter();
	}

	public boolean isShowColorDetectionSettings() {
		return !getPrinter().isExternalDevice();
	}

	public boolean isShowWebPrintSettings() {
		// Hidden for devices and for printers in direct printing mode; otherwise it follows the
		// web print config flag.
		if (getPrinter().isExternalDevice() || getPrinter().isInDirectPrintingMode()) {
			return false;
		} else {
			return getConfigManager().getBoolean("user.web-print.enable");
		}
	}

	public boolean isShowQueueConfidentialitySettings() {
		return getPrinter().isQueueConfidentialityCapable();
	}

	public boolean isShowArchivingSettings() {
		// Same rule as web print settings, but keyed to the archiving config flag.
		if (getPrinter().isExternalDevice() || getPrinter().isInDirectPrintingMode()) {
			return false;
		} else {
			return getConfigManager().getBoolean("archiving.enabled");
		}
	}

	public boolean isShowScanArchivingToggle() {
		return scanArchiveManager.isFeatureAndScanArchivingEnabled();
	}

	public boolean isShowEmailSettings() {
		final Printer printer = getPrinter();
		// Also hidden for template printers; otherwise it follows the email printing flag.
		if (printer.isExternalDevice() || printer.isInDirectPrintingMode() || printer.isTemplatePrinter()) {
			return false;
		} else {
			return isEmailPrintingEnabled();
		}
	}

	public boolean isShowHardwareCheckSettings() {
		return !getPrinter().isExternalDevice();
	}

	// ///// Chart Component ////////

	public IChartProvider getChartProvider() {
		return new HistoryChartProvider();
	}

	public String getChartTitle() {
		return format("TITLE_USE_HISTORY", getPrinter().getDisplayName());
	}

	/**
	 * Builds the daily page-count chart for the current printer each time it is asked.
	 */
	public class HistoryChartProvider implements IChartProvider {
		private static final int HISTORY_DAYS = 30;

		protected HistoryChartProvider() {
		}

		@Override
		public JFreeChart getChart() {
			// Bring back 30 days - low numbers are more recent
			final Integer[] history = getPrinterManager().getDailyPagesHistory(getPrinter(), HISTORY_DAYS);

			// One data point per day; index 0 of the history is today.
			final TimeSeries series = new TimeSeries("history", "day", "pages", Day.class);

			// Build the series in order: most recent (today) is first
			Calendar cal = Calendar.getInstance();
			// Ensure we truncate time to ensure query spans days correctly
			cal.setTime(DateTimeUtils.truncateTime(new Date()));
			// The calendar starts at today's midnight and steps back one day per entry, so 30
			// entries cover today and the 29 days before.
			for (final Integer hist : history) {
				series.add(new Day(cal.getTime()), hist);
				cal.add(Calendar.DATE, -1);
			}

			final JFreeChart chart = ChartFactory.createXYBarChart(getChartTitle(), getMessage("DAY"), true, getMessage("PAGES"), new TimeSeriesCollection(series),
					PlotOrientation.VERTICAL, false, false,
					false);

			// One font is shared by the title, the axis labels and the tick labels.
			Font font = new Font("SansSerif", Font.PLAIN, 13);

			chart.getTitle().setFont(font);
			XYPlot plot = chart.getXYPlot();
			plot.getDomainAxis().setLabelFont(font);
			plot.getRangeAxis().setLabelFont(font);
			// Force integer values
			plot.getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			// Series bar color
			plot.getRenderer().setSeriesPaint(0, ChartUtils.LINE_COLOR);
			plot.getRangeAxis().setTickLabelFont(font);
			plot.getDomainAxis().setTickLabelFont(font);
			// All date values must be in English
			ChartUtils.setDateValueAxisLocaleToUSLocale(plot.getDomainAxis());

			// Show day of week if more than 2 data points
			if (history.length > 2) {
				((DateAxis) plot.getDomainAxis()).setDateFormatOverride(ChartUtils.DATE_FORMAT);
			}

			// Shared chart styling is applied last.
			ChartUtils.formatCommonChartElements(chart);

			return chart;
		}
	}

	public IPropertySelectionModel getDisableUntilSelectionModel() {
		// For devices, each label can be replaced by a message keyed
		// 'ext-device-DisableUntilPeriodEnum.' plus the option. An empty lookup keeps the default
		// label.
		LocalizedEnumPropertySelectionModel selector = new LocalizedEnumPropertySelectionModel(DisableUntilPeriodEnum.getEnumList(), getLocale());

		if (getPrinter().isExternalDevice()) {
			List<String> overrideLabels = new ArrayList<>();
			for (int i = 0; i < selector.getOptionCount(); i++) {
				String overrideMessage = getMessages().getMessage("ext-device-DisableUntilPeriodEnum." + selector.getOption(i), "");
				if (Strings.isNullOrEmpty(overrideMessage)) {
					overrideMessage = selector.getLabel(i);
				}

				overrideLabels.add(overrideMessage);
			}

			selector.setOverrideLabels(overrideLabels);
		}
		return selector;
	}

	public IPropertySelectionModel getDeviceLanguageSelectionModel() {
		return new LocalizedEnumPropertySelectionModel(DeviceLanguageSelectionEnum.getEnumList(), getLocale());
	}

	public IPropertySelectionModel getQueueTypeModel() {
		return new LocalizedEnumPropertySelectionModel(QueueType.getEnumList(), getLocale());
	}

	/**
	 * Two fixed values that differ only in the virtual flag.
	 */
	public static class QueueType extends LocalizedEnum {
		public static final QueueType PHYSICAL = new QueueType("PHYSICAL", false);
		public static final QueueType VIRTUAL = new QueueType("VIRTUAL", true);
		private static final long serialVersionUID = 6315143836271444269L;
		private final boolean _virtualQueue;

		private QueueType(final String name, final boolean virtualQueue) {
			super(name);
			this._virtualQueue = virtualQueue;
		}

		public boolean isVirtualQueue() {
			return _virtualQueue;
		}

		public static List<QueueType> getEnumList() {
			return getEnumList(QueueType.class);
		}
	}

	public IPropertySelectionModel getAlwaysChargeModel() {
		return new ValueAndLabelSelectionModel(new String[]{ "PERSONAL", "SHARED" }, new String[]{ getMessage("personal-account"), getMessage("shared-account") });
	}

	public IPropertySelectionModel getActionOnFailureSelectionModel() {
		return new LocalizedEnumPropertySelectionModel(PrintActionOnFailureEnum.getEnumList(), getLocale());
	}

	public IPropertySelectionModel getHardwareCheckAdjustModeModel() {
		return new LocalizedEnumPropertySelectionModel(HardwareCheckAdjustMode.getEnumList(), getLocale());
	}

	public boolean isShowHardwareCheckConfigWarning() {
		// The warning stays until a hardware check has been received.
		return !getPrinter().getAttributes().getBoolean("hw-check.received", false);
	}

	private Optional<ExtDeviceType> getExtDeviceType() {
		// Maps the printer's device type name to a known type. A null name, or a name with no
		// known type, yields empty.
		final Optional<String> deviceType = Optional.ofNullable(getPrinter().getDeviceType().getName());
		return deviceType.map(ExtDeviceTypes::getType);
	}

	public boolean isDeviceBlockReleaseOnErrorAllowed() {
		// False when no device type is found.
		return getExtDeviceType().map(ExtDeviceType::supportsReleaseOnErrorMode).orElse(false);
	}

	public boolean isDeviceSNMPv3ConfigurationAllowed() {
		return getPrinter().isSNMPViablePrinter();
	}

	public boolean isPrinterSNMPv3ConfigurationAllowed() {
		// Template printers may configure SNMPv3 even when not SNMP viable.
		return getPrinter().isSNMPViablePrinter() || getPrinter().isTemplatePrinter();
	}

	public boolean isDeviceSupportsSNMPConfiguration() {
		return getExtDeviceType().map(ExtDeviceType::supportsSNMP).orElse(false);
	}

	public String getEmailPrintingExampleEmail(boolean guestEmail) {
		// The domain is the text after the last '@' of the notify-from address. If that is empty,
		// example.org is used.
		String notifyFromAddress = getConfigManager().getString("notify.mail.from");
		String notifyFromDomain = Iterables.getLast(Splitter.on('@').split(notifyFromAddress));
		if (notifyFromDomain.isEmpty()) {
			notifyFromDomain = "example.org";
		}

		// Set to email-safe characters
		String emailSafePrinterName = getPrinter().getPrinterName().toLowerCase(Locale.US);
		final CharMatcher acceptedChars = CharMatcher
				.inRange('a', 'z')
				.or(CharMatcher.inRange('A', 'Z'))
				.or(CharMatcher.inRange('0', '9'))
				.or(CharMatcher.anyOf(".-"));
		// Runs of disallowed characters become single dashes, and leading or trailing runs are
		// removed, e.g. 'My Printer #2' gives 'my-printer-2'.
		emailSafePrinterName = acceptedChars.negate().trimAndCollapseFrom(emailSafePrinterName, '-');

		String exampleEmail = emailSafePrinterName + "@" + notifyFromDomain;
		// Guest addresses add '-guest' before the '@'.
		if (guestEmail) {
			exampleEmail = emailSafePrinterName + "-guest@" + notifyFromDomain;
		}

		return exampleEmail;
	}

	/**
	 * Direction choices for custom watermark offsets, stored as boolean attributes on save.
	 */
	public static final class WatermarkXDirectionEnum extends LocalizedEnum {
		public static final WatermarkXDirectionEnum FROM_LEFT = new WatermarkXDirectionEnum("FROM_LEFT");
		public static final WatermarkXDirectionEnum FROM_RIGHT = new WatermarkXDirectionEnum("FROM_RIGHT");
		private static final long serialVersionUID = 7840429993431473429L;

		private WatermarkXDirectionEnum(final String name) {
			super(name);
		}

		public static WatermarkXDirectionEnum getEnum(final String horizontalCoordinateDirection) {
			return (WatermarkXDirectionEnum) LocalizedEnum.getEnum(WatermarkXDirectionEnum.class, horizontalCoordinateDirection);
		}

		public static List<WatermarkXDirectionEnum> getEnumList() {
			return getEnumList(WatermarkXDirectionEnum.class);
		}
	}

	public static final class WatermarkYDirectionEnum extends LocalizedEnum {
		public static final WatermarkYDirectionEnum FROM_BOTTOM = new WatermarkYDirectionEnum("FROM_BOTTOM");
		public static final WatermarkYDirectionEnum FROM_TOP = new WatermarkYDirectionEnum("FROM_TOP");
		private static final long serialVersionUID = -3796850184633148667L;

		private WatermarkYDirectionEnum(final String name) {
			super(name);
		}

		public static WatermarkYDirectionEnum getEnum(final String verticalCoordinateDirection) {
			return (WatermarkYDirectionEnum) LocalizedEnum.getEnum(WatermarkYDirectionEnum.class, verticalCoordinateDirection);
		}

		public static List<WatermarkYDirectionEnum> getEnumList() {
			return getEnumList(WatermarkYDirectionEnum.class);
		}
	}

	/**
	 *
	 * @return true if email printing is enabled
	 */
	public boolean isEmailPrintingEnabled() {
		return getConfigManager().getBoolean("email-printing.enabled");
	}

	/**
	 *
	 * @return true if guest email printing is enabled
	 */
	public boolean isEmailPrintingGuestEnabled() {
		return getConfigManager().getBoolean("email-printing.guest-printing.enabled");
	}

	/**
	 * @param email The printer email to; may be empty or null
	 * @return a resource key if not valid (and should show error message)
	 */
	@Nullable
	private String checkEmailValid(final String email) {
		// Returns null for a blank or valid unique address, otherwise a message key. Uniqueness is
		// checked by searching printers with the same email attribute and skipping this printer.
		if (StringUtils.isBlank(email)) {
			return null;
		} else if (!WebUtils.isValidEmailAddress(email)) {
			return "email-address-not-valid";
		}
		PrinterFilter filter = new PrinterFilter();
		filter.setWithAttribute("email-printing.email", email);
		List<BasicPrinter> printers = getPrinterManager().findBasicPrinters(filter, null, false, 0, -1);
		for (BasicPrinter printer : printers) {
			if (getPrinter().getId() != printer.getId()) {
				return "email-address-not-unique";
			}
		}
		return null;
	}

	public String getServerDisplay() {
		return getServerDisplay(StringUtils.trimToNull(getDeviceSiteServerUuid()));
	}

	/**
	 * The servers the device may be managed by: the primary server (a blank UUID) and each enabled site server.
	 */
	public IPropertySelectionModel getSiteServerModel() {
		// The empty uuid comes first. Labels come from getServerDisplay, where the empty uuid,
		// trimmed to null, shows as the primary server.
		List<String> uuids = new ArrayList<>(List.of(""));
		getServerManager().listServers(ServerTypeEnum.SITE, true, false).forEach(server -> uuids.add(server.getUuid()));
		return new ValueAndLabelSelectionModel(uuids,
				uuids.stream().map(uuid -> getServerDisplay(StringUtils.trimToNull(uuid))).toList());
	}

	private String getServerDisplay(@Nullable final String uuid) {
		// Both a null uuid and an unknown one display as the primary server.
		if (uuid == null) {
			return getMessages().getMessage("primary-server");
		} else {
			final Server server = getServerManager().getServerByUuid(uuid);
			if (server == null) {
				return getMessages().getMessage("primary-server");
			} else {
				return server.getDisplayName();
			}
		}
	}

	private boolean isServerOnline(@Nullable final String uuid) {
		// The primary server (null) always counts as online.
		if (uuid == null) {
			return true;
		} else {
			final Server server = getServerManager().getServerByUuid(uuid);
			// We could be viewing an offline device while server has been removed
			return server != null && server.getServerState().isSiteOnline();
		}
	}

	public boolean isCertifiedConnector() {
		// A non-null certification version marks a certified connector.
		return getDeviceType().getCertificationVersion() != null;
	}

	public String getCertifiedConnectorVersion() {
		return getDeviceType().getCertificationVersion();
	}

	public String getExtDevScanActionCountMessage() {
		// Counts all scan actions, using an empty filter.
		final int count = getScanActionManager().countScanActions(new ScanActionListFilter());
		if (count > 0) {
			return format("ext-dev-number-scan-action", count);
		} else {
			return getString("ext-dev-configure-scan-action");
		}
	}

	public boolean isQueuesTab() {
		TabPanel tabPanel = (TabPanel) getComponent("printerOptionsTab");
		return tabPanel.getSelectedTabIndex() == Tab.QUEUES.getTabIndex();
	}

	public String getCompatibleForwardToPrinterType() {
		DeviceType type = getPrinter().getDeviceType();
		// Virtual or physical printers with queues forward to printers with queues; all others
		// forward to plain printers.
		return type.isVirtualPrinterWithQueues() || type.isPrinterWithQueues() ? DeviceType.PRINTER_WITH_QUEUES.getName() : DeviceType.PRINTER.getName();
	}

	public boolean isSupportsRemoteLogging() {
		return getExtDeviceStateManager().isSupportsRemoteLogging(getPrinter().getId());
	}

	public SelectablePrinterCategorizer<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> getSourceQueueCategorizer() {

		// Categories and filters are paired by position, so each printer falls into the category
		// whose filter matches.
		return new SelectablePrinterCategorizer<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter>() {
			/**
			 * Categorize with custom categories for release group source printers.
			 *
			 * @param printers The list of source print release printers of interest
			 * @return The categorized list of printers in pairs which include the printer category and message; ordered in distinct ordered categories: [selected
			 *         preferred], [suggested], [virtual holdrelease], [physical holdrelease], [no holdrelease]
			 */
			@Override
			public Map<String, CategorizedSelectablePrinterList.SelectablePrinterCategory<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter>> categorize(
					final List<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> printers) {
				// Ordered list of categories
				final List<CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel> categoryIds = new ArrayList<>(
						Arrays.asList(CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel.of("selected", null),
								CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel.of("virtual-hold-release",
										getMessage("print-release.select-virtual-hold-release-group")),
								CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel.of("physical-hold-release",
										getMessage("print-release.select-physical-hold-release-group")),
								CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel.of("no-hold-release",
										getMessage("print-release.select-no-hold-release-group"))));
				// Filters (in list order) for categories
				final List<Predicate<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter>> filters = new ArrayList<>(
						Arrays.asList(PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter::isSelected,
								p -> p.isVirtual() && p.isHoldRelease(),
								p -> !p.isVirtual() && p.isHoldRelease(),
								PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter::isNonHoldRelease)
				);

				// Suggested category is second to selected if viewing printer
				if (getPrinter() != null && getDeviceType().isRepresentsPrinterOrMFP()) {
					// The suggested category is inserted at index 1 in both lists, so labels and
					// filters stay paired by position.
					categoryIds.add(1, CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel.of("suggested",
							getMessage("print-release.select-suggested-group")));
					filters.add(1, p -> p.isHoldRelease() && p.isSuggested());
				}

				return applyCategories(printers, categoryIds, filters);
			}
		};
	}

	public String getListOfVariablesText() {
		return WebUtils.sanitizeHtmlContent(format("watermark-variable-list",
				"<a target=\"_blank\" href=\"" + ManualLink.buildManualLink("applicationserver/printer-watermarking/#substitution-variablesmacros")
						+ "\">" + getMessage("watermark-variable-list-link") + "</a>"));
	}

	public String getWatermarkPositionLabel(final String watermarkName) {
		// Unknown names fall back to BOTTOM.
		return LocalizedEnum.getEnum(WatermarkPositionEnum.class, watermarkName, WatermarkPositionEnum.BOTTOM)
				.getLocalizedName(getLocale());
	}

	@Resource
	public void setTransactionHelper(final TransactionHelper transactionHelper) {
		this.transactionHelper = transactionHelper;
	}

	@Resource
	public void setPrinterListWarningMessageBuilder(PrinterListWarningMessageBuilder printerListWarningMessageBuilder) {
		this.printerListWarningMessageBuilder = printerListWarningMessageBuilder;
	}

	public List<String> getModesToHideNetCardReaderPortOn() {
		// Names of the connection modes that take no port number.
		return NetworkCardReaderConnectionMode.getEnumList().stream()
				.filter(mode -> !mode.isSupportsPortNo())
				.map(NetworkCardReaderConnectionMode::getName)
				.collect(Collectors.toList());
	}

	@Resource
	public void setUserSourceTypeConfig(final UserSourceTypeConfig userSourceTypeConfig) {
		this.userSourceTypeConfig = userSourceTypeConfig;
	}

	public OptionsUserSourceType getUserSourceType() {
		return userSourceTypeConfig.get();
	}

	public String getTargetOverridingWarningString() {
		return getMessages().format("target-overrides-settings-warning",
				getManualLinkFormattedSubString());
	}

	private String getManualLinkFormattedSubString() {
		return ManualLink.buildHtmlElement(
				ManualLink.buildManualLink("applicationserver/find-me-printing-and-load-balancing-configuration"),
				getMessages().getMessage("target-overrides-settings-warning-user-manual"));
	}

	public String getContentTitleKnowledgeBaseLink() {
		// Empty unless the device type is set and end of life.
		return Optional.ofNullable(getDeviceType())
				.filter(ExtDeviceType::isEndOfLife)
				.map(device -> "Main/DevicesEndOfLifePolicy")
				.orElse("");
	}

	public boolean isEndOfLifeDevicesAllowed() {
		return getDeviceEndOfLifeService().isEndOfLifeDevicesAllowed();
	}

	public boolean isDeviceEndOfLife() {
		return getDeviceType() != null && getDeviceType().isEndOfLife();
	}

	public boolean showDeployButton() {

		// The deploy button shows only when the deployment status says the device both can be
		// deployed and is ready to be.
		return Optional.ofNullable(getDeviceStatus())
				.map(ExtDeviceStatus::getDeploymentStatus)
				.filter(status -> status.isCanBeDeployed() && status.isReadyToBeDeployed())
				.isPresent();
	}
}

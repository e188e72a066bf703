/*
 * Defines the printer configuration report. The data provider looks up printers through the
 * printer manager, then flattens each printer, its attributes, its redirect queues and its forced
 * charge account into a PrinterConfiguration bean. The CSV converter writes those beans one record
 * each. The header list, the data provider and the row writer each add or fill an email column
 * only when the email-printing.enabled setting is on, so all three must read it the same way for
 * the fields to line up.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.printer.PrintCostModel;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PrinterConfigurationReport extends BaseReportDefinition {

  public PrinterConfigurationReport() {
    super();
  }

  public ReportID getReportID() {
    return ReportID.PRINTER_CONFIGURATION;
  }

  @Override
  public String getJasperTemplateName() {
    return "printer_configuration";
  }

  /** Get the parameter definitions for this report. */
  public ParamDefinition[] getParamDefinitions() {
    // A single filter parameter is defined; getData handles it being absent by creating a default
    // filter.
    return new ParamDefinition[] {new ParamDefinition("filter", PrinterFilter.class, false)};
  }

  public DataProvider getDataProvider() {
    return new DataProvider() {
      public Object getData(DataParams params) {
        // don't include templates in printer listings
        PrinterFilter f = (PrinterFilter) params.getParam("filter");
        // When no filter is supplied, a fresh PrinterFilter is used. Otherwise the
        // setIncludeTemplate call below changes the supplied filter object itself.
        if (f == null) {
          f = new PrinterFilter();
        }
        f.setIncludeTemplate(false);
        Iterator<Printer> printerList =
            getPrinterManager()
                .findPrinters(
                    f,
                    params.getSortCol(),
                    params.getSortDescending(),
                    -1,
                    params.getMaxRows())
                .iterator();
        List<PrinterConfiguration> printerConfList = new ArrayList<>();

        while (printerList.hasNext()) {
          Printer p = printerList.next();
          Attributes attr = p.getAttributes();
          PrinterConfiguration printerConfRow = new PrinterConfiguration();
          printerConfRow.setPrinterName(p.getPrinterName());
          printerConfRow.setServerName(p.getServerName());
          printerConfRow.setDisplayName(p.getDisplayName());
          printerConfRow.setChargingModel(p.getChargeType());
          printerConfRow.setCostModel(p.getCostModel());
          printerConfRow.setVirtualQueue(p.isVirtual());

          // Redirect queue ids are resolved to printers, and their display names are joined with
          // newlines, e.g. two queues give "Queue A\nQueue B". If no printers come back, the
          // result is an empty string.
          List<Printer> compatibleQueues =
              getPrinterManager().getPrintersByIds(p.getCompatibleRedirectQueueIds());
          List<String> printerNameList = new ArrayList<>(compatibleQueues.size());
          for (Printer printer : compatibleQueues) {
            printerNameList.add(printer.getDisplayName());
          }
          printerConfRow.setListOfRedirectQueues(StringUtils.join(printerNameList, "\n"));
          printerConfRow.setUnauthenticated(attr.getBoolean("unauthenticated", false));

          printerConfRow.setOverrideUserSettings(
              attr.getBoolean("override-user-level-settings", false));

          // Personal charging is checked first, so if both override flags are set the printer is
          // reported as PERSONAL and the shared flag is ignored. The account name is set on every
          // branch, so the bean never holds null there.
          if (attr.getBoolean("override-no-popup-charge-personal", false)) {
            printerConfRow.setChargeAccount("PERSONAL");
            printerConfRow.setChargeSharedAccountName("");
          } else if (attr.getBoolean("override-no-popup-charge-shared", false)) {
            printerConfRow.setChargeAccount("SHARED");
            // A missing id attribute falls back to -1, and when no account is found the name is
            // left empty.
            Account acct =
                getAccountManager()
                    .getAccountById(attr.getLong("override-no-popup-charge-shared-id", -1L));
            printerConfRow.setChargeSharedAccountName(acct != null ? acct.getDisplayName() : "");
          } else {
            // chargeAccount always ends up as one of three strings, which convert relies on when
            // it compares against SHARED.
            printerConfRow.setChargeAccount("no-account-selected");
            printerConfRow.setChargeSharedAccountName("");
          }

          // Every release mode other than DISABLED counts as a hold/release queue.
          if (p.getReleaseStationMode() == ReleaseMode.DISABLED) {
            printerConfRow.setHoldReleaseQueue(false);
          } else {
            printerConfRow.setHoldReleaseQueue(true);
          }

          printerConfRow.setReleaseMode(p.getReleaseStationMode());
          printerConfRow.setWebPrintEnabled(p.isWebPrintEnabled());

          // The raw charge-rates text is stored as is. Cost adjustment counts as enabled only when
          // that text is not blank, so "" or "   " both give false while the settings column still
          // carries the text.
          printerConfRow.setCostAdjustmentSettings(attr.getLongString("charge-rates", ""));

          if (StringUtils.isNotBlank(attr.getLongString("charge-rates", ""))) {
            printerConfRow.setCostAdjustmentEnabled(true);
          } else {
            printerConfRow.setCostAdjustmentEnabled(false);
          }

          printerConfRow.setChargeRatesUserMustSelect(
              attr.getBoolean("charge-rates.user-must-select", false));

          printerConfRow.setColorDetectionMode(p.getColorDetectionMode());

          // Only the number of print event filters is kept, and convert turns it into text through
          // filterText.
          printerConfRow.setNumFilters(p.getPrintEventFilters(true).size());

          // With email printing off, the email field stays null, and convert neither writes it nor
          // gets a header for it.
          if (getConfigManager().getBoolean("email-printing.enabled")) {
            printerConfRow.setEmail(p.getEmail().orElse(""));
          }

          printerConfList.add(printerConfRow);
        }

        return printerConfList;
      }
    };
  }

  /** Get the CSV data converter that handles the data conversion from the report. */
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      public String[] getFieldNames() {
        List<String> fieldNameList = new ArrayList<>();
        // These eighteen fixed names follow the order in which convert writes its fields. The
        // email column is appended last, and only when email printing is enabled.
        Collections.addAll(
            fieldNameList,
            "printer-server",
            "printer-name",
            "charge-type",
            "charging-information",
            "virtual-queue",
            "redirect-queues",
            "enable-hold-release-queue",
            "release-mode",
            "override-user-settings",
            "always-charge-to",
            "shared-account-name",
            "unauthenticated-printer",
            "cost-adjustment",
            "cost-adjustment-settings",
            "user-must-select-charge-rate",
            "web-print-enabled",
            "color-detection-mode",
            "filters");

        if (getConfigManager().getBoolean("email-printing.enabled")) {
          fieldNameList.add("email");
        }
        return fieldNameList.toArray(new String[0]);
      }

      @SuppressWarnings("unchecked")
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        Iterator<PrinterConfiguration> rows = ((List<PrinterConfiguration>) data).iterator();
        while (rows.hasNext()) {
          PrinterConfiguration pConf = rows.next();

          w.write(pConf.getServerName());
          w.write(pConf.getPrinterName());
          // Enum fields go through helper.enumName and the cost model through
          // formatPrintCostModel, while boolean fields use the boolean overload of write.
          w.write(helper.enumName(pConf.getChargingModel()));
          w.write(helper.formatPrintCostModel(pConf.getCostModel()));
          w.write(pConf.isVirtualQueue());
          w.write(pConf.getListOfRedirectQueues());
          w.write(pConf.isHoldReleaseQueue());
          w.write(helper.enumName(pConf.getReleaseMode()));
          w.write(pConf.isOverrideUserSettings());
          w.write(helper.formatChargedAccount(pConf.getChargeAccount()));

          // The shared account name is written only for SHARED, compared ignoring case. Otherwise
          // an empty field is written so the record keeps its width.
          if (pConf.getChargeAccount().equalsIgnoreCase("SHARED")) {
            w.write(pConf.getChargeSharedAccountName());
          } else {
            w.write("");
          }

          w.write(pConf.isUnauthenticated());
          w.write(pConf.isCostAdjustmentEnabled());
          w.write(pConf.getCostAdjustmentSettings());
          w.write(pConf.isChargeRatesUserMustSelect());
          w.write(pConf.isWebPrintEnabled());
          w.write(helper.enumName(pConf.getColorDetectionMode()));
          w.write(helper.filterText(pConf.getNumFilters()));
          // The setting is checked again for each row, so the email field matches the optional
          // header column.
          if (getConfigManager().getBoolean("email-printing.enabled")) {
            w.write(pConf.getEmail());
          }
          w.newRecord();
        }
      }
    };
  }

  /**
   * Get whether this report can be generated as a central report.
   *
   * @return true if this report is central reporting capable, false otherwise.
   */
  public boolean isCentralReportsCapable() {
    return false;
  }

  /** Class to return data as a collection of java beans. */
  public class PrinterConfiguration {

    private String _printerName;
    private String _serverName;
    private String _displayName;
    private PrinterChargeTypeEnum _chargingModel;
    private boolean _virtualQueue;
    /**
     * Newline-separated display names of the compatible redirect queues.
     */
    private String _ListOfRedirectQueues;
    /**
     * False only when the release mode is DISABLED.
     */
    private boolean _holdReleaseQueue;
    private ReleaseMode _releaseMode;
    private boolean _overrideUserSettings;
    /**
     * One of "PERSONAL", "SHARED" or "no-account-selected", as set by the data provider.
     */
    private String _chargeAccount;
    /**
     * Display name of the forced shared account, or empty when none applies or the account is not
     * found.
     */
    private String _chargeSharedAccountName;
    private boolean _unauthenticated;
    private boolean _webPrintEnabled;
    /**
     * True only when _costAdjustmentSettings is not blank.
     */
    private boolean _costAdjustmentEnabled;
    private String _costAdjustmentSettings;
    private boolean _chargeRatesUserMustSelect;
    private PrinterColorDetectionMode _colorDetectionMode;
    private PrintCostModel _costModel;
    /**
     * Count of print event filters on the printer.
     */
    private int numFilters;

    /**
     * Null unless email printing was enabled when the row was built; in that case it holds the
     * printer's email or an empty string.
     */
    private String _email;

    public String getChargeSharedAccountName() {
      return _chargeSharedAccountName;
    }

    public void setChargeSharedAccountName(String chargeSharedAccount) {
      this._chargeSharedAccountName = chargeSharedAccount;
    }

    public PrintCostModel getCostModel() {
      return _costModel;
    }

    public void setCostModel(PrintCostModel costModel) {
      this._costModel = costModel;
    }

    public void setServerName(String serverName) {
      this._serverName = serverName;
    }

    public String getServerName() {
      return _serverName;
    }

    public void setPrinterName(String printerName) {
      this._printerName = printerName;
    }

    public String getPrinterName() {
      return _printerName;
    }

    public void setVirtualQueue(boolean virtualQueue) {
      this._virtualQueue = virtualQueue;
    }

    public boolean isVirtualQueue() {
      return _virtualQueue;
    }

    public void setHoldReleaseQueue(boolean holdReleaseQueue) {
      this._holdReleaseQueue = holdReleaseQueue;
    }

    public boolean isHoldReleaseQueue() {
      return _holdReleaseQueue;
    }

    public void setReleaseMode(ReleaseMode releaseMode) {
      this._releaseMode = releaseMode;
    }

    public ReleaseMode getReleaseMode() {
      return _releaseMode;
    }

    public void setOverrideUserSettings(boolean overrideUserSettings) {
      this._overrideUserSettings = overrideUserSettings;
    }

    public boolean isOverrideUserSettings() {
      return _overrideUserSettings;
    }

    public void setWebPrintEnabled(boolean webPrintEnabled) {
      this._webPrintEnabled = webPrintEnabled;
    }

    public boolean isWebPrintEnabled() {
      return _webPrintEnabled;
    }

    public void setCostAdjustmentEnabled(boolean costAdjustmentEnabled) {
      this._costAdjustmentEnabled = costAdjustmentEnabled;
    }

    public boolean isCostAdjustmentEnabled() {
      return _costAdjustmentEnabled;
    }

    public void setUnauthenticated(boolean unauthenticated) {
      this._unauthenticated = unauthenticated;
    }

    public boolean isUnauthenticated() {
      return _unauthenticated;
    }

    public void setCostAdjustmentSettings(String costAdjustmentSettings) {
      this._costAdjustmentSettings = costAdjustmentSettings;
    }

    public String getCostAdjustmentSettings() {
      return _costAdjustmentSettings;
    }

    public void setColorDetectionMode(PrinterColorDetectionMode colorDetectionMode) {
      this._colorDetectionMode = colorDetectionMode;
    }

    public PrinterColorDetectionMode getColorDetectionMode() {
      return _colorDetectionMode;
    }

    public void setDisplayName(String displayName) {
      this._displayName = displayName;
    }

    public String getDisplayName() {
      return _displayName;
    }

    public void setChargingModel(PrinterChargeTypeEnum chargingModel) {
      this._chargingModel = chargingModel;
    }

    public PrinterChargeTypeEnum getChargingModel() {
      return _chargingModel;
    }

    public void setListOfRedirectQueues(String listOfRedirectQueues) {
      this._ListOfRedirectQueues = listOfRedirectQueues;
    }

    public String getListOfRedirectQueues() {
      return _ListOfRedirectQueues;
    }

    public void setChargeAccount(String chargeAccount) {
      this._chargeAccount = chargeAccount;
    }

    public String getChargeAccount() {
      return _chargeAccount;
    }

    public void setChargeRatesUserMustSelect(boolean chargeRatesUserMustSelect) {
      this._chargeRatesUserMustSelect = chargeRatesUserMustSelect;
    }

    public boolean isChargeRatesUserMustSelect() {
      return _chargeRatesUserMustSelect;
    }

    public void setNumFilters(int numFilters) {
      this.numFilters = numFilters;
    }

    public int getNumFilters() {
      return numFilters;
    }

    public String getEmail() {
      return _email;
    }

    public void setEmail(String email) {
      this._email = email;
    }
  }
}

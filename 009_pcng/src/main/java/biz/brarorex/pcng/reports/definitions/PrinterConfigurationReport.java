/*
 * Produces a printer configuration report. getData takes the caller's PrinterFilter, or a new one,
 * and forces it to exclude external devices and templates. It then loads the matching printers and
 * flattens each printer and its attribute map into a PrinterConfiguration row bean. The CSV
 * converter writes those beans in a fixed column order, so the two stages share
 * PrinterConfiguration as their row type. Display name and shared account name are collected on
 * the bean but are not among the CSV columns.
 */
package biz.brarorex.pcng.reports.definitions;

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
import biz.brarorex.pcng.util.Attributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PrinterConfigurationReport extends BaseReportDefinition {
	
	public ReportID getReportID() {
        return ReportID.PRINTER_CONFIGURATION;
    }
    
    public String getJasperTemplateName() {
        return "printer_configuration";
    }
    
    public ParamDefinition[] getParamDefinitions() {
        // The only parameter is the printer filter.
        return new ParamDefinition[] {
                new ParamDefinition("filter", PrinterFilter.class, false),  
        };
    }
	
	
	public DataProvider getDataProvider() {
		return new DataProvider() {
			public Object getData(DataParams params) {
			    
			    // Exclude external devices and templates from the given filter, or from our own
			    PrinterFilter f = (PrinterFilter) params.getParam("filter");
			    // Without a supplied filter, a fresh one is created so the exclusions below still
			    // apply. A supplied filter is changed in place, because the setters act on the
			    // caller's object.
			    if (f == null) {
			        f = new PrinterFilter();
			    }
			    f.setExcludeExtDevices(true);
			    f.setIncludeTemplate(false);
			    
			    // Passes -1 as the start row, so only the sort settings and maxRows shape the
			    // result.
			    List<Printer> printerList = getPrinterManager().findPrinters(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
				Iterator<Printer> printerListIt = printerList.iterator();
				
			    // Holds one configuration row per printer, kept in the manager's result order.
			    List<PrinterConfiguration> printerConfList = new ArrayList<PrinterConfiguration>();
				while (printerListIt.hasNext()) {
					Printer p = printerListIt.next();
			        Attributes attr = p.getAttributes();
					
			        PrinterConfiguration printerConfRow = new PrinterConfiguration();
				    printerConfRow.setPrinterName(p.getPrinterName());
                    printerConfRow.setServerName(p.getServerName());
                    printerConfRow.setDisplayName(p.getDisplayName());
                    printerConfRow.setChargingModel(p.getChargeType());
                    printerConfRow.setCostModel(p.getCostModel());
					printerConfRow.setVirtualQueue(p.isVirtualQueue());
					
					// Work out a pretty list of the redirect queues...
					List<Printer> compatibleQueues = getPrinterManager().getPrintersByIds(p.getCompatibleRedirectQueueIds());
					// The list is presized to the queue count. Joining the display names with
					// newlines puts one queue per line inside a single CSV cell, and a printer
					// with no compatible queues gets an empty string.
					List<String> printerNameList = new ArrayList<String>(compatibleQueues.size());
					for (Printer printer : compatibleQueues) {
						printerNameList.add(printer.getDisplayName());
					}
					printerConfRow.setListOfRedirectQueues(StringUtils.join(printerNameList, "\n"));
					
					// Each boolean attribute defaults to false when the key is absent, so printers
					// without these attributes report them as off.
					printerConfRow.setUnauthenticated(attr.getBoolean("unauthenticated", false));
					printerConfRow.setOverrideUserSettings(attr.getBoolean("override-user-level-settings", false));
					
					// Determine which popup if any is being overridden...
					if (attr.getBoolean("override-no-popup-charge-personal", false)) {
					    // The personal override is checked first, so it wins when both override
					    // flags are set. The shared account name is blanked in that case.
					    printerConfRow.setChargeAccount("PERSONAL");
					    printerConfRow.setChargeSharedAccountName("");
					} else if (attr.getBoolean("override-no-popup-charge-shared", false)) {	                    
		                printerConfRow.setChargeAccount("SHARED");
		                // The shared account is looked up by the id stored in the attribute, with
		                // -1 as the fallback when the id key is missing, and its display name is
		                // kept.
		                printerConfRow.setChargeSharedAccountName(getAccountManager().
		                        getAccountById( attr.getLong("override-no-popup-charge-shared-id", -1L)).
		                        getDisplayName());
	                } else {
	                    // With neither override set, the shared account name is never assigned and
	                    // stays null.
	                    printerConfRow.setChargeAccount("no-account-selected");
	                }
					
					// Hold/Release Queue - use ReleaseMode
					if (p.getReleaseStationMode() == ReleaseMode.DISABLED) {
                        printerConfRow.setHoldReleaseQueue(false);
					} else { 
					    printerConfRow.setHoldReleaseQueue(true);
					}
					printerConfRow.setReleaseMode(p.getReleaseStationMode());
					
					printerConfRow.setWebPrintEnabled(p.isWebPrintEnabled());

					// Stores the raw "charge-rates" text, or "" when the key is absent. Adjustment
					// counts as enabled only when that text is not blank, so a whitespace-only
					// value reads as disabled while still being stored.
					printerConfRow.setCostAdjustmentSettings(attr.getLongString("charge-rates", ""));
					if (StringUtils.isNotBlank(attr.getLongString("charge-rates", ""))) {
					    printerConfRow.setCostAdjustmentEnabled(true);
					} else {
					    printerConfRow.setCostAdjustmentEnabled(false);
					}
					printerConfRow.setChargeRatesUserMustSelect(attr.getBoolean("charge-rates.user-must-select", false));

					printerConfRow.setColorDetectionMode(p.getColorDetectionMode());
					// Stores only the count of print event filters. The CSV turns that count into
					// text through helper.filterText.
					printerConfRow.setNumFilters(p.getPrintEventFilters(true).size());

					printerConfList.add(printerConfRow);
				}
				
				return printerConfList;
			}
		};
	}
	
	public CSVDataConverter getCsvDataConverter() {
		return new BaseCSVDataConvertor() {

			@Override
			public String[] getFieldNames() {
				// Holds 17 headers, one for each of the 17 writes in convert. Both lists must
				// change together or every later column shifts.
				return new String[] {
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
						"unauthenticated-printer",
						"cost-adjustment",
						"cost-adjustment-settings",
						"user-must-select-charge-rate", 
						"web-print-enabled",
						"color-detection-mode",
                		"filters"
			    };
			}

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper)
                    throws IOException {
                for (PrinterConfiguration pConf : (List<PrinterConfiguration>) data) {

                    w.write(pConf.getServerName());                    
                    w.write(pConf.getPrinterName());
                    // Enum-valued fields are written through helper.enumName rather than their raw
                    // values, and the cost model goes through formatPrintCostModel.
                    w.write(helper.enumName(pConf.getChargingModel()));
                    w.write(helper.formatPrintCostModel(pConf.getCostModel()));
                    w.write(pConf.isVirtualQueue());
                    w.write(pConf.getListOfRedirectQueues());
                    w.write(pConf.isHoldReleaseQueue());
                    w.write(helper.enumName(pConf.getReleaseMode()));
                    w.write(pConf.isOverrideUserSettings());
                    // The charge account code, which is "PERSONAL", "SHARED" or
                    // "no-account-selected", is passed to the helper for display. The shared
                    // account name itself is not written.
                    w.write(helper.formatChargedAccount(pConf.getChargeAccount()));
                    w.write(pConf.isUnauthenticated());
                    w.write(pConf.isCostAdjustmentEnabled());
                    w.write(pConf.getCostAdjustmentSettings());
                    w.write(pConf.isChargeRatesUserMustSelect());
                    w.write(pConf.isWebPrintEnabled());
                    w.write(helper.enumName(pConf.getColorDetectionMode()));
					// Passes the stored filter count to helper.filterText.
					w.write(helper.filterText(pConf.getNumFilters()));
                    w.newRecord();
                }
            }
		};
	}

    public boolean isCentralReportsCapable() {
        return false;
    }
    
    /**
     * A mutable row bean filled by getData and read by convert. Because it is a non-static inner
     * class, each instance belongs to a report instance. Fields stay null, false or 0 until
     * getData sets them.
     */
    public class PrinterConfiguration {

        private String _printerName;
        private String _serverName;
        private String _displayName;
        private PrinterChargeTypeEnum _chargingModel;
        private boolean _virtualQueue;
        /**
         * Holds the newline-joined display names of the compatible redirect queues.
         */
        private String _ListOfRedirectQueues;
        private boolean _holdReleaseQueue;
        private ReleaseMode _releaseMode;
        private boolean _overrideUserSettings;
        /**
         * Holds one of the three codes set in getData.
         */
        private String _chargeAccount;
        private String _chargeSharedAccountName;
        private boolean _unauthenticated;
        private boolean _webPrintEnabled;
        private boolean _costAdjustmentEnabled;
        /**
         * Holds the raw "charge-rates" attribute text, which is "" when the printer has none.
         */
        private String _costAdjustmentSettings;
        private boolean _chargeRatesUserMustSelect;
        private PrinterColorDetectionMode _colorDetectionMode;
        private PrintCostModel _costModel;
    	private int numFilters;

        public String getChargeSharedAccountName() {
            return _chargeSharedAccountName;
        }
        
        public void setChargeSharedAccountName(String chargeSharedAccount) {
            _chargeSharedAccountName = chargeSharedAccount;
        }
        
        public PrintCostModel getCostModel() {
            return _costModel;
        }
        
        public void setCostModel(PrintCostModel costModel) {
            _costModel = costModel;
        }
        
        public void setServerName(String serverName) {
            _serverName = serverName;
        }
        
        public String getServerName() {
            return _serverName;
        }

        public void setPrinterName(String printerName) {
            _printerName = printerName;
        }

        public String getPrinterName() {
            return _printerName;
        }
        public void setVirtualQueue(boolean virtualQueue) {
            _virtualQueue = virtualQueue;
        }
        public boolean isVirtualQueue() {
            return _virtualQueue;
        }
        public void setHoldReleaseQueue(boolean holdReleaseQueue) {
            _holdReleaseQueue = holdReleaseQueue;
        }
        public boolean isHoldReleaseQueue() {
            return _holdReleaseQueue;
        }
        public void setReleaseMode(ReleaseMode releaseMode) {
            _releaseMode = releaseMode;
        }
        public ReleaseMode getReleaseMode() {
            return _releaseMode;
        }
        public void setOverrideUserSettings(boolean overrideUserSettings) {
            _overrideUserSettings = overrideUserSettings;
        }
        public boolean isOverrideUserSettings() {
            return _overrideUserSettings;
        } 

        public void setWebPrintEnabled(boolean webPrintEnabled) {
            _webPrintEnabled = webPrintEnabled;
        }
        public boolean isWebPrintEnabled() {
            return _webPrintEnabled;
        }
        
        public void setCostAdjustmentEnabled(boolean costAdjustmentEnabled) {
            _costAdjustmentEnabled = costAdjustmentEnabled;
        }
        public boolean isCostAdjustmentEnabled() {
            return _costAdjustmentEnabled;
        }
        
        public void setUnauthenticated(boolean unauthenticated) {
            _unauthenticated = unauthenticated;
        }
        public boolean isUnauthenticated() {
            return _unauthenticated;
        }
        
        public void setCostAdjustmentSettings(String costAdjustmentSettings) {
            _costAdjustmentSettings = costAdjustmentSettings;
        }
        public String getCostAdjustmentSettings() {
            return _costAdjustmentSettings;
        }
        
        public void setColorDetectionMode(PrinterColorDetectionMode colorDetectionMode) {
            _colorDetectionMode = colorDetectionMode;
        }
        public PrinterColorDetectionMode getColorDetectionMode() {
            return _colorDetectionMode;
        }
        
        public void setDisplayName(String displayName) {
            _displayName = displayName;
        }
        public String getDisplayName() {
            return _displayName;
        }
        
        public void setChargingModel(PrinterChargeTypeEnum chargingModel) {
            _chargingModel = chargingModel;
        }
        public PrinterChargeTypeEnum getChargingModel() {
            return _chargingModel;
        }
        
        public void setListOfRedirectQueues(String listOfRedirectQueues) {
            _ListOfRedirectQueues = listOfRedirectQueues;
        }
        public String getListOfRedirectQueues() {
            return _ListOfRedirectQueues;
        }
        
        public void setChargeAccount(String chargeAccount) {
            _chargeAccount = chargeAccount;
        }
        public String getChargeAccount() {
            return _chargeAccount;
        }
        
        public void setChargeRatesUserMustSelect(boolean chargeRatesUserMustSelect) {
            _chargeRatesUserMustSelect = chargeRatesUserMustSelect;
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
    }
	
}

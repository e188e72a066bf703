/*
 * Lists external devices with their type, host, supported functions, job and page totals, page
 * cost and status. The data provider narrows a printer filter to external devices and builds one
 * DeviceInformation per printer from the external device definition. Cost model and print
 * statistics are filled only for devices that include the COPIER function and are left null
 * otherwise. The CSV converter writes empty fields for those nulls and joins the function names
 * with commas. The report is not central-reports capable.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.printer.PrintCostModel;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DeviceListReport extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                return new String[]{"device", "device-type", "host-name", "device-function", "total-pages", "total-jobs", "page-cost", "device-status"};
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // loop through all the objects retrieved from the db
                Iterator<DeviceInformation> devices = ((List<DeviceInformation>) data).iterator();
                while (devices.hasNext()) {
                    DeviceInformation device = devices.next();
                    w.write(device.getDeviceName());
                    w.write(device.getDeviceType());
                    w.write(device.getHostName());
                    w.write(formatFunctionSet(helper, device.getDeviceFunctions()));
                    // Totals are null for devices without the COPIER function, and those cells are
                    // written as empty strings instead of numbers.
                    if (device.getTotalPages() != null) {
                        w.write(device.getTotalPages().intValue());
                    } else {
                        w.write("");
                    }
                    if (device.getTotalJobs() != null) {
                        w.write(device.getTotalJobs().intValue());
                    } else {
                        w.write("");
                    }
                    // Non-copier devices reach this call with a null cost model; the helper
                    // decides what to print for it.
                    w.write(helper.devicePageCost(device.getCostModel()));
                    w.write(helper.formatDeviceStatus(device.getDeviceStatus()));
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Joins the localized names of the functions, in the set's iteration order, with ", " between
     * them. For two functions named "Copier" and "Scan" the result is "Copier, Scan"; an empty set
     * gives "". A null set fails in the loop.
     */
    public String formatFunctionSet(ReportHelper helper, Set<ExtDeviceFunction> functions) {
        String functionText = "";
        for (ExtDeviceFunction function : functions) {
            functionText += (StringUtils.isBlank(functionText) ? "" : ", ") + function.getLocalizedName(helper.getLocale());
        }
        return functionText;
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {

            public Object getData(DataParams params) {
                PrinterFilter f = (PrinterFilter) params.getParam("filter");
                // A missing filter falls back to a blank PrinterFilter, so every external device
                // is listed; a supplied filter is modified in place.
                if (f == null) {
                    f = new PrinterFilter();
                }
                f.setExtDevicesOnly(true);

                List<Printer> deviceList = getPrinterManager().findPrinters(f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
                List<DeviceInformation> deviceInformationList = new ArrayList<DeviceInformation>();
                for (Printer d : deviceList) {
                    ExtDeviceManager.ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(d.getId());
                    DeviceInformation device = new DeviceInformation();
                    device.setDeviceName(def.getDisplayName());
                    device.setDeviceType(def.getDeviceType().getDisplayName());
                    // Only devices that include the COPIER function get cost and print statistics;
                    // the totals come from the printer's own statistics.
                    if (def.getFunctions().contains(ExtDeviceFunction.COPIER)) {
                        device.setCostModel(d.getCostModel());
                        device.setTotalJobs(d.getPrintStatistics().getTotalJobs());
                        device.setTotalPages(d.getPrintStatistics().getTotalPages());
                    } else {
                        // Nulls are set explicitly so the converter can tell "not applicable"
                        // apart from a zero count.
                        device.setCostModel(null);
                        device.setTotalJobs(null);
                        device.setTotalPages(null);
                    }
                    device.setHostName(def.getHostName());
                    device.setDeviceStatus(getExtDeviceManager().getDeviceStatus(d.getId()));
                    // The function set from the definition is stored as is and later formatted by
                    // formatFunctionSet.
                    device.setDeviceFunctions(def.getFunctions());
                    deviceInformationList.add(device);
                }
                return deviceInformationList;

            }
        };
    }

    public String getJasperTemplateName() {
        return "device_list";
    }

    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
                    new ParamDefinition("filter", PrinterFilter.class, false)
                };
    }

     public ReportID getReportID() { return ReportID.DEVICE_LIST; }

     public boolean isCentralReportsCapable() {
         return false;
     }

    /**
     * A mutable row holder passed from the data provider to the CSV converter. Its totals and cost
     * model are nullable, and null means the device has no COPIER function.
     */
    public class DeviceInformation {

        private String deviceName;
        private String deviceType;
        private String _hostName;
        private Integer _totalJobs;
        private Integer _totalPages;
        private PrintCostModel _costModel;
        private ExtDeviceStatus _deviceStatus;
        private Set<ExtDeviceFunction> _deviceFunctions;

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getHostName() {
            return _hostName;
        }

        public void setHostName(String hostName) {
            _hostName = hostName;
        }

        public Integer getTotalJobs() {
            return _totalJobs;
        }

        public void setTotalJobs(Integer totalJobs) {
            _totalJobs = totalJobs;
        }

        public Integer getTotalPages() {
            return _totalPages;
        }

        public void setTotalPages(Integer totalPages) {
            _totalPages = totalPages;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public void setCostModel(PrintCostModel costModel) {
            this._costModel = costModel;
        }

        public PrintCostModel getCostModel() {
            return _costModel;
        }

        public ExtDeviceStatus getDeviceStatus() {
            return _deviceStatus;
        }

        public void setDeviceStatus(ExtDeviceStatus deviceStatus) {
            _deviceStatus = deviceStatus;
        }

        public Set<ExtDeviceFunction> getDeviceFunctions() {
            return _deviceFunctions;
        }

        public void setDeviceFunctions(Set<ExtDeviceFunction> deviceFunctions) {
            _deviceFunctions = deviceFunctions;
        }
    }
}

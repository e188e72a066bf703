/*
 * Builds a device list report from devices that match an optional printer filter. When the filter
 * asks for the advanced scan-to-fax attribute set to true, the data provider drops devices whose
 * type lacks advanced fax support. It turns each remaining device into a DeviceInformation row.
 * Cost model and job and page totals are filled in only for devices with the copier function and
 * are otherwise left null. The CSV converter writes nine fields per row in header order, writing
 * blanks for null totals and leaving cost, group and status text to ReportHelper.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.printer.PrintCostModel;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.StringDataUtils;

import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DeviceListReport extends BaseReportDefinition
{

    public CSVDataConverter getCsvDataConverter()
    {
        return new BaseCSVDataConvertor()
        {

            public String[] getFieldNames()
            {
                return new String[]{
                    "device",
                    "device-type",
                    "host-name",
                    "device-function",
                    "total-pages",
                    "total-jobs",
                    "page-cost",
                    "device-groups",
                    "device-status"
                };
            }

            public void convert(final Object data, final FieldWriter w,
                    final ReportHelper helper)
                    throws IOException
            {
                // Unchecked cast: data must be the List<DeviceInformation> returned by this
                // report's getData.
                final List<DeviceInformation> deviceList = (List<DeviceInformation>) data;
                for (DeviceInformation device : deviceList)
                {
                    w.write(device.getDeviceName());
                    w.write(device.getDeviceType());
                    w.write(device.getHostName());
                    // The device's functions become one localized, comma-separated cell.
                    w.write(formatFunctionSet(helper, device.getDeviceFunctions()));
                    // Totals are null for devices without the copier function, so a blank is
                    // written instead, keeping nine fields per record. A non-null Integer is
                    // unboxed with intValue().
                    if (device.getTotalPages() != null)
                    {
                        w.write(device.getTotalPages().intValue());
                    } else
                    {
                        w.write("");
                    }
                    if (device.getTotalJobs() != null)
                    {
                        w.write(device.getTotalJobs().intValue());
                    } else
                    {
                        w.write("");
                    }
                    // The cost model is passed as is, including null for non-copier devices; the
                    // text written then depends on ReportHelper.devicePageCost.
                    w.write(helper.devicePageCost(device.getCostModel()));
                    // Groups are stored as PrinterGroup objects and turned into text only here.
                    w.write(helper.formatPrinterGroupNames(device.getPrinterGroups()));
                    w.write(helper.formatDeviceStatus(device.getDeviceStatus()));
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Appends each function's name, localized to the helper's locale, in the set's iteration
     * order. The ", " separator is added only once the text so far is non-blank. For example,
     * names "A" then "B" give "A, B", and an empty set gives "". If the first name is blank, no
     * separator comes before the next one. The set must not be null, or the loop throws a
     * NullPointerException.
     */
    public String formatFunctionSet(final ReportHelper helper, final Set<ExtDeviceFunction> functions)
    {
        String functionText = "";

        for (ExtDeviceFunction function : functions)
        {
            functionText += (StringUtils.isBlank(functionText) ? "" : ", ")
                    + function.getLocalizedName(helper.getLocale());
        }

        return functionText;
    }

    public DataProvider getDataProvider()
    {
        return new DataProvider()
        {
            public Object getData(final DataParams params)
            {
                // The filter may be null; the advanced-fax check below is guarded against that.
                final PrinterFilter f = (PrinterFilter) params.getParam("filter");
                List<Printer> deviceList = getPrinterManager().findDevices(f, params.getSortCol(),
                        params.getSortDescending(), -1, params.getMaxRows());

                List<DeviceInformation> deviceInformationList = new ArrayList<DeviceInformation>();

                for (Printer d : deviceList)
                {
                    // When filtering on advanced scan-to-fax, skip device types without advanced fax support
                    if (f != null)
                    {
                        // A device is skipped only when the filter's attribute name is exactly
                        // this key and its value equals StringDataUtils' text for true. For any
                        // other attribute name or value, no device is skipped here.
                        if ("ext-device.scan-to-fax.advanced.enabled".equals(f.getWithAttribName())
                                && StringDataUtils.booleanToString(true).equals(f.getWithAttribValue()))
                        {
                            // The type is resolved by name through ExtDeviceTypes, and its fax
                            // support is evaluated against the config manager, so the result can
                            // depend on configuration. Any answer other than ADVANCED_FAX drops
                            // the device. Because this happens after the query, the list can hold
                            // fewer rows than findDevices returned.
                            ExtDeviceType type = ExtDeviceTypes.getType(d.getDeviceType().getName());
                            if (type.supportsScanToFax(getConfigManager()) != ExtDeviceType.FaxSupport.ADVANCED_FAX)
                            {
                                continue;
                            }
                        }
                    }

                    ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(d.getId());

                    DeviceInformation device = new DeviceInformation();
                    device.setDeviceName(def.getDisplayName());
                    device.setDeviceType(def.getDeviceType().getDisplayName());
                    // Only copiers get cost and job and page totals. Other devices get explicit
                    // nulls, which the converter writes as blanks.
                    if (def.getFunctions().contains(ExtDeviceFunction.COPIER))
                    {
                        device.setCostModel(d.getCostModel());
                        device.setTotalJobs(d.getPrintStatistics().getTotalJobs());
                        device.setTotalPages(d.getPrintStatistics().getTotalPages());
                    } else
                    {
                        device.setCostModel(null);
                        device.setTotalJobs(null);
                        device.setTotalPages(null);
                    }
                    device.setHostName(def.getHostName());
                    device.setDeviceStatus(getExtDeviceManager().getDeviceStatus(d.getId()));
                    device.setDeviceFunctions(def.getFunctions());
                    // Groups are fetched through the printer manager by device id rather than read
                    // from the Printer object.
                    device.setPrinterGroups(getPrinterManager().getPrinterGroups(d.getId()));
                    deviceInformationList.add(device);
                }

                return deviceInformationList;
            }
        };
    }

    public String getJasperTemplateName()
    {
        return "device_list";
    }

    public ParamDefinition[] getParamDefinitions()
    {
        return new ParamDefinition[]{
            new ParamDefinition("filter", PrinterFilter.class, false)};
    }

    public ReportID getReportID()
    {
        return ReportID.DEVICE_LIST;
    }

    public boolean isCentralReportsCapable()
    {
        return false;
    }

    /**
     * Row holder filled by getData, one per device that passes the advanced-fax check. The
     * nullable Integer totals and cost model distinguish non-copier devices, for which they stay
     * null, from copiers with real values.
     */
    public class DeviceInformation
    {
        private String deviceName;
        private String deviceType;
        private String _hostName;
        /**
         * Null means the device has no copier function, not zero jobs.
         */
        private Integer _totalJobs;
        private Integer _totalPages;
        private PrintCostModel _costModel;
        private ExtDeviceStatus _deviceStatus;
        /**
         * Holds the definition's function set as given to the setter; formatFunctionSet localizes
         * it at CSV time.
         */
        private Set<ExtDeviceFunction> _deviceFunctions;
        private List<PrinterGroup> _printerGroups;

        public String getDeviceName()
        {
            return deviceName;
        }

        public void setDeviceName(final String deviceName)
        {
            this.deviceName = deviceName;
        }

        public String getHostName()
        {
            return _hostName;
        }

        public void setHostName(final String hostName)
        {
            _hostName = hostName;
        }

        public Integer getTotalJobs()
        {
            return _totalJobs;
        }

        public void setTotalJobs(final Integer totalJobs)
        {
            _totalJobs = totalJobs;
        }

        public Integer getTotalPages()
        {
            return _totalPages;
        }

        public void setTotalPages(final Integer totalPages)
        {
            _totalPages = totalPages;
        }

        public void setDeviceType(final String deviceType)
        {
            this.deviceType = deviceType;
        }

        public String getDeviceType()
        {
            return deviceType;
        }

        public void setCostModel(PrintCostModel costModel)
        {
            _costModel = costModel;
        }

        public PrintCostModel getCostModel()
        {
            return _costModel;
        }

        public ExtDeviceStatus getDeviceStatus()
        {
            return _deviceStatus;
        }

        public void setDeviceStatus(final ExtDeviceStatus deviceStatus)
        {
            _deviceStatus = deviceStatus;
        }

        public Set<ExtDeviceFunction> getDeviceFunctions()
        {
            return _deviceFunctions;
        }

        public void setDeviceFunctions(final Set<ExtDeviceFunction> deviceFunctions)
        {
            _deviceFunctions = deviceFunctions;
        }

        public List<PrinterGroup> getPrinterGroups()
        {
            return _printerGroups;
        }

        public void setPrinterGroups(final List<PrinterGroup> printerGroups)
        {
            _printerGroups = printerGroups;
        }
    }
}

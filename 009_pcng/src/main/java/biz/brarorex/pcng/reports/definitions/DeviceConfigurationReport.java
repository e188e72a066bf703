/*
 * Lists the configuration of external devices: name, type, location, host, disabled flag, login
 * options, printer groups and current status. The data provider narrows a printer filter to
 * external devices and looks each printer up in the external device manager for its definition,
 * authentication options and status. It collects these into DeviceConfiguration rows. The CSV
 * converter writes those rows in header order, blanking the auto-login user name when auto logon
 * is off. The report is not central-reports capable.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceType;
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

public class DeviceConfigurationReport extends BaseReportDefinition {

    public ReportID getReportID() {
        return ReportID.DEVICE_CONFIGURATION;
    }


    public String getJasperTemplateName() {
      return "device_configuration";
    }


    public ParamDefinition[] getParamDefinitions() {
         return new ParamDefinition[] { 
                 new ParamDefinition("filter", PrinterFilter.class, false)
             };
    }

    /**
     * Builds one DeviceConfiguration per printer found, in the order findPrinters returns them,
     * and returns the full list rather than an iterator.
     */
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {

                // Get the external devices of the given filter, or all of them
                PrinterFilter f = (PrinterFilter) params.getParam("filter");
                // With no filter supplied, a blank PrinterFilter is used, so the report covers
                // every external device.
                if (f == null) {
                    f = new PrinterFilter();
                }
                // This also changes a filter passed in by the caller, because the same object from
                // params is modified.
                f.setExtDevicesOnly(true);

                // Sort column, direction and row limit come straight from params; -1 is passed as
                // is.
                Iterator<Printer> deviceList = getPrinterManager().findPrinters(f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1, params.getMaxRows()).iterator();
                List<DeviceConfiguration> deviceConfList = new ArrayList<DeviceConfiguration>();
                while (deviceList.hasNext()) {
                    Printer p = deviceList.next();

                    // Every printer found is expected to have a definition; its fields are read
                    // directly, with no null check.
                    ExtDeviceManager.ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(p.getId());

                    DeviceConfiguration deviceConfRow = new DeviceConfiguration();

                    deviceConfRow.setDisplayName(def.getDisplayName());
                    deviceConfRow.setDeviceType(def.getDeviceType());
                    deviceConfRow.setLocation(p.getLocation());
                    deviceConfRow.setExtHostName(def.getHostName());
                    deviceConfRow.setDisabledStatus(p.isDisabled());

                    //get authentication options for the device.
                    AuthenticationOptions authOptions = getExtDeviceManager().getAuthenticationOptions(p.getId());
                    deviceConfRow.setAuthModeUserNamePassword(authOptions.isAllowLoginByUsernamePassword());
                    deviceConfRow.setAuthModeID(authOptions.isAllowLoginById());
                    deviceConfRow.setAuthModeIDRequirePin(authOptions.isPinRequiredForId());
                    deviceConfRow.setAuthModeCard(authOptions.isAllowLoginByCard());
                    deviceConfRow.setAuthModeCardRequirePin(authOptions.isPinRequiredForCard());
                    deviceConfRow.setAuthModeAutoUserName(authOptions.getAutoLoginUserName());
                    deviceConfRow.setEnableAutoLogon(authOptions.isEnableAutoLogin());
                    // The group names are stored as one sorted, comma-joined string, ready for
                    // output.
                    deviceConfRow.setPrinterGroups(getPrinterGroupNames(p));
                    // Status is fetched separately per device, so each row makes its own status
                    // query as well as its definition and options lookups.
                    deviceConfRow.setDeviceStatus(getExtDeviceManager().getDeviceStatus(p.getId()));

                    deviceConfList.add(deviceConfRow);

                }
                return deviceConfList;

            }
        };
    }
    
    /**
     * Collects the group name of every printer group of the printer, sorts them and joins them
     * with commas. For groups "Lab" and "Admin" the result is "Admin,Lab"; with no groups it is an
     * empty string.
     */
    private String getPrinterGroupNames(Printer p) {
        List<String> pgList = new ArrayList<String>(p.getPrinterGroups().size());
        for(PrinterGroup pg : p.getPrinterGroups()) {
            pgList.add(pg.getGroupName());
        }
        
        // Sort list for easy reading
        Collections.sort(pgList);
        return StringUtils.join(pgList, ",");
    }

    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // "require-pin" appears twice: the first follows ID login and the second follows
                // card login, matching the two pin flags written in convert.
                return new String[]{
                        "device", "device-type", "location", "host-name",
                        "disabled",
                        "auth-mode-username-password",
                        "auth-mode-id", "require-pin",
                        "auth-mode-card", "require-pin",
                        "auth-mode-auto-user-name", "printer-groups", "device-status"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Expects the List of DeviceConfiguration built by the data provider; the value
                // order below must match the header array above.
                final Iterator<DeviceConfiguration> rows = ((List<DeviceConfiguration>) data).iterator();
                while (rows.hasNext()) {
                    DeviceConfiguration dConf = rows.next();
                    w.write(dConf.getDisplayName());
                    // The device type must be set, or getDisplayName fails here; the data provider
                    // always sets it from the definition.
                    w.write(dConf.getDeviceType().getDisplayName());
                    w.write(dConf.getLocation());
                    w.write(dConf.getExtHostName());
                    w.write(dConf.isDisabledStatus());
                    w.write(dConf.isAuthModeUserNamePassword());
                    w.write(dConf.isAuthModeID());
                    w.write(dConf.isAuthModeIDRequirePin());
                    w.write(dConf.isAuthModeCard());
                    w.write(dConf.isAuthModeCardRequirePin());
                    // only write auto user name, if that type of login is allowed
                    if (dConf.isEnableAutoLogon()) {
                        w.write(dConf.getAuthModeAutoUserName());
                    } else {
                        w.write("");
                    }
                    w.write(dConf.getPrinterGroups());
                    // The helper turns the status object into display text.
                    w.write(helper.formatDeviceStatus(dConf.getDeviceStatus()));
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Returns false, marking this report as not central-reports capable.
     */
    public boolean isCentralReportsCapable() {
        return false;
    }

    
    /**
     * A mutable row holder filled by the data provider and read by the CSV converter and, by its
     * getters, presumably by the Jasper template. It is an inner class, so every instance is tied
     * to an enclosing report.
     */
    public class DeviceConfiguration {

        private String _displayName;
        private ExtDeviceType _deviceType;
        private String _location;
        private String _extHostName;
        private boolean _disabledStatus;
        private boolean _authModeUserNamePassword;
        private boolean _authModeID;
        private boolean _authModeIDRequirePin;
        private boolean _authModeCard;
        private boolean _authModeCardRequirePin;
        private String _authModeAutoUserName;
        private boolean _enableAutoLogon;
        private String _printerGroups;
        private ExtDeviceStatus _deviceStatus;

        public String getDisplayName() {
            return _displayName;
        }

        public void setDisplayName(String displayName) {
            _displayName = displayName;
        }

        public ExtDeviceType getDeviceType() {
            return _deviceType;
        }

        public void setDeviceType(ExtDeviceType deviceType) {
            _deviceType = deviceType;
        }

        public String getExtHostName() {
            return _extHostName;
        }

        public void setExtHostName(String extHostName) {
            _extHostName = extHostName;
        }

        public boolean isAuthModeUserNamePassword() {
            return _authModeUserNamePassword;
        }

        public void setAuthModeUserNamePassword(boolean authModeUserNamePassword) {
            _authModeUserNamePassword = authModeUserNamePassword;
        }

        public void setAuthModeAutoUserName(String authModeAutoUserName) {
            _authModeAutoUserName = authModeAutoUserName;
        }

        public String getAuthModeAutoUserName() {
            return _authModeAutoUserName;
        }

        public void setAuthModeCard(boolean authModeCard) {
            _authModeCard = authModeCard;
        }

        public boolean isAuthModeCard() {
            return _authModeCard;
        }

        public boolean isAuthModeID() {
            return _authModeID;
        }

        public void setAuthModeID(boolean authModeID) {
            _authModeID = authModeID;
        }

        public void setAuthModeIDRequirePin(boolean authModeIDRequirePin) {
            _authModeIDRequirePin = authModeIDRequirePin;
        }

        public boolean isAuthModeIDRequirePin() {
            return _authModeIDRequirePin;
        }

        public void setAuthModeCardRequirePin(boolean authModeCardRequirePin) {
            _authModeCardRequirePin = authModeCardRequirePin;
        }

        public boolean isAuthModeCardRequirePin() {
            return _authModeCardRequirePin;
        }

        public boolean isEnableAutoLogon() {
            return _enableAutoLogon;
        }

        public void setEnableAutoLogon(boolean enableAutoLogon) {
            _enableAutoLogon = enableAutoLogon;
        }

        public void setLocation(String location) {
            _location = location;
        }

        public String getLocation() {
            return _location;
        }

        public boolean isDisabledStatus() {
            return _disabledStatus;
        }

        public void setDisabledStatus(boolean disabledStatus) {
            _disabledStatus = disabledStatus;
        }
        
        public String getPrinterGroups() {
            return _printerGroups;
        }
        
        public void setPrinterGroups(String printerGroups) {
            this._printerGroups = printerGroups;
        }

        public ExtDeviceStatus getDeviceStatus() {
            return _deviceStatus;
        }

        public void setDeviceStatus(ExtDeviceStatus deviceStatus) {
            this._deviceStatus = deviceStatus;
        }   
    }

}

/*
 * Builds a device configuration report from devices that match an optional printer filter. The
 * data provider queries the devices and, for each one, combines its external device definition,
 * authentication options, sorted group names and current status into a DeviceConfiguration row.
 * The CSV converter then walks that row list in the same order and writes thirteen fields per
 * record, one for each header name it returns. The converter casts its input to the provider's
 * list type, so it relies on receiving what getData produced. The report reports itself as not
 * central-reports capable.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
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

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeviceConfigurationReport extends BaseReportDefinition
{

    public ReportID getReportID()
    {
        return ReportID.DEVICE_CONFIGURATION;
    }

    public String getJasperTemplateName()
    {
        return "device_configuration";
    }

    /**
     * The single parameter, "filter", is read back in getData and cast to PrinterFilter, so a
     * value of any other type would fail with a ClassCastException there.
     */
    public ParamDefinition[] getParamDefinitions()
    {
        return new ParamDefinition[]{
            new ParamDefinition("filter", PrinterFilter.class, false)
        };
    }

    public boolean isCentralReportsCapable()
    {
        return false;
    }

    public DataProvider getDataProvider()
    {
        return new DataProvider()
        {
            public Object getData(DataParams params)
            {
                // The caller's sort column and direction go straight into the query, so rows keep
                // the order the query returns them in. getMaxRows() is passed through to
                // findDevices unchanged.
                Iterator<Printer> deviceList = getPrinterManager().findDevices((PrinterFilter) params.getParam("filter"),
                        params.getSortCol(), params.getSortDescending(),
                        -1, params.getMaxRows()).iterator();

                List<DeviceConfiguration> deviceConfList = new ArrayList<DeviceConfiguration>();
                while (deviceList.hasNext())
                {
                    Printer p = deviceList.next();
                    // Display name, device type and host name come from the external device
                    // definition, while location and disabled state come from the Printer itself;
                    // both are looked up by the same printer id.
                    ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(p.getId());

                    DeviceConfiguration deviceConfRow =
                            new DeviceConfiguration();
                    deviceConfRow.setDisplayName(def.getDisplayName());
                    deviceConfRow.setDeviceType(def.getDeviceType());
                    deviceConfRow.setLocation(p.getLocation());
                    deviceConfRow.setExtHostName(def.getHostName());
                    deviceConfRow.setDisabledStatus(p.isDisabled());

                    // Each authentication flag is copied as returned. The auto-login user name is
                    // stored whether or not auto logon is enabled, and the converter decides later
                    // whether to print it.
                    AuthenticationOptions authOptions = getExtDeviceManager().getAuthenticationOptions(p.getId());
                    deviceConfRow.setAuthModeUserNamePassword(authOptions.isAllowLoginByUsernamePassword());
                    deviceConfRow.setAuthModeID(authOptions.isAllowLoginById());
                    deviceConfRow.setAuthModeIDRequirePin(authOptions.isPinRequiredForId());
                    deviceConfRow.setAuthModeCard(authOptions.isAllowLoginByCard());
                    deviceConfRow.setAuthModeCardRequirePin(authOptions.isPinRequiredForCard());
                    deviceConfRow.setAuthModeAutoUserName(authOptions.getAutoLoginUserName());
                    deviceConfRow.setEnableAutoLogon(authOptions.isEnableAutoLogin());

                    // The group names are stored as one pre-joined string rather than as a list,
                    // so the converter writes them without further formatting.
                    deviceConfRow.setPrinterGroups(getPrinterGroupNames(p));
                    deviceConfRow.setDeviceStatus(getExtDeviceManager().getDeviceStatus(p.getId()));

                    deviceConfList.add(deviceConfRow);
                }
                return deviceConfList;
            }
        };
    }

    /**
     * Collects the group names, sorts them in natural String order and joins them with a bare
     * comma. For example, groups "Lab" and "Admin" give "Admin,Lab". The sort is case-sensitive,
     * so "Zeta" comes before "alpha". A device with no groups yields an empty string.
     */
    private String getPrinterGroupNames(final Printer p)
    {
        List<String> pgList = new ArrayList<String>(p.getPrinterGroups().size());
        for (PrinterGroup pg : p.getPrinterGroups())
        {
            pgList.add(pg.getGroupName());
        }

        Collections.sort(pgList);
        return StringUtils.join(pgList, ",");
    }

    public CSVDataConverter getCsvDataConverter()
    {
        return new BaseCSVDataConvertor()
        {

            // These thirteen names must stay in the same order as the writes in convert.
            // "require-pin" appears twice: the first one heads the ID PIN flag and the second the
            // card PIN flag.
            public String[] getFieldNames()
            {
                return new String[]{
                    "device",
                    "device-type",
                    "location",
                    "host-name",
                    "disabled",
                    "auth-mode-username-password",
                    "auth-mode-id",
                    "require-pin",
                    "auth-mode-card",
                    "require-pin",
                    "auth-mode-auto-user-name",
                    "printer-groups",
                    "device-status"
                };
            }

            public void convert(final Object data, final FieldWriter w, final ReportHelper helper)
                    throws IOException
            {
                // Unchecked cast: data must be the List<DeviceConfiguration> built by this
                // report's data provider.
                Iterator<DeviceConfiguration> rows = ((List<DeviceConfiguration>) data).iterator();
                while (rows.hasNext())
                {
                    DeviceConfiguration dConf = rows.next();
                    w.write(dConf.getDisplayName());
                    // The device type is written by its display name, not by the type object.
                    w.write(dConf.getDeviceType().getDisplayName());
                    w.write(dConf.getLocation());
                    w.write(dConf.getExtHostName());
                    w.write(dConf.isDisabledStatus());
                    w.write(dConf.isAuthModeUserNamePassword());
                    w.write(dConf.isAuthModeID());
                    w.write(dConf.isAuthModeIDRequirePin());
                    w.write(dConf.isAuthModeCard());
                    w.write(dConf.isAuthModeCardRequirePin());
                    // The auto logon user name is only reported when auto logon is enabled
                    if (dConf.isEnableAutoLogon())
                    {
                        w.write(dConf.getAuthModeAutoUserName());
                    } else
                    {
                        // The blank keeps the auto-login column in place, so every record still
                        // has thirteen fields.
                        w.write("");
                    }
                    w.write(dConf.getPrinterGroups());
                    w.write(helper.formatDeviceStatus(dConf.getDeviceStatus()));
                    // Ends the record so the next device starts a new CSV row.
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Row holder filled by getData, one per device. Every field except _enableAutoLogon maps to
     * one CSV column. _enableAutoLogon is never written itself and only decides whether the
     * auto-login user name is printed. This is an inner (non-static) class, so each instance
     * belongs to an enclosing report instance.
     */
    public class DeviceConfiguration
    {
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
        /**
         * May hold a name even when auto logon is disabled; the converter blanks it in that case.
         */
        private String _authModeAutoUserName;
        private boolean _enableAutoLogon;
        /**
         * Already joined as sorted, comma-separated names by getPrinterGroupNames.
         */
        private String _printerGroups;
        /**
         * Kept as the raw status object and turned into text only at CSV time by
         * ReportHelper.formatDeviceStatus.
         */
        private ExtDeviceStatus _deviceStatus;

        public String getDisplayName()
        {
            return _displayName;
        }

        public void setDisplayName(String displayName)
        {
            _displayName = displayName;
        }

        public ExtDeviceType getDeviceType()
        {
            return _deviceType;
        }

        public void setDeviceType(ExtDeviceType deviceType)
        {
            _deviceType = deviceType;
        }

        public String getExtHostName()
        {
            return _extHostName;
        }

        public void setExtHostName(String extHostName)
        {
            _extHostName = extHostName;
        }

        public boolean isAuthModeUserNamePassword()
        {
            return _authModeUserNamePassword;
        }

        public void setAuthModeUserNamePassword(boolean authModeUserNamePassword)
        {
            _authModeUserNamePassword = authModeUserNamePassword;
        }

        public void setAuthModeAutoUserName(String authModeAutoUserName)
        {
            _authModeAutoUserName = authModeAutoUserName;
        }

        public String getAuthModeAutoUserName()
        {
            return _authModeAutoUserName;
        }

        public void setAuthModeCard(boolean authModeCard)
        {
            _authModeCard = authModeCard;
        }

        public boolean isAuthModeCard()
        {
            return _authModeCard;
        }

        public boolean isAuthModeID()
        {
            return _authModeID;
        }

        public void setAuthModeID(boolean authModeID)
        {
            _authModeID = authModeID;
        }

        public void setAuthModeIDRequirePin(boolean authModeIDRequirePin)
        {
            _authModeIDRequirePin = authModeIDRequirePin;
        }

        public boolean isAuthModeIDRequirePin()
        {
            return _authModeIDRequirePin;
        }

        public void setAuthModeCardRequirePin(boolean authModeCardRequirePin)
        {
            _authModeCardRequirePin = authModeCardRequirePin;
        }

        public boolean isAuthModeCardRequirePin()
        {
            return _authModeCardRequirePin;
        }

        public boolean isEnableAutoLogon()
        {
            return _enableAutoLogon;
        }

        public void setEnableAutoLogon(boolean enableAutoLogon)
        {
            _enableAutoLogon = enableAutoLogon;
        }

        public void setLocation(String location)
        {
            _location = location;
        }

        public String getLocation()
        {
            return _location;
        }

        public boolean isDisabledStatus()
        {
            return _disabledStatus;
        }

        public void setDisabledStatus(boolean disabledStatus)
        {
            _disabledStatus = disabledStatus;
        }

        public String getPrinterGroups()
        {
            return _printerGroups;
        }

        public void setPrinterGroups(final String printerGroups)
        {
            _printerGroups = printerGroups;
        }

        public ExtDeviceStatus getDeviceStatus()
        {
            return _deviceStatus;
        }

        public void setDeviceStatus(final ExtDeviceStatus deviceStatus)
        {
            _deviceStatus = deviceStatus;
        }
    }
}

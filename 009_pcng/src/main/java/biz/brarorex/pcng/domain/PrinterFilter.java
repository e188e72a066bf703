/*
 * Carries printer-selection criteria as a plain set of optional values for other code to read
 * back. Both constructors run applyFilterDefaults, so includeTemplate starts true, every other
 * boolean starts false and every object field starts null. The one-argument constructor then also
 * sets the combined name, serial or physical-ID pattern. Setters store values as given, with no
 * trimming, validation or cross-check, so callers decide which combinations make sense.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;

/**
 * Class for filtering printer lists.
 */
public class PrinterFilter
{
    /**
     * Starts null, since no constructor assigns it.
     */
    private PrinterStatusEnum _status;
    private boolean _includeTemplate;
    /**
     * This is a Boolean rather than a boolean, so it has three states, null, TRUE and FALSE, and
     * it starts null.
     */
    private Boolean _disabled;
    private String _likeName;
    private String _likeServerName;
    /**
     * Kept apart from _likeServerName, and either one or both may be set.
     */
    private String _serverName;
    private String _serialNumber;
    private String _likePrinterName;
    private String _likeNameOrSerialOrPhysicalPrinterID;
    private String _likeLocation;
    /**
     * A three-state Boolean like _disabled, and it also starts null.
     */
    private Boolean _webPrintEnabled;
    /**
     * The two usage-date bounds are independent, and nothing checks that the minimum comes before
     * the maximum.
     */
    private Date _minLastUsageDate;
    private Date _maxLastUsageDate;

    private String _deviceTypeStr;
    /**
     * These three flags are primitives that start false. excludeExtDevices and extDevicesOnly can
     * both be set true, because neither setter clears the other.
     */
    private boolean _excludeExtDevices;
    private boolean _extDevicesOnly;
    private boolean _excludeValueLoaders;

    private String _printerGroup;
    private String _customField1;
    private String _customField2;
    private String _customField3;
    private String _customField4;
    private String _customField5;
    private String _customField6;

    /**
     * Name and value are written only together, through setWithAttribute, so they always come from
     * the same call.
     */
    private String _withAttribName;
    private String _withAttribValue;

    public PrinterFilter()
    {
        applyFilterDefaults();
    }

    public PrinterFilter(String likeNameOrSerialOrPhysicalPrinterID)
    {
        applyFilterDefaults();

        // This runs after the defaults, so the two constructors differ only by this pattern.
        setLikeNameOrSerialOrPhysicalPrinterID(likeNameOrSerialOrPhysicalPrinterID);
    }

    /**
     * Both constructors call this first, so a filter built either way includes templates until
     * setIncludeTemplate(false) is called.
     */
    private void applyFilterDefaults()
    {
        setIncludeTemplate(true);
    }

    public PrinterStatusEnum getStatus()
    {
        return _status;
    }

    public void setStatus(PrinterStatusEnum status)
    {
        _status = status;
    }

    public final String getDeviceTypeStr()
    {
        return _deviceTypeStr;
    }

    public final void setDeviceTypeStr(String deviceTypeStr)
    {
        _deviceTypeStr = deviceTypeStr;
    }

    public final boolean isExcludeValueLoaders()
    {
        return _excludeValueLoaders;
    }

    public final void setExcludeValueLoaders(boolean excludeValueLoaders)
    {
        _excludeValueLoaders = excludeValueLoaders;
    }

    public final boolean isExtDevicesOnly()
    {
        return _extDevicesOnly;
    }

    public final void setExtDevicesOnly(boolean extDevicesOnly)
    {
        _extDevicesOnly = extDevicesOnly;
    }

    public final boolean isExcludeExtDevices()
    {
        return _excludeExtDevices;
    }

    public final void setExcludeExtDevices(boolean realPrintersOnly)
    {
        _excludeExtDevices = realPrintersOnly;
    }

    /**
     * Returns null when no disabled criterion was set, so unboxing the result into a boolean would
     * throw NullPointerException.
     */
    public final Boolean getDisabled()
    {
        return _disabled;
    }

    public final void setDisabled(Boolean disabled)
    {
        _disabled = disabled;
    }

    public final boolean isIncludeTemplate()
    {
        return _includeTemplate;
    }

    public final void setIncludeTemplate(boolean includeTemplate)
    {
        _includeTemplate = includeTemplate;
    }

    public final String getLikeName()
    {
        return _likeName;
    }

    public final void setLikeName(String likeName)
    {
        _likeName = likeName;
    }

    public final String getLikePrinterName()
    {
        return _likePrinterName;
    }

    public final void setLikePrinterName(String likePrinterName)
    {
        _likePrinterName = likePrinterName;
    }

    public final String getLikeServerName()
    {
        return _likeServerName;
    }

    public final void setLikeServerName(String likeServerName)
    {
        _likeServerName = likeServerName;
    }

    public String getLikeNameOrSerialOrPhysicalPrinterID()
    {
        return _likeNameOrSerialOrPhysicalPrinterID;
    }

    public void setLikeNameOrSerialOrPhysicalPrinterID(String likeNameOrSerialOrPhysicalPrinterID)
    {
        _likeNameOrSerialOrPhysicalPrinterID = likeNameOrSerialOrPhysicalPrinterID;
    }

    /**
     * May return null, like getDisabled, so check it before unboxing.
     */
    public Boolean getWebPrintEnabled()
    {
        return _webPrintEnabled;
    }

    public void setWebPrintEnabled(Boolean webPrintEnabled)
    {
        _webPrintEnabled = webPrintEnabled;
    }

    public String getServerName()
    {
        return _serverName;
    }

    public void setServerName(String serverName)
    {
        _serverName = serverName;
    }

    public String getLikeLocation()
    {
        return _likeLocation;
    }

    public void setLikeLocation(String likeLocation)
    {
        _likeLocation = likeLocation;
    }

    public String getPrinterGroup()
    {
        return _printerGroup;
    }

    public void setPrinterGroup(String printerGroup)
    {
        _printerGroup = printerGroup;
    }

    public String getCustomField1()
    {
        return _customField1;
    }

    public void setCustomField1(String customField1)
    {
        _customField1 = customField1;
    }

    public String getCustomField2()
    {
        return _customField2;
    }

    public void setCustomField2(String customField2)
    {
        _customField2 = customField2;
    }

    public String getCustomField3()
    {
        return _customField3;
    }

    public void setCustomField3(String customField3)
    {
        _customField3 = customField3;
    }

    public String getCustomField4()
    {
        return _customField4;
    }

    public void setCustomField4(String customField4)
    {
        _customField4 = customField4;
    }

    public String getCustomField5()
    {
        return _customField5;
    }

    public void setCustomField5(String customField5)
    {
        _customField5 = customField5;
    }

    public void setCustomField6(String customField6)
    {
        _customField6 = customField6;
    }

    public String getCustomField6()
    {
        return _customField6;
    }

    /**
     * Stores the caller's Date instance itself, so changing that Date later also changes this
     * filter's bound.
     */
    public void setMinLastUsageDate(Date minLastUsageDate)
    {
        _minLastUsageDate = minLastUsageDate;
    }

    public Date getMinLastUsageDate()
    {
        return _minLastUsageDate;
    }

    /**
     * Like the minimum, this keeps the caller's instance, and passing null leaves the bound unset.
     */
    public void setMaxLastUsageDate(Date maxLastUsageDate)
    {
        _maxLastUsageDate = maxLastUsageDate;
    }

    public Date getMaxLastUsageDate()
    {
        return _maxLastUsageDate;
    }

    public final String getSerialNumber()
    {
        return _serialNumber;
    }

    public final void setSerialNumber(String serialNumber)
    {
        _serialNumber = serialNumber;
    }

    /**
     * Replaces both parts at once, and passing two nulls returns the pair to its starting state.
     */
    public final void setWithAttribute(String attribName, String attribValue)
    {
        _withAttribName = attribName;
        _withAttribValue = attribValue;
    }

    public final String getWithAttribName()
    {
        return _withAttribName;
    }

    public final String getWithAttribValue()
    {
        return _withAttribValue;
    }
}

/*
 * Holds the criteria for a printer search as a mutable bean: callers set only the fields they need
 * and readers pull them back through getters. Both constructors apply the same defaults: template
 * printers included, deleted set to FALSE and an empty attribute holder. The static factories
 * start from those defaults and adjust a few fields. Attribute criteria share one holder that
 * every attribute setter clears first, so only the latest such call is kept, while the
 * case-sensitivity and has-value flags live outside the holder. Equality covers the scalar
 * criteria and the first stored attribute; the excluded id, parent id, printer list, device type
 * set and site server UUID take no part in it.
 */
package biz.brarorex.pcng.domain;

import com.papercut.server.lang.DeviceType;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterFilter {
	
	/**
	 * Used only by the attribute name and value getters, to trace their lookups at debug level.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PrinterFilter.class);
	
	private PrinterStatusEnum _status;
	private boolean _includeTemplate;
	private Boolean _disabled;
	private String _likeName;
	private String _likeServerName;
	private String _serverName;
	private String _serialNumber;
	private String _likePrinterName;
	private String _likeNameOrSerialOrPhysicalPrinterID;
	private String _physicalPrinterID;
	private boolean _physicalPrinterIDPrefixModifier;
	private boolean _includeChildPrinters;
	private String _likeLocation;
	private String _alternateId;
	private Boolean _webPrintEnabled;
	private Date _minLastUsageDate;
	private Date _maxLastUsageDate;
	private DeviceType deviceType;
	private boolean _excludeValueLoaders;
	private String _printerGroup;
	private String _customField1;
	private String _customField2;
	private String _customField3;
	private String _customField4;
	private String _customField5;
	private String _customField6;
	/**
	 * Built in applyFilterDefaults, so it is never null after construction; it holds only what the
	 * latest attribute setter stored.
	 */
	private Attributes<StringAttribute> withAttrib;
	/**
	 * Set only by setAttribHasValue. Later attribute setters clear the holder but leave this flag
	 * as it is, so it can outlive the attribute it was set for.
	 */
	private Boolean _attribHasValue;
	/**
	 * Starts as true. Only the three-argument setWithAttribute changes it, and the other attribute
	 * setters keep whatever value it last had.
	 */
	private boolean _attribCaseSensitive = true;
	private Long _excludePrinterId;
	private Boolean _gcpEnabled;
	private String _gcpPrinterId;
	private Boolean _deleted;
	/**
	 * Starts as an empty Optional rather than null; matchChildPrintQueues fills it.
	 */
	private Optional<Long> _parentPrinterId = Optional.empty();
	private String siteServerUuid;
	private List<Long> _printerList;
	/**
	 * Has no setter; withDeviceTypes is the only code here that assigns it.
	 */
	private Set<DeviceType> deviceTypes;

	/**
	 * Starts from the constructor defaults and switches template printers off, leaving deleted as
	 * FALSE and every other criterion unset.
	 */
	public static PrinterFilter nonTemplatePrinters() {
		final PrinterFilter f = new PrinterFilter();
		f.setIncludeTemplate(false);
		return f;
	}

	@Nullable
	public String getSiteServerUuid() {
		return siteServerUuid;
	}

	public void setSiteServerUuid(@Nullable final String siteServerUuid) {
		this.siteServerUuid = siteServerUuid;
	}

	/**
	 * Both static factories go through this constructor, so any change to the defaults reaches
	 * them too.
	 */
	public PrinterFilter() {
		applyFilterDefaults();
	}
	
	public PrinterFilter(String likeNameOrSerialOrPhysicalPrinterID) {
		applyFilterDefaults();
		// Applied after the defaults, so the search string combines with includeTemplate true and
		// deleted FALSE rather than replacing them.
		setLikeNameOrSerialOrPhysicalPrinterID(likeNameOrSerialOrPhysicalPrinterID);
	}

	/**
	 * Shared by both constructors. Deleted starts as FALSE, not null, so a fresh filter already
	 * carries a deleted criterion. The holder is given the StringAttribute constructor, which
	 * takes a name and a value, as its factory.
	 */
	private void applyFilterDefaults() {
		setIncludeTemplate(true);
		setDeleted(Boolean.FALSE);

		withAttrib = new Attributes<>(StringAttribute::new);
	}
	
	public PrinterStatusEnum getStatus() {
		return _status;
	}

	public void setStatus(PrinterStatusEnum status) {
		_status = status;
	}
	
	@Nullable
	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(@Nullable final DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public final boolean isExcludeValueLoaders() {
		return _excludeValueLoaders;
	}

	public final void setExcludeValueLoaders(boolean excludeValueLoaders) {
		_excludeValueLoaders = excludeValueLoaders;
	}

	public final Boolean getDisabled() {
		return _disabled;
	}

	public final void setDisabled(Boolean disabled) {
		_disabled = disabled;
	}

	public final boolean isIncludeTemplate() {
		return _includeTemplate;
	}

	public final void setIncludeTemplate(boolean includeTemplate) {
		_includeTemplate = includeTemplate;
	}

	public final String getLikeName() {
		return _likeName;
	}

	public final void setLikeName(String likeName) {
		_likeName = likeName;
	}
	
	public final String getLikePrinterName() {
		return _likePrinterName;
	}

	public final void setLikePrinterName(String likePrinterName) {
		_likePrinterName = likePrinterName;
	}
	
	public final String getLikeServerName() {
		return _likeServerName;
	}

	public final void setLikeServerName(String likeServerName) {
		_likeServerName = likeServerName;
	}

	public String getLikeNameOrSerialOrPhysicalPrinterID() {
		return _likeNameOrSerialOrPhysicalPrinterID;
	}

	public void setLikeNameOrSerialOrPhysicalPrinterID(String likeNameOrSerialOrPhysicalPrinterID) {
		_likeNameOrSerialOrPhysicalPrinterID = likeNameOrSerialOrPhysicalPrinterID;
	}
	
	public String getPhysicalPrinterID() {
		return _physicalPrinterID;
	}
	
	public boolean isPhysicalPrinterIDPrefixModifier() {
		return _physicalPrinterIDPrefixModifier;
	}
	
	/**
	 * Sets the id and its prefix flag together, so the flag always describes the current id.
	 */
	public void setPhysicalPrinterID(String physicalPrinterID, boolean matchOnPrefix) {
		_physicalPrinterID = physicalPrinterID;
		_physicalPrinterIDPrefixModifier = matchOnPrefix;
	}
	
	public void setPhysicalPrinterID(String physicalPrinterID) {
		// Resets prefix matching to false, so a prefix flag set earlier does not carry over to a
		// new id.
		setPhysicalPrinterID(physicalPrinterID, false);
	}

	public boolean isIncludeChildPrinters() {
		return _includeChildPrinters;
	}
	
	public void setIncludeChildPrinters(boolean includeChildPrinters) {
		_includeChildPrinters = includeChildPrinters;
	}

	public Boolean getWebPrintEnabled() {
		return _webPrintEnabled;
	}
	
	public void setWebPrintEnabled(Boolean webPrintEnabled) {
		_webPrintEnabled = webPrintEnabled;
	}
	
	public String getServerName() {
		return _serverName;
	}

	public void setServerName(String serverName) {
		_serverName = serverName;
	}
	
	public String getLikeLocation() {
		return _likeLocation;
	}
	
	public void setLikeLocation(String likeLocation) {
		_likeLocation = likeLocation;
	}
	
	public String getPrinterGroup() {
		return _printerGroup;
	}
	
	public void setPrinterGroup(String printerGroup) {
		_printerGroup = printerGroup;
	}
	
	public String getCustomField1() {
		return _customField1;
	}

	public void setCustomField1(String customField1) {
		_customField1 = customField1;
	}

	public String getCustomField2() {
		return _customField2;
	}

	public void setCustomField2(String customField2) {
		_customField2 = customField2;
	}

	public String getCustomField3() {
		return _customField3;
	}

	public void setCustomField3(String customField3) {
		_customField3 = customField3;
	}

	public String getCustomField4() {
		return _customField4;
	}

	public void setCustomField4(String customField4) {
		_customField4 = customField4;
	}

	public String getCustomField5() {
		return _customField5;
	}

	public void setCustomField5(String customField5) {
		_customField5 = customField5;
	}

	public void setCustomField6(String customField6) {
		_customField6 = customField6;
	}

	public String getCustomField6() {
		return _customField6;
	}

	public void setMinLastUsageDate(Date minLastUsageDate) {
		_minLastUsageDate = minLastUsageDate;
	}

	public Date getMinLastUsageDate() {
		return _minLastUsageDate;
	}

	public void setMaxLastUsageDate(Date maxLastUsageDate) {
		_maxLastUsageDate = maxLastUsageDate;
	}

	public Date getMaxLastUsageDate() {
		return _maxLastUsageDate;
	}
	
	public final String getSerialNumber() {
		return _serialNumber;
	}

	public final void setSerialNumber(String serialNumber) {
		_serialNumber = serialNumber;
	}
	
	public void setGcpEnabled(Boolean gcpEnabled) {
		_gcpEnabled = gcpEnabled;
	}
	
	public Boolean getGcpEnabled() {
		return _gcpEnabled;
	}

	public String getGcpPrinterId() {
		return _gcpPrinterId;
	}
	
	public void setGcpPrinterId(String gcpPrinterId) {
		_gcpPrinterId = gcpPrinterId;
	}
	
	public Long getExcludePrinterId() {
		return _excludePrinterId;
	}
	
	public void setExcludePrinterId(Long excludePrinterId) {
		_excludePrinterId = excludePrinterId;
	}

	/**
	 * Clears any earlier attribute criterion first. This is the only setter that changes case
	 * sensitivity, and the value given stays in force for later attribute setters that do not take
	 * one.
	 */
	public final void setWithAttribute(String attribName, String attribValue, boolean attribCaseSensitive) {
		withAttrib.clear();
		withAttrib.setString(attribName, attribValue);
		_attribCaseSensitive = attribCaseSensitive;
	}

    /**
     * Leaves case sensitivity at its previous value, which is true unless the three-argument form
     * changed it.
     */
    public final void setWithAttribute(String attribName, String attribValue) {
		withAttrib.clear();
		withAttrib.setString(attribName, attribValue);
    }

	public final void setWithAttributeBool(String attribName, boolean attribValue) {
		withAttrib.clear();
		withAttrib.setBoolean(attribName, attribValue);
	}

	/**
	 * Replaces any earlier criterion with two boolean attributes, storing the second one first.
	 * Which of them getWithAttribName reports as first follows the iteration order of
	 * Attributes.getNames(), not the parameter order.
	 */
	public final void setWith2AttributeBool(String attrib1Name, boolean attrib1Value, String attrib2Name, boolean attrib2Value) {
		withAttrib.clear();
		withAttrib.setBoolean(attrib2Name, attrib2Value);
		withAttrib.setBoolean(attrib1Name, attrib1Value);
	}

	/**
	 * Stores the name with a null value and records the wanted presence separately in
	 * _attribHasValue.
	 */
	public void setAttribHasValue(String attribName, boolean hasValue) {
		withAttrib.clear();
		withAttrib.setString(attribName, null);
		_attribHasValue = hasValue;
	}

	/**
	 *
	 * @return the name of the first printer attribute the filter specifies, or null
	 */
	@Nullable
	public final String getWithAttribName() {
		// Takes the first name the holder's name collection yields, or null when the holder is
		// empty, as it is right after construction.
		final String name = withAttrib.getNames().stream().findFirst().orElse(null);
		logger.debug("getWithAttrib1Name {}", name);
		return name;
	}

	/**
	 *
	 * @return the value of the first printer attribute the filter specifies, or null
	 */
	@Nullable
	public final String getWithAttribValue() {
		// Returns null without looking up any value when no attribute name is stored.
		final String name = getWithAttribName();
		if (name != null) {
			final String value = withAttrib.getString(name).orElse(null);
			logger.debug("getWithAttrib1Name map {} -> {}", name, value);
			return value;
		}
		return null;
	}

	@Nullable
	public final String getWithAttrib2Name() {
		// skip(1) moves past the first name. With zero or one name stored the stream is empty and
		// null is returned; for example, after setWithAttribute only the first-name getter finds
		// anything.
		final String name = withAttrib.getNames().stream().skip(1).findFirst().orElse(null);
		logger.debug("getWithAttrib2Name {}", name);
		return name;
	}

	@Nullable
	public final String getWithAttrib2Value() {
		// Same lookup as getWithAttribValue, but keyed by the second name.
		final String name = getWithAttrib2Name();
		if (name != null) {
			final String value = withAttrib.getString(name).orElse(null);
			logger.debug("getWithAttrib2Name map {} -> {}", name, value);
			return value;
		}
		return null;
	}

	public String getAlternateId() {
		return _alternateId;
	}

	public void setAlternateId(String alternateId) {
		_alternateId = alternateId;
	}

	public boolean isAttribCaseSensitive() {
		return _attribCaseSensitive;
	}

	public List<Long> getPrinterList() {
		return _printerList;
	}

	public void setPrinterList(List<Long> printerList) {
		_printerList = printerList;
	}

	public Boolean getAttribHasValue() { return _attribHasValue; }

	public Boolean getDeleted() {
		return _deleted;
	}

	public void setDeleted(Boolean deleted) {
		_deleted = deleted;
	}

	public Set<DeviceType> getDeviceTypes() {
		return deviceTypes;
	}

	public Optional<Long> getParentPrinterId() {
		return _parentPrinterId;
	}

	public void setParentPrinterId(final Optional<Long> parentPrinterId) {
		_parentPrinterId = parentPrinterId;
	}

	/**
	 * When a filter is passed, that same instance is changed and returned, so the caller's object
	 * gains the device types. A null argument yields a new filter with the constructor defaults.
	 * The set reference is stored as given.
	 */
	public static PrinterFilter withDeviceTypes(@Nullable PrinterFilter filter, Set<DeviceType> deviceTypes) {
		final PrinterFilter filterWithDT = (filter == null) ? new PrinterFilter() : filter;
		filterWithDT.deviceTypes = deviceTypes;
		return filterWithDT;
	}

	/**
	 * Builds a default filter that names the given printer as parent and turns on child printers;
	 * templates stay included and deleted stays FALSE.
	 */
	public static PrinterFilter matchChildPrintQueues(long printerId) {
		PrinterFilter pf = new PrinterFilter();
		pf.setParentPrinterId(Optional.of(printerId));
		pf.setIncludeChildPrinters(true);
		return pf;
	}

	/**
	 * Element type for withAttrib; it fits AttributeBase to the two-argument constructor used as
	 * the holder's factory.
	 */
	private static class StringAttribute extends AttributeBase {

		private static final long serialVersionUID = -4339124702307734909L;

		StringAttribute(String key, String value) {
			super(key, value, false);
		}
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a plain
	 * PrinterFilter. Attributes are compared through getWithAttribName and getWithAttribValue, so
	 * only the first stored attribute counts and each comparison writes debug log lines.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final PrinterFilter filter = (PrinterFilter) o;
		return _status == filter._status
				&& _includeTemplate == filter._includeTemplate
				&& Objects.equals(_disabled, filter._disabled)
				&& Objects.equals(_likeName, filter._likeName)
				&& Objects.equals(_likeServerName, filter._likeServerName)
				&& Objects.equals(_serverName, filter._serverName)
				&& Objects.equals(_serialNumber, filter._serialNumber)
				&& Objects.equals(_likePrinterName, filter._likePrinterName)
				&& Objects.equals(_likeNameOrSerialOrPhysicalPrinterID, filter._likeNameOrSerialOrPhysicalPrinterID)
				&& Objects.equals(_physicalPrinterID, filter._physicalPrinterID)
				&& _physicalPrinterIDPrefixModifier == filter._physicalPrinterIDPrefixModifier
				&& _includeChildPrinters == filter._includeChildPrinters
				&& Objects.equals(_likeLocation, filter._likeLocation)
				&& Objects.equals(_alternateId, filter._alternateId)
				&& Objects.equals(_webPrintEnabled, filter._webPrintEnabled)
				&& Objects.equals(_minLastUsageDate, filter._minLastUsageDate)
				&& Objects.equals(_maxLastUsageDate, filter._maxLastUsageDate)
				&& Objects.equals(deviceType, filter.deviceType)
				&& _excludeValueLoaders == filter._excludeValueLoaders
				&& Objects.equals(_printerGroup, filter._printerGroup)
				&& Objects.equals(_customField1, filter._customField1)
				&& Objects.equals(_customField2, filter._customField2)
				&& Objects.equals(_customField3, filter._customField3)
				&& Objects.equals(_customField4, filter._customField4)
				&& Objects.equals(_customField5, filter._customField5)
				&& Objects.equals(_customField6, filter._customField6)
				&& Objects.equals(getWithAttribName(), filter.getWithAttribName())
				&& Objects.equals(getWithAttribValue(), filter.getWithAttribValue())
				&& Objects.equals(_attribHasValue, filter._attribHasValue)
				&& _attribCaseSensitive == filter._attribCaseSensitive
				&& Objects.equals(_gcpEnabled, filter._gcpEnabled)
				&& Objects.equals(_gcpPrinterId, filter._gcpPrinterId)
				&& Objects.equals(_deleted, filter._deleted);
	}

	@Override
	public String toString() {
		// Reflection lists every field, including the attribute holder through its own toString
		// and the fields that equals does not compare.
		return ToStringBuilder.reflectionToString(this);
	}
}

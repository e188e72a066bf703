/*
 * Holds one printer's identity, display names, device type, location, last use, server and
 * physical ids, and its deleted and disabled state, all set once in the constructor. The identity
 * is the nested holder of id, server name and printer name, and equals and hashCode use just its
 * id. Display names are built once from the given display name and device type. The network
 * address is parsed from the physical printer id, and SNMP viability combines that address with
 * the device type.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.util.PrinterDisplayNames;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class BasicPrinter {

  /**
   * This is the shared identity holder. Equality uses just its id, so two printers with the same
   * id but different names count as equal.
   */
  private final BasicPrinterNameId basicPrinterNameId;

  private final String location;

  private final DeviceType deviceType;

  private final String printerType;

  /**
   * Kept as the raw string. getExtDeviceFunctions parses it with Printer.deviceFunctionsFromString
   * on each call.
   */
  private final String extDeviceFunction;

  /**
   * The display name passed to the constructor is not stored by itself; getDisplayName returns
   * this object's full name.
   */
  private final PrinterDisplayNames printerDisplayNames;

  @Nullable
  private final Date lastUsageDate;

  @Nullable
  private final String serverUuid;

  @Nullable
  private final String physicalPrinterId;

  private final boolean deleted;

  private final boolean disabled;

  /**
   * Read together with disabled: when disabled is true and this is null, isCurrentlyDisabled
   * treats the printer as disabled with no end.
   */
  private final Date disabledUntil;

  public static class BasicPrinterNameId {

    // below fields must be final and effectively immutable for correct hashcode behaviour
    // (final fields are not necessarily enough as
    // arrays etc might allow to be changed)

    private final long id;
    private final String printerName;
    private final String serverName;

    public BasicPrinterNameId(final long id,
                              final String serverName,
                              final String printerName) {
      this.id = id;
      this.printerName = printerName;
      this.serverName = serverName;
    }

    @Override
    public String toString() {
      return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
  }

  /**
   * Passes the source's full display name back in, so the display names are built again from that
   * name. The Date fields are passed as references and are shared with the source.
   */
  BasicPrinter(final BasicPrinter basicPrinter) {
    this(basicPrinter.basicPrinterNameId,
            basicPrinter.getDisplayName(),
            basicPrinter.getDeviceType(),
            basicPrinter.extDeviceFunction,
            basicPrinter.getLocation(),
            basicPrinter.lastUsageDate,
            basicPrinter.serverUuid,
            basicPrinter.physicalPrinterId,
            basicPrinter.printerType,
            basicPrinter.deleted,
            basicPrinter.disabled,
            basicPrinter.disabledUntil);
  }

  /**
   * Leaves server UUID, physical printer id, printer type and disabledUntil null, and sets deleted
   * and disabled to false.
   */
  public BasicPrinter(BasicPrinterNameId basicPrinterNameId,
                      String displayName,
                      DeviceType deviceType,
                      String extDeviceFunction,
                      @Nullable String location,
                      @Nullable Date lastUsage) {
    this(basicPrinterNameId, displayName, deviceType, extDeviceFunction, location, lastUsage, null, null, null, false, false, null);
  }

  public BasicPrinter(BasicPrinterNameId basicPrinterNameId,
                      String displayName,
                      DeviceType deviceType,
                      String extDeviceFunction,
                      @Nullable String location,
                      @Nullable Date lastUsage,
                      @Nullable String serverUuid,
                      @Nullable final String physicalPrinterId,
                      @Nullable final String printerType,
                      final boolean deleted,
                      final boolean disabled,
                      @Nullable final Date disabledUntil) {
    this.basicPrinterNameId = basicPrinterNameId;
    this.deviceType = deviceType;
    this.printerType = printerType;
    this.extDeviceFunction = extDeviceFunction;
    this.location = location;
    this.lastUsageDate = lastUsage;
    this.serverUuid = serverUuid;
    this.physicalPrinterId = physicalPrinterId;
    this.deleted = deleted;
    this.disabled = disabled;
    this.disabledUntil = disabledUntil;
    this.printerDisplayNames = new PrinterDisplayNames(displayName, deviceType);
  }

  public long getId() {
    return basicPrinterNameId.id;
  }

  public String getPrinterName() {
    return basicPrinterNameId.printerName;
  }

  public String getServerName() {
    return basicPrinterNameId.serverName;
  }

  public String getDisplayName() {
    return getPrinterDisplayNames().getFullName();
  }

  /**
   * Comes from the display names, whereas getPrinterName reads the identity holder, so the two
   * values can differ.
   */
  public String getPrinterNameUnnormalised() {
    return getPrinterDisplayNames().getPrinterName();
  }

  public String getServerNameUnnormalised() {
    return getPrinterDisplayNames().getServerName();
  }

  public Optional<String> getNetworkAddress() {

    // With no physical id the result is empty; otherwise the host is parsed from the id as a URI,
    // and a null host also gives empty.
    return (physicalPrinterId == null) ?
            Optional.empty() :
            Optional.ofNullable(NetworkUtils.getHostFromUri(physicalPrinterId));
  }

  @Nullable
  public String getPhysicalPrinterId(){
    return physicalPrinterId;
  }

  private PrinterDisplayNames getPrinterDisplayNames() {
    return printerDisplayNames;
  }

  public String getLocalizedDisplayName(Locale locale) {
    return getPrinterDisplayNames().getLocalizedFullName(locale, isTemplatePrinter());
  }

  /*
    External devices qualify only if they represent a printer or MFP;
    a network address is required in all cases.
   */
  public boolean isSNMPViablePrinter() {

    if (isExternalDevice()) {
      // Devices that are not external skip this lookup and depend on the address alone. An
      // external type name that ExtDeviceTypes resolves to null is rejected.
      ExtDeviceType type = ExtDeviceTypes.getType(getDeviceType().getName());
      if (type == null || !type.isRepresentsPrinterOrMFP()) {
        return false;
      }
    }

    return getNetworkAddress().isPresent();
  }

  public boolean isTemplatePrinter() {
    // Tests the names from the identity holder, not the unnormalised display names.
    return Printer.isTemplatePrinter(getServerName(), getPrinterName());
  }

  @Nullable
  public String getLocation() {
    return location;
  }

  public DeviceType getDeviceType() {
    return deviceType;
  }

  @Nullable
  public String getPrinterType() {
    return printerType;
  }

  public Set<ExtDeviceFunction> getExtDeviceFunctions() {
    return Printer.deviceFunctionsFromString(extDeviceFunction);
  }

  public boolean isVirtualQueue() {
    return deviceType.isVirtualQueue();
  }

  public boolean isExternalDevice() {
    return deviceType.isExternalDevice();
  }

  @Override
  public int hashCode() {
    return Long.valueOf(basicPrinterNameId.id).hashCode();
  }

  public Optional<Date> getLastUsage() {
    return Optional.ofNullable(lastUsageDate);
  }

  public Optional<String> getServerUuid() {
    return Optional.ofNullable(serverUuid);
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public Optional<Date> getDisabledUntil() {
    return Optional.ofNullable(disabledUntil);
  }

  /**
   * With disabledUntil set to tomorrow, d.before(now) is false, so the printer counts as disabled.
   * With yesterday it does not, even though isDisabled still returns true.
   */
  public boolean isCurrentlyDisabled() {
    if (!isDisabled()) {
      return false;
    }

    return getDisabledUntil()
            .map(d -> !d.before(new Date()))
            .orElse(true);
  }

  @Override
  public boolean equals(Object obj) {
    // Uses instanceof, so a BasicPrinterWithAttributes equals a plain BasicPrinter with the same
    // id whatever its attributes.
    if (obj instanceof BasicPrinter) {
      BasicPrinter rhs = (BasicPrinter) obj;
      return rhs.basicPrinterNameId.id == basicPrinterNameId.id;
    }
    return false;
  }

  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
  }
}

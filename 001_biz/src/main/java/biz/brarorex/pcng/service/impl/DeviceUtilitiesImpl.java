/*
 * Lets callers query and edit printers and external device definitions by id through
 * PrinterManager and ExtDeviceManager. Each method looks the printer or definition up afresh and
 * turns a missing one into null, false or a no-op. Definitions marked deleted are treated as
 * missing. No method here calls savePrinter, so attribute edits change only the loaded printer.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.service.PrinterManager;

import com.papercut.server.lang.service.DeviceUtilities;

import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceUtilitiesImpl implements DeviceUtilities
{
  private final PrinterManager printerManager;
  private final ExtDeviceManager extDeviceManager;

  @Autowired
  public DeviceUtilitiesImpl(final PrinterManager printerManager, final ExtDeviceManager extDeviceManager)
  {
    this.printerManager = printerManager;
    this.extDeviceManager = extDeviceManager;
  }

  /**
   * True even for a deleted printer, unlike isExternalDevice.
   */
  public boolean isPrinter(long deviceId)
  {
    return printerManager.getPrinterById(deviceId) != null;
  }

  public boolean isExternalDevice(final long deviceId)
  {
    Printer printer = printerManager.getPrinterById(deviceId);
    return printer != null && !printer.isDeleted() && printer.isExternalDevice();
  }

  @Override
  public ExtDeviceDefinition getExtDeviceDefinition(final long deviceId)
  {
    // Returns null for a missing or deleted definition, so callers must check the result.
    ExtDeviceDefinition def = extDeviceManager.getExtDeviceDefinition(deviceId);
    if (def == null || def.isDeleted()) {
      return null;
    }
    return def;
  }

  public String getDeviceStatusShortDisplayString(final long deviceId, final Locale locale)
  {
    // The status is used without a null check.
    ExtDeviceStatus deviceStatus = extDeviceManager.getDeviceStatus(deviceId);
    return deviceStatus.getShortDisplayString(locale);
  }

  /**
   * Like the display-name lookup below, this returns null when the definition is missing or
   * deleted.
   */
  public String getRegisteredDeviceTypeType(final long deviceId)
  {
    ExtDeviceDefinition def = extDeviceManager.getExtDeviceDefinition(deviceId);
    if (def == null || def.isDeleted()) {
      return null;
    }
    return def.getDeviceTypeType();
  }

  public String getRegisteredDeviceTypeDisplayName(final long deviceId)
  {
    ExtDeviceDefinition def = extDeviceManager.getExtDeviceDefinition(deviceId);
    if (def == null || def.isDeleted()) {
      return null;
    }
    return def.getDeviceTypeDisplayName();
  }

  @Nullable
  public Date getPrinterCreatedDate(long deviceId)
  {
    Printer p = printerManager.getPrinterById(deviceId);
    if (p != null)
      return p.getCreatedDate();
    else
      return null;
  }

  @Nullable
  public String getPrinterAttributeString(long deviceId, String attributeName)
  {
    Printer p = printerManager.getPrinterById(deviceId);
    if (p != null)
      return p.getAttributes().getString(attributeName).orElse("");
    return null;
  }

  public void setPrinterAttributeString(long deviceId, String attributeName, @Nullable String attributeValue)
  {
    Printer p = printerManager.getPrinterById(deviceId);
    if (p != null)
      p.getAttributes().setString(attributeName, attributeValue);
  }

  public void removePrinterAttribute(long deviceId, String attributeName)
  {
    Printer p = printerManager.getPrinterById(deviceId);
    if (p != null)
      p.getAttributes().remove(attributeName);
  }

  public void removePrinterAttributeIfExist(long deviceId, String attributeName)
  {
    Printer printer = printerManager.getPrinterById(deviceId);
    // Unlike removePrinterAttribute, this first checks that the attributes exist and hold the name
    // before removing it.
    if (printer != null && printer.getAttributes() != null && printer.getAttributes().exists(attributeName))
      printer.getAttributes().remove(attributeName);
  }

  @Nullable
  public String getPrinterObjectToString(long deviceId)
  {
    Printer p = printerManager.getPrinterById(deviceId);
    if (p != null)
      return p.toString();
    return null;
  }
}

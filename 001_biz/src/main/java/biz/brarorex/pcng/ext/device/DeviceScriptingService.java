/*
 * At system start, writes an application-log warning when print and device scripting is switched
 * off in the security configuration but some non-template printer or external device still has
 * scripting enabled. Only whether the summed match counts are above zero matters.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.PrinterManager;

import com.papercut.server.lang.DeviceType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class DeviceScriptingService {

    private final ApplicationLogManager applicationLogManager;
    private final PrinterManager printerManager;

    @Autowired
    public DeviceScriptingService(ApplicationLogManager applicationLogManager,
                                  PrinterManager printerManager) {
        this.applicationLogManager = applicationLogManager;
        this.printerManager = printerManager;
    }

    @EventListener
    public void onApplicationEvent(Events.SystemStarted event) {
        if (disabledScriptingRequiresWarningMessage()) {
            applicationLogManager.logWarn(getClass(), "DeviceScriptingService.print-and-device-script.disabled", new String[]{"security.print-and-device.script.enabled"});
        }
    }

    private boolean disabledScriptingRequiresWarningMessage() {
        // The security setting is checked first, so the printer and device queries only run when
        // scripting is disabled.
        return !SecurityConfig.isPrintAndDeviceScriptEnabled() && hasPrintOrDeviceScriptingConfigured();
    }

    private boolean hasPrintOrDeviceScriptingConfigured() {
        // The two counts are summed only to test whether either query found a match.
        return countPrintersWithScriptingConfigured() + countDevicesWithScriptingConfigured() > 0;
    }

    private int countPrintersWithScriptingConfigured() {
        final PrinterFilter printerFilter = PrinterFilter.nonTemplatePrinters();
        // Matches printers whose script.enabled attribute is true; the nonTemplatePrinters
        // starting filter excludes template printers.
        printerFilter.setWithAttributeBool("script.enabled", true);
        return printerManager.findPrinters(printerFilter, null, false, 0, 1).size();
    }

    private int countDevicesWithScriptingConfigured() {
        // Applies the same attribute filter, limited to external device types.
        final PrinterFilter deviceFilter = PrinterFilter.withDeviceTypes(new PrinterFilter(), DeviceType.anyExternalDevice());
        deviceFilter.setWithAttributeBool("script.enabled", true);
        return printerManager.findDevices(deviceFilter, null, false, 0, 1).size();
    }
}

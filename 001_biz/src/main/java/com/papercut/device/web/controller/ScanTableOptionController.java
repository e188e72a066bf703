/*
 * Serves the choices of one scan action field whose values come from a table. The GET handler
 * matches only requests that carry a field-id parameter. It asks the device API for that field's
 * rows under the scan action held in the scan settings, narrowed by an optional filter, and echoes
 * the field id and filter back to the model.
 */
package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.resource.DeviceTemplatePage;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The choices of a scan action field that takes its values from a table.
 */
public abstract class ScanTableOptionController extends ScanController {

    protected ScanTableOptionController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    /**
     * Because of the params condition, a request without field-id does not match this handler at
     * all, rather than failing on the required parameter.
     */
    @GetMapping(path = "/{deviceId}/scan-table-option", params = "field-id")
    public String showTableOptions(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam("field-id") final String fieldId,
            @RequestParam(value = "filter", defaultValue = "") final String filter, final Model model) {
        model.addAttribute("fieldId", fieldId);
        model.addAttribute("filter", filter);
        // An absent filter becomes the empty string and is passed to the row lookup unchanged.
        model.addAttribute("rows", extDeviceAPI.getScanActionTableOptionRows(scanSettings.getScanActionId(), fieldId,
                filter));
        return DeviceTemplatePage.SCAN_TABLE_OPTION.page;
    }
}

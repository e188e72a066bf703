/*
 * Shows and updates the settings of the scan being set up. The GET handler puts the current scan
 * settings, the device's capabilities and a flag for the prompt checkbox on the model. The POST
 * handler copies each submitted field into that same settings object and redirects to the scan
 * action page for the settings' scan action id. Fields left out of the form keep their values, so
 * a partial post changes only what it names.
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
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import org.springframework.web.bind.annotation.PostMapping;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The scan settings (colour, file type, resolution, ...) of the scan being set up.
 */
public abstract class ScanSettingsController extends ScanController {

    protected ScanSettingsController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    @GetMapping("/{deviceId}/scan-settings")
    public String showScanSettings(@PathVariable("deviceId") @DeviceId final long deviceId, final Model model) {
        model.addAttribute("scanSettings", scanSettings);
        model.addAttribute("capabilities", extDeviceAPI.getDeviceCapabilities(deviceId));
        // Hidden by default; a subclass that offers the ask-after-each-page option overrides
        // isShowScanPromptCheckbox.
        model.addAttribute("showScanPromptCheckbox", isShowScanPromptCheckbox());
        return DeviceTemplatePage.SCAN_SETTINGS.page;
    }

    @PostMapping("/{deviceId}/scan-settings")
    public String updateScanSettings(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam(value = "color-mode", required = false) final String colorMode,
            @RequestParam(value = "file-type", required = false) final String fileType,
            @RequestParam(value = "duplex-mode", required = false) final String duplexMode,
            @RequestParam(value = "dpi", required = false) final String dpi,
            @RequestParam(value = "paper-size", required = false) final String paperSize,
            @RequestParam(value = "orientation", required = false) final String orientation,
            @RequestParam(value = "prompt", required = false) final Boolean forceScanPrompt) {
        // Every parameter is optional and applied only when present. Posting only color-mode
        // changes the colour and leaves file type, resolution and the rest as they were. Each
        // string is turned into its enum by that enum's getEnum lookup.
        if (colorMode != null) {
            scanSettings.setColorMode(ColorModeEnum.getEnum(colorMode));
        }
        if (fileType != null) {
            scanSettings.setFileType(FileTypeEnum.getEnum(fileType));
        }
        if (duplexMode != null) {
            scanSettings.setDuplexMode(DuplexModeEnum.getEnum(duplexMode));
        }
        if (dpi != null) {
            scanSettings.setDpi(DPIEnum.getEnum(dpi));
        }
        if (paperSize != null) {
            scanSettings.setPaperSize(PaperSizeEnum.getEnum(paperSize));
        }
        if (orientation != null) {
            scanSettings.setOrientation(OrientationEnum.getEnum(orientation));
        }
        // Declared as Boolean rather than boolean, so an absent prompt parameter arrives as null
        // and leaves the stored choice alone instead of resetting it to false.
        if (forceScanPrompt != null) {
            scanSettings.setForceScanPrompt(forceScanPrompt);
        }
        // The redirect uses the scan action id already held in the settings, so it goes back to
        // the action being configured. Being relative, it stays under the same device path.
        return "redirect:scan-action?action-id=" + scanSettings.getScanActionId();
    }

    protected boolean isShowScanPromptCheckbox() {
        return false;
    }
}

/*
 * Shows one integrated scan action so the user can adjust it and start the scan. It loads the
 * action for the session's user and shared account, then brings the session's ScanSettings in line
 * with it. The settings are reset to the action's defaults only when the user moves to a different
 * action, so edits survive a return to the same one. The action, the settings and two capability
 * flags go into the model for the template.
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
import com.papercut.server.lang.scan.DetailedScanAction;

import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * One integrated scan action, with its fields and settings, ready to start.
 */
public abstract class ScanActionController extends ScanController {

    protected ScanActionController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
            final DeviceStyle style, final MessageSource messageSource, final UserSession userSession,
            final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    @GetMapping(path = "/{deviceId}/scan-action", params = "action-id")
    public String showScanAction(@PathVariable("deviceId") @DeviceId final long deviceId,
            @RequestParam("action-id") final long scanActionId,
            @RequestParam(value = "prompt", defaultValue = "false") final boolean forceScanPrompt,
            final Model model) {
        // The action is fetched under the session's username and shared account, so the lookup
        // uses the account chosen earlier in the session.
        DetailedScanAction scanAction = extDeviceAPI.getIntegratedScanAction(deviceId, userSession.getUsername(),
                scanActionId, userSession.getSharedAccountId());
        // Example: the settings belong to action 7. A request for action 9 loads the defaults of
        // 9, while another request for 7 keeps the user's current values.
        if (scanSettings.getScanActionId() != scanActionId) {
            scanSettings.useDefaultsOf(scanAction.getSettings());
        }
        // The action id is stored after the comparison above, so the next request compares against
        // this action.
        scanSettings.setScanActionId(scanActionId);
        // This is set on every request, and it falls back to false when the prompt parameter is
        // absent.
        scanSettings.setForceScanPrompt(forceScanPrompt);
        model.addAttribute("scanAction", scanAction);
        // The session's settings object itself goes into the model, so the form shows the values
        // that scan-start will later use.
        model.addAttribute("scanSettings", scanSettings);
        model.addAttribute("showScanPromptCheckbox", isShowScanPromptCheckbox());
        model.addAttribute("multipleRecipientManualEntry", isSupportsMultipleRecipientManualEntry());
        return getPageTemplate();
    }

    protected String getPageTemplate() {
        // Subclasses can return their own template name here.
        return DeviceTemplatePage.SCAN_ACTION.page;
    }

    protected boolean isShowScanPromptCheckbox() {
        // With the default false, the template hides the scan-prompt checkbox.
        return false;
    }

    protected boolean isSupportsMultipleRecipientManualEntry() {
        // With the default false, the template does not offer manual entry of several recipients.
        return false;
    }
}

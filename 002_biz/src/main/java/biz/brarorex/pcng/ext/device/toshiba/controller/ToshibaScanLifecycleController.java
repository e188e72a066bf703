/*
 * Adapts the generic scan lifecycle controller to this device family by fixing its job and session
 * types to ToshibaScanJob and ToshibaScanSession. Before a scan starts, preScanStartValidation
 * checks the shared ScanSettings through the scan action validator. Session creation then builds a
 * ToshibaScanSession for each server job id from the manager, job registry, validator, user
 * session and event bus. Scan cost is the per-page cost from ToshibaCostSettings for the current
 * session's device, user and shared account, times the page count.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaCostSettings;
import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaScanSession;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanJob;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanJobRegistry;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanLifecycleController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@ToshibaController
public class ToshibaScanLifecycleController
        extends ScanLifecycleController<ToshibaScanJob, ToshibaScanSession> {

    private final ToshibaDeviceManager manager;
    /**
     * Carries the combination constraint; calling it is what throws when the settings are invalid.
     */
    private final ToshibaScanActionValidator scanActionValidator;
    private final Validator validator;
    /**
     * The same instance is handed to every new scan session, so all sessions share one job
     * registry.
     */
    private final ToshibaScanJobRegistry jobRegistry;

    @Autowired
    public ToshibaScanLifecycleController(
            ToshibaDeviceManager manager,
            ExtDeviceAPI extDeviceAPI,
            @Toshiba DeviceResources resources,
            @Toshiba DeviceStyle style,
            ToshibaScanActionValidator scanActionValidator,
            MessageSource messageSource,
            UserSession userSession,
            EventBus eventBus,
            ScanSettings scanSettings,
            ResourceConfig resourceConfig,
            Validator validator,
            ToshibaScanJobRegistry jobRegistry) {
        super(
                extDeviceAPI,
                resources,
                style,
                messageSource,
                userSession,
                eventBus,
                scanSettings,
                resourceConfig);
        this.manager = manager;
        this.scanActionValidator = scanActionValidator;
        this.validator = validator;
        this.jobRegistry = jobRegistry;
    }

    /**
     * Builds a new session on each call, tied to the server's job by serverJobId, with the same
     * injected collaborators every time.
     */
    @Override
    protected ToshibaScanSession createDeviceScanSession(String serverJobId)
            throws ConstraintViolationException {
        return new ToshibaScanSession(
                manager, extDeviceAPI, jobRegistry, validator, userSession, eventBus, serverJobId);
    }

    /**
     * Checks the shared scanSettings bean as it stands at call time, so the user's choices must
     * already be stored there; a bad combination propagates as ConstraintViolationException.
     */
    protected void preScanStartValidation() throws ConstraintViolationException {
        scanActionValidator.validate(scanSettings);
    }

    /**
     * Cost settings are rebuilt on each call from the current user session, so a change of user or
     * shared account is picked up. For example, 0.05 per page for 12 pages gives about 0.6, since
     * double arithmetic is not exact.
     */
    protected double getScanCost(int pages) {
        ToshibaCostSettings costs =
                new ToshibaCostSettings(
                        extDeviceAPI,
                        manager,
                        userSession.getDeviceId(),
                        userSession.getUsername(),
                        userSession.getSharedAccountId());

        return costs.getScanCostPerPage() * pages;
    }
}

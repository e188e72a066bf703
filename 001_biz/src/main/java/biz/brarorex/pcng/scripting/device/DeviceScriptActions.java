/*
 * Gives device scripts the actions object that DeviceHookService passes as the second hook
 * argument, adding one device wrapper to the inherited script actions.
 */
package biz.brarorex.pcng.scripting.device;

import biz.brarorex.pcng.scripting.AbstractScriptActions;
import biz.brarorex.pcng.scripting.AbstractScriptState;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;

public class DeviceScriptActions extends AbstractScriptActions {

    /**
     * Created once per actions object, so every getDevice call during a run returns the same
     * wrapper.
     */
    private final PrinterWrapper _extDevice = new PrinterWrapper();

    public DeviceScriptActions(
            AbstractScriptState<?> scriptState,
            ApplicationLogManager appLogManager,
            UserManager userManager,
            ConfigManager configManager,
            NotificationManager notificationManager) {
        super(scriptState, appLogManager, userManager, configManager, notificationManager);

    }

    public PrinterWrapper getDevice() {
        return _extDevice;
    }
}

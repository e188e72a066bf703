/*
 * Same setup as its parent, but with the N2 browser flag passed to the configuration tool and a
 * different device type.
 */
package biz.brarorex.pcng.service.device.autosetup.sharp;

import biz.brarorex.pcng.service.PrinterManager;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.UserLocaleManager;

public class SharpOsaN2AutoSetupTask extends SharpOsaAutoSetupTask {

    public SharpOsaN2AutoSetupTask(String id,
                                   SharpAutoSetupParams params,
                                   ExtDeviceAPI extDeviceAPI,
                                   PrinterManager printerManager,
                                   UserLocaleManager userLocaleManager) {
        super(id, params, extDeviceAPI, printerManager, userLocaleManager);
    }

    @Override
    protected String getDeviceType() {
        return "EXT_SHARP_OSA_N2";
    }

    @Override
    protected boolean isUsingN2() {
        // Read by the parent constructor, so the tool arguments include the N2 flag.
        return true;
    }
}

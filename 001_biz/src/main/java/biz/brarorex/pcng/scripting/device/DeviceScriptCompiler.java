/*
 * Supplies the device-specific parts of script compilation: where the common device script is
 * located, and which hook points a compiled scope defines as functions.
 */
package biz.brarorex.pcng.scripting.device;

import biz.brarorex.pcng.scripting.AbstractScriptCompiler;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.springframework.stereotype.Component;

/**
 * A class to compile device scripts.
 */
@Component
public class DeviceScriptCompiler extends AbstractScriptCompiler {

    private static final String DEVICE_SCRIPT_COMMON = "device-script-common.js";

    /**
     * Resolved once, when the class loads, as an absolute path under the server's custom path.
     */
    public static final String DEVICE_SCRIPT_COMMON_PATH = new File(ServerConfig.getInstance().getCustomPath(),
            DEVICE_SCRIPT_COMMON).getAbsolutePath();

    public DeviceScriptCompiler(ApplicationLogManager applicationLogManager) {
        super(applicationLogManager);
    }

    @Override
    public String getCommonScriptPath() {
        return DEVICE_SCRIPT_COMMON_PATH;
    }

    @Override
    public Set<? extends Enum<?>> getDefinedHookSet(ScriptableObject scope) {
        // Checks each DeviceHookPoints value in enum order and leaves out names that are missing
        // or bound to non-functions. A scope defining no hooks yields an empty set, not null.
        Set<DeviceHookPoints> validHooks = EnumSet.noneOf(DeviceHookPoints.class);
        for (DeviceHookPoints hookPoint : DeviceHookPoints.values()) {
            Object funcObj = scope.get(hookPoint.getMethodName(), scope);
            if (funcObj == Scriptable.NOT_FOUND || !(funcObj instanceof Function)) {
                continue;
            }
            validHooks.add(hookPoint);
        }
        return validHooks;
    }
}

/*
 * Holds a compiled device script, its source, and the hook points it defines; DeviceHookService
 * uses these hook points to choose which hooks to call.
 */
package biz.brarorex.pcng.scripting.device;

import biz.brarorex.pcng.scripting.AbstractScriptState;
import biz.brarorex.pcng.util.EnumSetUtil;

import java.util.EnumSet;
import java.util.Set;

import org.mozilla.javascript.Script;

public class DeviceScriptState extends AbstractScriptState<DeviceHookPoints> {

    private final EnumSet<DeviceHookPoints> _definedHooks;

    public DeviceScriptState(Script script, Set<DeviceHookPoints> definedHooks, String scriptSource) {
        super(script, scriptSource);
        // Stored as an EnumSet built by EnumSetUtil.copyOf, and getDefinedHooks returns this
        // stored set itself.
        _definedHooks = EnumSetUtil.copyOf(DeviceHookPoints.class, definedHooks);
    }

    @Override
    public EnumSet<DeviceHookPoints> getDefinedHooks() {
        return _definedHooks;
    }
}

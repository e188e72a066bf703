/*
 * Lists three device hook points, each holding a fixed method-name string set at construction and
 * returned by getMethodName.
 */
package biz.brarorex.pcng.scripting.device;

public enum DeviceHookPoints {
    DeviceLoginHook("deviceLoginHook"),
    DeviceJobLogHook("deviceJobLogHook"),
    DevicePrintReleaseHook("devicePrintReleaseHook");

    private final String _methodName;

    DeviceHookPoints(String methodName) {
        _methodName = methodName;
    }

    public String getMethodName() {
        return _methodName;
    }
}

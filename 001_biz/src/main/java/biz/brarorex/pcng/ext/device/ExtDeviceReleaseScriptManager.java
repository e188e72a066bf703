/*
 * Declares per-device release-script operations keyed by device id and event id: setting scripts
 * up, running hooks for a held print event, and querying blocks.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.release.HeldPrintEvent;

import javax.annotation.Nullable;

public interface ExtDeviceReleaseScriptManager {
    void initialiseDeviceReleaseScripts(long deviceId, String eventId);
    void runDeviceReleaseScriptHooks(HeldPrintEvent event, long deviceId, String username);

    boolean isBlockedReleaseJob(long deviceId, String eventId);

    /**
     * Callers must handle a null result, which the annotation permits.
     */
    @Nullable
    String getDeniedReason(long deviceId, String eventId);
}

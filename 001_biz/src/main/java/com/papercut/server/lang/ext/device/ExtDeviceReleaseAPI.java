package com.papercut.server.lang.ext.device;

import com.papercut.server.lang.ext.device.release.HeldPrintJobsSummary;
import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Held print job release at devices: list, summarise, change, release and cancel a user's held jobs.
 */
public interface ExtDeviceReleaseAPI {

    /**
     * Deletes a single held job.
     */
    void cancelHeldPrintJob(String eventId);

    void cancelHeldPrintJobs(List<String> eventIds);

    /**
     * @return the held jobs the user may release at the device, from offset and at most limit of them.
     */
    List<HeldPrintJob> getHeldPrintJobs(long deviceId, String userName, int offset, int limit);

    HeldPrintJobsSummary getHeldPrintJobsSummary(long deviceId, String username);

    @Nullable
    HeldPrintJob getHeldPrintJob(long deviceId, String userName, String eventId);

    JobReleaseResponse releaseHeldPrintJob(long deviceId, String releasedByUsername, String eventId);

    JobReleaseResponse releaseHeldPrintJobs(long deviceId, String releasedByUsername, List<String> jobEventIds);

    JobReleaseResponse releaseAllHeldPrintJobs(long deviceId, String releasedByUsername);

    /**
     * Applies the given print setting changes to each of the jobs.
     */
    void updateHeldPrintJobs(long deviceId, String username, List<String> jobIds, PrintSettingUpdates settings);
}

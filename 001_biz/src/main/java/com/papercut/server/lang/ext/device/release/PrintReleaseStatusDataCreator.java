package com.papercut.server.lang.ext.device.release;

import com.papercut.server.lang.ext.device.JobReleaseResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the data of a job release result sent to device applications over XML-RPC: "status" (the status name),
 * "jobsReleased" and, when there is one, "statusMessage".
 */
public final class PrintReleaseStatusDataCreator {

    private PrintReleaseStatusDataCreator() {
    }

    public static Map<String, Object> create(JobReleaseResponse response) {
        Map<String, Object> data = new HashMap<>();
        data.put("status", response.status.name());
        data.put("jobsReleased", response.jobsReleased);
        if (response.displayMessage != null) {
            data.put("statusMessage", response.displayMessage);
        }
        return data;
    }
}

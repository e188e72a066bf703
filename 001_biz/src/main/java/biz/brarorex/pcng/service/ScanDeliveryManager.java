/*
 * Declares running a scan job definition and marking it completed for a task id.
 */
package biz.brarorex.pcng.service;

public interface ScanDeliveryManager {
    void execute(JobDefinition scanJobDefinition);
    void completed(JobDefinition scanJobDefinition, long taskId);
}

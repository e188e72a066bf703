/*
 * The result type of the workflow steps declared in PrintEventOperationsManager and
 * PrintEventTransactionManager.
 */
package biz.brarorex.pcng.service;

public enum PrintWorkflowResponse {
    Continue,
    HasFinalResponse;
}

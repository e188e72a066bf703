/*
 * Outcome returned by print workflow steps: Continue or HasFinalResponse.
 */
package biz.brarorex.pcng.service;

public enum PrintWorkflowReponse {
  Continue, HasFinalResponse;
}

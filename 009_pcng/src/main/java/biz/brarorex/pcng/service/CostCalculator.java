/*
 * Declares cost calculation for a print event, where the workflow state may be null.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.PrintEvent;

import javax.annotation.Nullable;

public interface CostCalculator
{

    double calculateCost(@Nullable PrintWorkflowState workflowState, PrintEvent printEvent);

}

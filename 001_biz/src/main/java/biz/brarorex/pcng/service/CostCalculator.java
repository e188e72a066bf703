package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface CostCalculator {
  /**
   * Calculates the cost of the given print event on the given printer.
   *
   * @param printer The printer used by the print event
   * @param event The print event
   * @return The cost
   */
  double calculateCost(
      Printer printer,
      PrintEvent event);
}

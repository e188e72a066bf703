/*
 * Immutable pair of costs for a print event: the cost and the cost without adjustments, both fixed
 * when the object is built.
 */
package biz.brarorex.pcng.domain.event;

public class PrintEventCost {
    private final double cost;
    private final double costWithoutAdjustments;

    public PrintEventCost(double cost, double costWithoutAdjustments) {
        this.cost = cost;
        this.costWithoutAdjustments = costWithoutAdjustments;
    }

    public double getCost() {
        return cost;
    }

    public double getCostWithoutAdjustments() {
        return costWithoutAdjustments;
    }
}

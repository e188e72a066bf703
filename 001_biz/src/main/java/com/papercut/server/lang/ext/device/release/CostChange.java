package com.papercut.server.lang.ext.device.release;

/**
 * The cost of held jobs after print setting changes, and the saving made by the changes.
 */
public final class CostChange {
    private final double _cost;
    private final double _savings;

    public CostChange(double cost, double savings) {
        _cost = cost;
        _savings = savings;
    }

    public double getCost() {
        return _cost;
    }

    public double getSavings() {
        return _savings;
    }
}

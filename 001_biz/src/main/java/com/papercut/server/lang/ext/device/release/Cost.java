/*
 * Pairs a numeric cost with text the caller has already formatted; the two are never checked
 * against each other, and toString gives only the text.
 */
package com.papercut.server.lang.ext.device.release;

/**
 * A cost with its formatted text.
 */
public final class Cost {
    private final double _cost;
    private final String _formatted;

    private Cost(double cost, String formatted) {
        _cost = cost;
        _formatted = formatted;
    }

    public static Cost of(double cost, String formatted) {
        return new Cost(cost, formatted);
    }

    public double getCost() {
        return _cost;
    }

    public String getFormatted() {
        return _formatted;
    }

    @Override
    public String toString() {
        return _formatted;
    }
}

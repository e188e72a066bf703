package com.papercut.server.lang.ext.device;

import com.papercut.server.lang.PaperSizeEnum;

/**
 * A device price line with the cost of one page on it for a given user / account.
 */
public class DevicePriceLineWithCost extends DevicePriceLine {

    private final double _pageCost;

    public DevicePriceLineWithCost(int lineNumber, PaperSizeEnum paperSize, boolean grayScale, boolean duplex,
            double pageCost) {
        super(lineNumber, paperSize, grayScale, duplex);
        _pageCost = pageCost;
    }

    public double getPageCost() {
        return _pageCost;
    }
}

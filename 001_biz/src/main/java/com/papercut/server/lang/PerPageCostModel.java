package com.papercut.server.lang;

/**
 * A cost charged per page, with a cheaper volume rate for the pages past a page limit.
 */
public interface PerPageCostModel {

    /**
     * @return the cost of each page up to the volume page limit
     */
    double getCostPerPage();

    /**
     * @return the number of pages charged at the base rate; negative turns volume pricing off
     */
    int getVolumePageLimit();

    /**
     * @return the cost of each page past the volume page limit
     */
    double getVolumeCostPerPage();
}

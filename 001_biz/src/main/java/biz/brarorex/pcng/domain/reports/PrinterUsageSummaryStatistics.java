/*
 * Serializable value holder for a printer usage summary, filled through setters and read through
 * getters with no calculation. Counts are ints, while cost, document size and the two averages are
 * doubles.
 */
package biz.brarorex.pcng.domain.reports;

import java.io.Serializable;

/**
 * Summary of a printer's usage logs over a period: page, cost and document size (KB) totals and
 * averages, and counts of printed, grayscale, duplex, cancelled, refunded and denied jobs.
 */
public class PrinterUsageSummaryStatistics implements Serializable {

    /**
     * Fixed so that serialized copies stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private int totalPages;
    /**
     * A double, so a fractional average such as 2.5 pages is kept while totalPages holds whole
     * pages.
     */
    private double averagePages;
    private double totalCost;
    private double averageCost;
    /**
     * A double, so fractional KB amounts are held.
     */
    private double totalDocumentSize;
    /**
     * Job counts by category, each set on its own. Nothing here ties them together, so for example
     * totalGrayScale is not checked against totalPrinted.
     */
    private int totalPrinted;
    private int totalGrayScale;
    private int totalDuplex;
    private int totalCancelled;
    private int totalRefunded;
    private int totalDenied;

    /**
     * Getters return the stored value unchanged, which is 0 when the setter was never called.
     */
    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(final int totalPages) {
        this.totalPages = totalPages;
    }

    public double getAveragePages() {
        return averagePages;
    }

    public void setAveragePages(final double averagePages) {
        this.averagePages = averagePages;
    }

    public double getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(final double totalCost) {
        this.totalCost = totalCost;
    }

    public double getAverageCost() {
        return averageCost;
    }

    public void setAverageCost(final double averageCost) {
        this.averageCost = averageCost;
    }

    public double getTotalDocumentSize() {
        return totalDocumentSize;
    }

    public void setTotalDocumentSize(final double totalDocumentSize) {
        this.totalDocumentSize = totalDocumentSize;
    }

    public int getTotalPrinted() {
        return totalPrinted;
    }

    public void setTotalPrinted(final int totalPrinted) {
        this.totalPrinted = totalPrinted;
    }

    public int getTotalGrayScale() {
        return totalGrayScale;
    }

    public void setTotalGrayScale(final int totalGrayScale) {
        this.totalGrayScale = totalGrayScale;
    }

    public int getTotalDuplex() {
        return totalDuplex;
    }

    public void setTotalDuplex(final int totalDuplex) {
        this.totalDuplex = totalDuplex;
    }

    public int getTotalCancelled() {
        return totalCancelled;
    }

    public void setTotalCancelled(final int totalCancelled) {
        this.totalCancelled = totalCancelled;
    }

    public int getTotalRefunded() {
        return totalRefunded;
    }

    public void setTotalRefunded(final int totalRefunded) {
        this.totalRefunded = totalRefunded;
    }

    public int getTotalDenied() {
        return totalDenied;
    }

    public void setTotalDenied(final int totalDenied) {
        this.totalDenied = totalDenied;
    }
}

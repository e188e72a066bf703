/*
 * Serializable value holder for a net usage report summary. Each field has a plain getter and
 * setter with no checks and no derived values, and every field reads as zero until it is set.
 */
package biz.brarorex.pcng.domain.reports;

import java.io.Serializable;

/**
 * Summary of the net usage logs over a filter: cost, hours and megabyte averages per log row and
 * totals, and the number of active users.
 */
public class NetUsageSummaryStatistics implements Serializable {

    /**
     * Fixed so that serialized copies stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Averages and totals are set independently, and nothing here checks one against another. For
     * example, a total cost of 10.0 with 4 active users does not force an average of 2.5.
     */
    private double averageCostPerUser;
    private double averageHoursPerUser;
    private double averageRecievedMegabytesPerUser;
    private double averageRecievedCachedMegabytesPerUser;
    private double averageSentMegabytesPerUser;
    /**
     * The totals are doubles, so fractional megabytes and cost are held exactly as given.
     */
    private double totalCost;
    private double totalReceivedMegabytes;
    private double totalReceivedCachedMegabytes;
    private double totalSentMegabytes;
    /**
     * The only integer field: a whole count of users.
     */
    private int totalActiveUsers;

    public void setAverageCostPerUser(final double averageCostPerUser) {
        this.averageCostPerUser = averageCostPerUser;
    }

    public void setAverageHoursPerUser(final double averageHoursPerUser) {
        this.averageHoursPerUser = averageHoursPerUser;
    }

    /**
     * The averages are spelled Recieved and the totals Received. Callers and any property-name
     * lookups must use each name exactly as it stands.
     */
    public void setAverageRecievedMegabytesPerUser(final double averageRecievedMegabytesPerUser) {
        this.averageRecievedMegabytesPerUser = averageRecievedMegabytesPerUser;
    }

    public void setAverageRecievedCachedMegabytesPerUser(final double averageRecievedCachedMegabytesPerUser) {
        this.averageRecievedCachedMegabytesPerUser = averageRecievedCachedMegabytesPerUser;
    }

    public void setAverageSentMegabytesPerUser(final double averageSentMegabytesPerUser) {
        this.averageSentMegabytesPerUser = averageSentMegabytesPerUser;
    }

    public void setTotalCost(final double totalCost) {
        this.totalCost = totalCost;
    }

    public void setTotalReceivedMegabytes(final double totalReceivedMegabytes) {
        this.totalReceivedMegabytes = totalReceivedMegabytes;
    }

    public void setTotalReceivedCachedMegabytes(final double totalReceivedCachedMegabytes) {
        this.totalReceivedCachedMegabytes = totalReceivedCachedMegabytes;
    }

    public void setTotalSentMegabytes(final double totalSentMegabytes) {
        this.totalSentMegabytes = totalSentMegabytes;
    }

    public void setTotalActiveUsers(final int totalActiveUsers) {
        this.totalActiveUsers = totalActiveUsers;
    }

    /**
     * Each getter returns the stored value unchanged, which is 0 when its setter was never called.
     */
    public double getAverageCostPerUser() {
        return averageCostPerUser;
    }

    public double getAverageHoursPerUser() {
        return averageHoursPerUser;
    }

    public double getAverageRecievedMegabytesPerUser() {
        return averageRecievedMegabytesPerUser;
    }

    public double getAverageRecievedCachedMegabytesPerUser() {
        return averageRecievedCachedMegabytesPerUser;
    }

    public double getAverageSentMegabytesPerUser() {
        return averageSentMegabytesPerUser;
    }

    public double getTotalCost() {
        return totalCost;
    }

    public double getTotalReceivedMegabytes() {
        return totalReceivedMegabytes;
    }

    public double getTotalReceivedCachedMegabytes() {
        return totalReceivedCachedMegabytes;
    }

    public double getTotalSentMegabytes() {
        return totalSentMegabytes;
    }

    public int getTotalActiveUsers() {
        return totalActiveUsers;
    }
}

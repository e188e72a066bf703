/*
 * Supplies a table with exactly one row, built from the order id, expiry date and partner name
 * given to the constructor. The row set is created lazily on the first count or page fetch and
 * dropped after each fetch, so the next call builds it again. Sort and paging arguments are
 * ignored.
 */
package biz.brarorex.pcng.web.pages;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

/**
 * A static "table model" that contains a table with a single row.
 */
class SimpleSubscriptionsTableModel implements IBasicTableModel {
  private final String orderId;
  private final Date expiryDate;
  private final String partnerName;
  /**
   * Null means not built yet; load sets it and getCurrentPageRows clears it.
   */
  @Nullable
  private Set<Row> rows;

  SimpleSubscriptionsTableModel(String orderId, Date expiryDate, String partnerName) {
    this.orderId = orderId;
    this.expiryDate = expiryDate;
    this.partnerName = partnerName;
  }

  @Override
  public int getRowCount() {
    if (rows == null) {
      load();
    }
    return rows.size();
  }

  @Override
  public Iterator getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
    if (rows == null) {
      load();
    }
    // The iterator uses the local reference, so setting the field to null does not affect the rows
    // returned.
    Set<Row> pageRows = rows;
    rows = null;
    return pageRows.iterator();
  }

  private void load() {
    rows = new HashSet<>();
    rows.add(new Row(orderId, expiryDate, partnerName));
  }

  public static class Row {
    private final String orderId;
    private final Date expiryDate;
    private final String partnerName;

    public Row(String orderId, Date expiryDate, String partnerName) {
      this.orderId = orderId;
      this.expiryDate = expiryDate;
      this.partnerName = partnerName;
    }

    public String getOrderId() {
      return orderId;
    }

    public Date getExpiryDate() {
      return expiryDate;
    }

    public String getPartnerName() {
      return partnerName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Row)) return false;
      Row row = (Row) o;
      // Equality and hash use only orderId, so two rows with the same order id but different dates
      // or partners count as equal.
      return Objects.equals(orderId, row.orderId);
    }

    @Override
    public int hashCode() {

      return Objects.hash(orderId);
    }

    @Override
    public String toString() {
      return "Row{" +
          "orderId='" + orderId + '\'' +
          ", expiryDate='" + expiryDate + '\'' +
          ", partnerName='" + partnerName + '\'' +
          '}';
    }
  }
}

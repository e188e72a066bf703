/*
 * Tapestry table model that always yields one row, built from the order id, expiry date and
 * partner name given to the constructor. Rows are built lazily into a set. getCurrentPageRows
 * hands that set out and clears the field, so the next call rebuilds it. Paging and sort arguments
 * are ignored.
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

public class SimpleSubscriptionsTableModel implements IBasicTableModel {

  private final String orderId;
  private final Date expiryDate;
  private final String partnerName;

  /**
   * Null means rows must be rebuilt by load before use.
   */
  @Nullable
  private Set<Row> rows;

  SimpleSubscriptionsTableModel(
      final String orderId,
      final Date expiryDate,
      final String partnerName
  ) {
    this.orderId = orderId;
    this.expiryDate = expiryDate;
    this.partnerName = partnerName;
  }

  @Override
  public int getRowCount() {
    if (rows == null) {
      load();
    }
    return this.rows.size();
  }

  public Iterator<Row> getCurrentPageRows(
      final int nFirst, final int nPageSize, final ITableColumn objSortColumn,
      final boolean bSortOrder
  ) {
    if (rows == null) {
      load();
    }
    // The set is handed out and the field cleared, so a later getRowCount or getCurrentPageRows
    // call loads again.
    Set<Row> pageRows = rows;
    rows = null;
    return pageRows.iterator();
  }

  private void load() {
    rows = new HashSet<>();
    rows.add(new Row(orderId, expiryDate, partnerName));
  }

  /**
   * Two rows are equal when their order ids match, whatever their expiry dates or partner names.
   */
  public static class Row {

    private final String orderId;
    private final Date expiryDate;
    private final String partnerName;

    public Row(final String orderId, final Date expiryDate, final String partnerName) {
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
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Row)) {
        return false;
      }
      final Row row = (Row) o;
      return Objects.equals(orderId, row.orderId);
    }

    @Override
    public int hashCode() {
      // The hash uses only orderId, which keeps it consistent with equals for HashSet.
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

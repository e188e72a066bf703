/*
 * Holds one priced line of a cashier order, stored in tbl_web_cashier_order_detail with a non-null
 * link to its parent order. The debit factory of WebCashierOrder sets that link and recomputes the
 * subtotal, so the values given here are inputs rather than the final figures.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

@Entity
@Table(name = "tbl_web_cashier_order_detail", indexes = {
        @Index(name = "ix_web_cashier_order_id", columnList = "web_cashier_order_id"),
        @Index(name = "ix_item_index", columnList = "item_index")
})
public class WebCashierOrderDetail extends DomainBase {

    private static final long serialVersionUID = 8129398129841230475L;

    private WebCashierOrder _order;
    private String _itemName;
    private int _quantity;
    private double _itemCost;
    private double _subTotal;
    private int _itemIndex;

    public WebCashierOrderDetail() {
    }

    // The subtotal is stored as given; nothing here checks it against quantity times item cost.
    public WebCashierOrderDetail(String itemName, int quantity, double itemCost, double subTotal) {
        setItemName(itemName);
        setQuantity(quantity);
        setItemCost(itemCost);
        setSubTotal(subTotal);
    }

    // This side holds the foreign key named by the parent's mappedBy, so the order must be set
    // before the line is saved.
    @ManyToOne
    @JoinColumn(name = "web_cashier_order_id", nullable = false, foreignKey = @ForeignKey(name = "fk_web_cashier_order"))
    public WebCashierOrder getOrder() {
        return _order;
    }

    public void setOrder(WebCashierOrder order) {
        _order = order;
    }

    // Neither constructor sets the index, so it stays 0 unless a caller assigns it.
    @Column(nullable = false)
    public int getItemIndex() {
        return _itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        _itemIndex = itemIndex;
    }

    // This entity uses its own key in tbl_sequences, so line identifiers are counted separately
    // from order identifiers.
    @Override
    @Id
    @Column(name = "web_cashier_order_detail_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_web_cashier_order_detail",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000, allocationSize = 1000)
    public long getId() {
        return super.getId();
    }

    @Column(nullable = false)
    public String getItemName() {
        return _itemName;
    }

    public void setItemName(String itemName) {
        _itemName = itemName;
    }

    @Column(name = "item_quantity", nullable = false)
    public int getQuantity() {
        return _quantity;
    }

    public void setQuantity(int quantity) {
        _quantity = quantity;
    }

    @Column(nullable = false)
    public double getItemCost() {
        return _itemCost;
    }

    public void setItemCost(double itemCost) {
        _itemCost = itemCost;
    }

    @Column(nullable = false)
    public double getSubTotal() {
        return _subTotal;
    }

    public void setSubTotal(double subTotal) {
        _subTotal = subTotal;
    }
}

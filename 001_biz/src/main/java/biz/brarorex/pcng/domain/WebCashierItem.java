package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import org.apache.commons.lang.StringUtils;

/**
 * The recharge amount or value items.
 */
@Entity
@Table(name = "tbl_web_cashier_item")
public class WebCashierItem extends DomainBase
{

    /**
     * Bare fields backing the property accessors, which carry the JPA mappings.
     */
    private static final long serialVersionUID = -8707405997096739958L;
    private String _name;
    private double _cost;

    /**
     * Default constructor.
     */
    public WebCashierItem()
    {
        // only use default constructor for hibernate
    }

    /**
     * Construct the item with a name and cost
     * 
     * @param name
     *            The item name, e.g. $10
     * @param cost
     *            The item cost, e.g 10.00
     */
    public WebCashierItem(final String name, final double cost)
    {
        // Unlike setItemName, the name is stored as given, without trimming.
        _name = name;
        _cost = cost;
    }

    /**
     * Ids come from the tbl_web_cashier_item row of tbl_sequences. With allocationSize 1000, ids
     * are reserved in blocks of 1000 per read of that row, starting from 1000.
     */
    @Override
    @Id
    @Column(name = "web_cashier_item_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator", table = "tbl_sequences", pkColumnName = "sequence_name", pkColumnValue = "tbl_web_cashier_item", valueColumnName = "sequence_next_hi_value", initialValue = 1000, allocationSize = 1000)
    public long getId()
    {
        return super.getId();
    }

    /**
     * Get the name
     * 
     * @return the item name, e.g $10
     */
    @Column(nullable = false, unique = true)
	public String getItemName()
    {
        return _name;
    }

    /**
     * Set the name
     * 
     * @param name
     *            The name, e.g $10
     */
	public void setItemName(final String name)
    {
        // Null becomes "" and surrounding whitespace is removed, so " $10 " is stored as "$10".
        // This keeps the non-null column satisfied.
        _name = StringUtils.trimToEmpty(name);
    }

    /**
     * Get the cost.
     * 
     * @return The cost, e.g 10.00
     */
    @Column(nullable = false)
	public double getItemCost()
    {
        return _cost;
    }

    /**
     * Set the cost.
     * 
     * @param cost
     *            The cost, e.g. 10.00
     */
	public void setItemCost(final double cost)
    {
        _cost = cost;
    }

    @Override
    public String toString()
    {
    	return ObjectUtils.createToStringBuilder(this).append("name", _name).append("cost", _cost).toString();
    }
}

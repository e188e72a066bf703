/*
 * JPA entity that stores one network usage record per row of tbl_net_usage_log: hours used,
 * megabytes sent and received, and cached megabytes received, alongside the fields inherited from
 * AbstractUsageLog. The id, date, day, user and cost getters are overridden only to attach column
 * mappings, and each delegates to the superclass. The table is indexed on usage date, usage day
 * and user, and every row must reference a user. getUsageType reports a fixed NET tag that is not
 * stored.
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
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;

@Entity
@Table(name = "tbl_net_usage_log", indexes = {
        @Index(name= "ix_net_usage_log_date", columnList = "usage_date"),
        @Index(name= "ix_net_usage_log_day", columnList = "usage_day"),
        @Index(name= "ix_net_usage_log_user", columnList = "used_by_user_id")
})
public class NetUsageLog extends AbstractUsageLog {


    private static final long serialVersionUID = 754557060966424826L;

    private double _megabytesReceived;
    private double _megabytesSent;
    private double _cachedMegabytesReceived;
    private double _hoursUsed;

    // Ids come from a table generator that keeps a row keyed tbl_net_usage_log in tbl_sequences;
    // with allocationSize 1000, each read of that row reserves a block of 1000 ids, and
    // initialValue 1000 is the counter's starting value.
    @Override
    @Id
    @Column(name = "net_usage_log_id")
    @GeneratedValue(strategy = GenerationType.TABLE,
            generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_net_usage_log",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000,
            allocationSize = 1000



    )
    public long getId() {
        return super.getId();
    }

    // Usage date and day are non-null timestamp columns excluded from updates, so they are fixed
    // once the row has been inserted.
    @Override
    @Column(nullable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getUsageDate() {
        return super.getUsageDate();
    }

    @Override
    @Column(nullable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getUsageDay() {
        return super.getUsageDay();
    }

    // optional=false makes the user link mandatory; its join column, used_by_user_id, is also
    // covered by the user index declared on the table.
    @Override
    @ManyToOne(optional = false)
    @JoinColumn(name = "used_by_user_id", foreignKey = @ForeignKey(name= "fk_net_usage_log_user"))
    public User getUsedByUser() {
        return super.getUsedByUser();
    }

    // Cost is a non-null column; as a primitive double it cannot hold null in any case.
    @Override
    @Column(nullable = false)
    public double getUsageCost() {
        return super.getUsageCost();
    }

    // No column name is given here, unlike the three megabyte columns, so this column takes its
    // default name from the property.
    @Column(nullable = false)
    public double getHoursUsed() {
        return _hoursUsed;
    }

    public void setHoursUsed(double hoursUsed) {
        this._hoursUsed = hoursUsed;
    }

    @Column(name = "megabytes_received", nullable = false)
    public double getMegabytesReceived() {
        return _megabytesReceived;
    }

    public void setMegabytesReceived(double megabytesReceived) {
        this._megabytesReceived = megabytesReceived;
    }

    @Column(name = "megabytes_sent", nullable = false)
    public double getMegabytesSent() {
        return _megabytesSent;
    }

    public void setMegabytesSent(double megabytesSent) {
        this._megabytesSent = megabytesSent;
    }

    @Column(name = "cached_megabytes_received", nullable = false)
    public double getCachedMegabytesReceived() {
        return _cachedMegabytesReceived;
    }

    public void setCachedMegabytesReceived(double cachedMegabytesReceived) {
        this._cachedMegabytesReceived = cachedMegabytesReceived;
    }

    // Transient, so the NET tag is computed on each call and never written to the table.
    @Override
    @Transient
    public String getUsageType() {
        return "NET";
    }

    @Override
    public String toString() {
        // The output lists id, date, user, cost and the four network figures, but not the usage
        // day.
        return createToStringBuilder()
            .append("id", getId())
            .append("usageDate", getUsageDate())
            .append("usedByUser", getUsedByUser())
            .append("cost", getUsageCost())
            .append("hoursUsed", getHoursUsed())
            .append("megabytesSent", getMegabytesSent())
            .append("megabytesReceived", getMegabytesReceived())
            .append("megabytesCached", getCachedMegabytesReceived())
            .toString();
    }
}

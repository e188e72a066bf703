/*
 * Entity for tbl_subscription_alias that maps an alias id to a value. The id is the primary key,
 * and the caller assigns it because there is no generator.
 */
package biz.brarorex.pcng.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Objects;

@Entity
@Table(name = "tbl_subscription_alias")
public class SubscriptionAlias extends DomainBase {

    private static final long serialVersionUID = -6488652284752988659L;

    /**
     * Because no generator is declared, the id must be set before persisting.
     */
    @Id
    @Column(name = "alias_id", unique = true)
    private String aliasId;

    @Column(name = "alias_value")
    private String aliasValue;

    public SubscriptionAlias() {
    }

    public SubscriptionAlias(String aliasId, String aliasValue) {
        this.aliasId = aliasId;
        this.aliasValue = aliasValue;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getAliasValue() {
        return aliasValue;
    }

    public void setAliasValue(String aliasValue) {
        this.aliasValue = aliasValue;
    }

    /**
     * Equality uses aliasId only, so two aliases with the same id but different values are equal.
     * Two instances that both have a null id are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SubscriptionAlias)) return false;
        SubscriptionAlias that = (SubscriptionAlias) o;
        return Objects.equals(aliasId, that.aliasId);
    }

    @Override
    public int hashCode() {
        // Hashes only aliasId, which keeps it consistent with equals.
        return Objects.hash(aliasId);
    }

    @Override
    public String toString() {
        return "SubscriptionAlias{" +
                "aliasId='" + aliasId + '\'' +
                ", aliasValue='" + aliasValue + '\'' +
                '}';
    }
}

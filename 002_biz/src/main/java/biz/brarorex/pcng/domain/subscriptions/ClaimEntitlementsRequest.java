/*
 * Immutable, serializable request for claiming entitlements, holding usage entries, a version
 * string, a consumption flag and server information. The constructor stores the list reference as
 * passed, without copying or null checks. equals, hashCode and toString all work by reflection
 * over the declared fields, so any field added later joins them automatically.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ClaimEntitlementsRequest implements Serializable {
    private final List<UsageInfo> usageInfo;
    private final String version;
    private final boolean sfpEntitlementConsumptionEnabled;
    private final ServerInformation serverInformation;

    public ClaimEntitlementsRequest(List<UsageInfo> usageInfo, String version,
                                    boolean sfpEntitlementConsumptionEnabled, ServerInformation serverInformation){
        this.usageInfo = usageInfo;
        this.version = version;
        this.sfpEntitlementConsumptionEnabled = sfpEntitlementConsumptionEnabled;
        this.serverInformation = serverInformation;

    }

    public List<UsageInfo> getUsageInfo() {
        return usageInfo;
    }

    public String getVersion() {
        return version;
    }

    public boolean isSfpEntitlementConsumptionEnabled(){
        return sfpEntitlementConsumptionEnabled;
    }


    public ServerInformation getServerInformation() { return serverInformation; }

    @Override
    public boolean equals(Object o) {
        // reflectionEquals compares every non-static, non-transient field. Two requests are equal
        // only when the lists, version, flag and server information are all equal, which relies on
        // UsageInfo and ServerInformation defining equals.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        // Reflects over the same fields as equals, so the two stay consistent.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this,ToStringStyle.SHORT_PREFIX_STYLE);
    }

}

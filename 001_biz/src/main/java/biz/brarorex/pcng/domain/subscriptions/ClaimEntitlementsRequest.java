/*
 * Carries one entitlement claim: a usage list, a version string, a flag for SFP entitlement
 * consumption and the server's details, all fixed at construction. Equality, hashing and the
 * string form come from reflection over every instance field. Two requests are therefore equal
 * only when each field matches.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ClaimEntitlementsRequest implements Serializable {

    /**
     * Set explicitly so Java serialization uses this value instead of deriving one from the class
     * shape.
     */
    private static final long serialVersionUID = 6604488008419288733L;

    /**
     * Stored as passed in, so later changes to the caller's list show through getUsageInfo.
     */
    private final List<UsageInfo> usageInfo;
    private final String version;
    private final boolean sfpEntitlementConsumptionEnabled;
    private final ServerInformation serverInformation;

    public ClaimEntitlementsRequest(List<UsageInfo> usageInfo, String version, boolean sfpEntitlementConsumptionEnabled, ServerInformation serverInformation) {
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

    public boolean isSfpEntitlementConsumptionEnabled() {
        return sfpEntitlementConsumptionEnabled;
    }

    public ServerInformation getServerInformation() {
        return serverInformation;
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}

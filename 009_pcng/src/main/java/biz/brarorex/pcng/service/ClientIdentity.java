/*
 * Normalises a user name, machine name and set of IP addresses into a value object used as a
 * session key, and compares and hashes on all three. Both constructors normalise the user name
 * first, which throws on blank input, so no identity exists without a user. The two-argument
 * constructor sends its single value to either the IP set or the machine name, as
 * NetworkUtils.isIpAddress decides. The IP set stays mutable through addIPAddress, which changes
 * equals and hashCode, so an identity must not gain addresses while it is held as a map key or in
 * a hash set.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Identifies a client (machine and user pair). This is used as the key for a client session.
 *
 */
public final class ClientIdentity
{

    private final String _userName;
    private final String _machineName;
    private final Set<String> _ipAddresses;

    public ClientIdentity(String rawUserName, String rawMachineName, String rawIpAddresses)
    {
        _userName = normaliseUserName(rawUserName);
        _machineName = normaliseMachineName(rawMachineName);
        _ipAddresses = parseIPAddressList(rawIpAddresses);
    }

    public ClientIdentity(String rawUserName, String machineOrIP)
    {
        _userName = normaliseUserName(rawUserName);

        // An IP value leaves the machine name empty, and any other value leaves the IP set empty.
        if (NetworkUtils.isIpAddress(machineOrIP))
        {
            _ipAddresses = parseIPAddressList(machineOrIP);
            _machineName = normaliseMachineName(null);
        }
        else
        {
            _ipAddresses = parseIPAddressList(null);
            _machineName = normaliseMachineName(machineOrIP);
        }
    }

    /**
     * Returns false for blank input or for an address already present after normalisation, since
     * the input is trimmed and passed through NetworkUtils.normalizeIpAddress before the duplicate
     * check.
     */
    public boolean addIPAddress(String ipAddress)
    {
        ipAddress = normalizeIPAddress(ipAddress);

        if (ipAddress == null || ipAddress.length() == 0)
        {
            return false;
        }

        return _ipAddresses.add(ipAddress);
    }

    private Set<String> parseIPAddressList(String rawIpAddresses)
    {
        // Make sure empties come out as a blank set rather than a set with only
        // blank item

        rawIpAddresses = StringUtils.trimToNull(rawIpAddresses);
        if (rawIpAddresses == null)
        {
            return new HashSet<String>(1);
        }

        String[] addrStrs = rawIpAddresses.split(",");
        Set<String> ipAddrs = new HashSet<String>(addrStrs.length + 1);

        for (int i = 0; i < addrStrs.length; i++)
        {
            String addr = normalizeIPAddress(addrStrs[i]);
            if (addr != null && addr.length() != 0)
            {
                ipAddrs.add(addr);
            }
        }

        return ipAddrs;
    }

    private static String normalizeIPAddress(String rawIP)
    {
        rawIP = StringUtils.trimToNull(rawIP);
        if (rawIP == null)
        {
            return null;
        }
        return NetworkUtils.normalizeIpAddress(rawIP);
    }

    public Set<String> getIpAddresses()
    {
        return _ipAddresses;
    }

    public String getMachineName()
    {
        return _machineName;
    }

    private String normaliseMachineName(String rawMachineName)
    {
        if (rawMachineName == null)
        {
            // Null becomes an empty string rather than null, so equals and hashCode always compare
            // a defined value.
            return "";
        }

        // Remove domain
        int i = rawMachineName.indexOf('.');
        // For example "PC01.corp.local" becomes "pc01", but "Lab PC.2" keeps its dot because of
        // the space and becomes "lab pc.2".
        if (i != -1 && !rawMachineName.contains(" "))
        {
            // only remove the domain if it looks like we have a simple machine
            // rather than a literal string (i.e. no spaces)
            rawMachineName = rawMachineName.substring(0, i);
        }

        return StringUtils.lowerCase(StringUtils.trimToEmpty(rawMachineName));
    }

    public String getUserName()
    {
        return _userName;
    }

    private String normaliseUserName(String rawUserName)
    {
        // Trimming and lower-casing happen first, so " Alice " and "alice" produce equal
        // identities.
        rawUserName = StringUtils.lowerCase(StringUtils.trimToEmpty(rawUserName));
        if (StringUtils.isBlank(rawUserName))
        {
            throw new IllegalArgumentException("Username is a mandatory part of the client identity.");
        }

        return rawUserName;
    }

    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this)
            .append("user", getUserName())
            .append("machine", getMachineName())
            .append("ip", getIpAddresses())
            .toString();
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (!(obj instanceof ClientIdentity))
        {
            return false;
        }

        ClientIdentity rhs = (ClientIdentity)obj;

        // Two identities match only when user, machine and the whole IP set are equal; set
        // equality ignores the order in which addresses were given.
        return new EqualsBuilder()
            .append(getUserName(), rhs.getUserName())
            .append(getMachineName(), rhs.getMachineName())
            .append(getIpAddresses(), rhs.getIpAddresses())
            .isEquals();
    }

    public int hashCode()
    {
        return new HashCodeBuilder()
            .append(getUserName())
            .append(getMachineName())
            .append(getIpAddresses())
            .toHashCode();
    }

}

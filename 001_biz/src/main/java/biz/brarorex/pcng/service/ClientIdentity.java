package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.togglz.core.util.Preconditions;

/**
 * Full identity of a registered client. Simple data object class.
 */
public final class ClientIdentity {
  /**
   * The class is final and all three fields are set once. equals and hashCode use all three, so
   * identities differ if any IP address differs.
   */
  private final String _userName;
  private final String _machineName;
  private final Set<String> _ipAddresses;

  /**
   * IP addresses to ignore for POP up purposes. These addresses are dropped from the client's
   * IP address list instead of being tracked.
   */
  private static final Set<String> IGNORED_IP_ADDRESSES = ImmutableSet.of("fe80:0:0:0:aede:48ff:fe00:1122");

  public static final String WEB_CLIENT_MACHINE_NAME = "WEB_CLIENT";

  /**
   * Every value is normalised here, so equals always compares canonical forms. A blank user name
   * is rejected before the object exists.
   */
  private ClientIdentity(String userName, @Nullable String machineName, @Nullable String ipAddressList) {
    _userName = normaliseUserName(userName);
    _machineName = normaliseMachineName(machineName);
    _ipAddresses = parseIPAddressList(ipAddressList);
  }

  /**
   * Setup with complete details, use this when possible
   *
   * @param userName
   * @param machineName
   * @param ipAddressList
   * @return a new ClientIdentity
   */
  public static ClientIdentity create(String userName, @Nullable String machineName, @Nullable String ipAddressList) {
    return new ClientIdentity(userName, machineName, ipAddressList);
  }

  /**
   * Setup with just a username and a machine name or a single ip address.
   * Note that if the machineOrIp string contains a '.' and it's not an IP
   * Address then any extant DNS suffix will be removed.
   *
   * @param userName      Username
   * @param machineOrIP   The machine name or IP address.
   * @return a new ClientIdentity
   */
  public static ClientIdentity create(String userName, String machineOrIP) {
    // An IP address goes into the address set and the machine name stays empty. Anything else is
    // taken as a host name and loses its domain suffix.
    if (NetworkUtils.isIpAddress(machineOrIP)) {
      return new ClientIdentity(userName, null, machineOrIP);
    } else {
      return new ClientIdentity(userName, machineOrIP, null);
    }
  }

  /**
   * Create a new ClientIdentity with a new IP address.
   *
   * @param ipAddress IP address. Trimmed and normalized before use. If null or
   *                  not a valid IP address - then return this.
   * @return new ClientIdentity
   */
  public ClientIdentity withIpAddress(String ipAddress) {
    // A null result covers blank input, IPv6 loopback and ignored addresses; the identity is then
    // returned unchanged.
    String normalised = normalizeIPAddress(ipAddress);
    if (normalised == null) {
      return this;
    } else if (_ipAddresses.contains(normalised)) {
      return this;
    } else {
      return create(getUserName(), getMachineName(), Joiner.on(',').join(getIpAddresses()) + "," + ipAddress);
    }
  }

  /**
   * @param ipAddressList comma separated list of IP addresses
   * @return a set of the normalised IP addresses, possibly empty. Filters out loop back and
   *         removes leading/trailing spaces.
   */
  private Set<String> parseIPAddressList(@Nullable String ipAddressList) {
    // A null list gives an empty set, so getIpAddresses never returns null.
    if (ipAddressList == null) {
      return ImmutableSet.of();
    }
    Iterable<String> ipAddresses = Splitter.on(',').omitEmptyStrings().trimResults().split(Strings.nullToEmpty(ipAddressList));
    // The filter removes the null results from normalizeIPAddress, which ImmutableSet would
    // reject.
    return StreamSupport.stream(ipAddresses.spliterator(), false).map(ClientIdentity::normalizeIPAddress).filter(StringUtils::isNotEmpty).collect(ImmutableSet.toImmutableSet());
  }

  /**
   * Normalize the supplied IP address.
   *
   * @param rawIP the potential IP address in raw form.
   * @return the raw IP address, trimmed and normalised to a single format. Or null if raw is invalid.
   */
  private @Nullable static String normalizeIPAddress(@Nullable String rawIP) {
    rawIP = StringUtils.trimToNull(rawIP);
    if (rawIP == null) {
      return null;
    }
    // The Java IPv6 lookup of 127.0.0.1 is ::1 on most systems. Punt it now.
    if (NetworkUtils.isLoopbackIPv6Address(rawIP)) {
      return null;
    }
    // Normalize the IP address
    String normalizedIP = NetworkUtils.normalizeIpAddress(rawIP);

    // Is this address in the list of bad ones?
    if (IGNORED_IP_ADDRESSES.contains(normalizedIP)) {
      return null;
    } else {
      return normalizedIP;
    }
  }

  /**
   * Get all the known IP addresses.
   *
   * @return an immutable set of IP addresses
   */
  public Set<String> getIpAddresses() {
    return _ipAddresses;
  }

  /**
   * Get the machine name for the client
   *
   * @return the normalised machine name, empty if unknown
   */
  public String getMachineName() {
    return _machineName;
  }

  private String normaliseMachineName(@Nullable String machineName) {
    if (machineName == null) {
      return "";
    }

    // it's either an IP address or a hostname
    // Warning, this won't handle IPv6 addresses correctly.

    // we should ditch the domain qualifier
    int i = machineName.indexOf('.');
    // Cuts at the first dot only when there is no space, so "PC01.corp.local" becomes "pc01" and a
    // name containing a space is kept whole.
    if (i != -1 && !machineName.contains(" ")) {
      machineName = machineName.substring(0, i);
    }

    return StringUtils.lowerCase(StringUtils.trimToEmpty(machineName));

  }

  /**
   * Get convenient fully normalised username
   *
   * @return the trimmed, lower-case username
   */
  public String getUserName() {
    return _userName;
  }

  /**
   * Username to pass around different mechanisms.
   *
   * @param userName
   * @return the trimmed, lower-case username
   */
  private String normaliseUserName(String userName) {
    // Lower-casing makes "Alice" and "alice" the same identity. Null or whitespace-only names fail
    // the check below.
    userName = StringUtils.lowerCase(StringUtils.trimToEmpty(userName));
    Preconditions.checkArgument(!StringUtils.isBlank(userName), "Username is a mandatory part of the client identity.");
    return userName;
  }

  @Override
  public String toString() {
    return ObjectUtils.createToStringBuilder(this).append("user", getUserName()).append("machine", getMachineName()).append("ip", getIpAddresses()).toString();
  }

  /**
   * Compares normalised values, so names differing only in case or domain suffix are equal. Keep
   * the fields in step with hashCode.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof ClientIdentity) {
      ClientIdentity rhs = (ClientIdentity) obj;
      return new EqualsBuilder().append(getUserName(), rhs.getUserName())
          .append(getMachineName(), rhs.getMachineName())
          .append(getIpAddresses(), rhs.getIpAddresses())
          .isEquals();
    }
    return false;
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(getUserName()).append(getMachineName()).append(getIpAddresses()).toHashCode();
  }

}

package biz.brarorex.pcng.util;

import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkUtils {
  
  /** The logger. */
  private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);
  

  /** Private constructor */
  private NetworkUtils() {
    // Hide the constructor
  }
  
  
  /**
   * Returns this computer's name.
   *
   * @return the computer name.
   */
  @Nullable
  public static String getComputerName() {
    String hostname = null;
    try {
      // try to get name from InetAddress.
      InetAddress address = InetAddress.getLocalHost();
      hostname = address.getHostName();
    }
    catch (UnknownHostException noIpAddrException) {
      logger.debug("Cannot get hostname because name not resolvable: {}", String.valueOf(noIpAddrException));
    }

    // try to get name from the hostname command
    if (StringUtils.isBlank(hostname) && SystemUtils.IS_OS_UNIX) {
      StringBuffer stdout = new StringBuffer();
      StringBuffer stderr = new StringBuffer();
      try {
        int status = ProcessUtils.execAndGetOutput(new String[] {"hostname"}, stdout, stderr);
        if (status == 0) {
          logger.debug("hostname returned: {}", stdout);
          List<String> lines = CharStreams.readLines(new StringReader(stdout.toString()));
          if (!lines.isEmpty()) {
            hostname = lines.get(0).trim();
          }
        }
      }
      catch (Exception e) {
        logger.error("Unable to get hostname by running hostname command", e);
      }
    }

    // try to get from ENV
    if (StringUtils.isBlank(hostname)) {
      hostname = System.getenv("COMPUTERNAME");
    }
    if (StringUtils.isBlank(hostname)) {
      hostname = System.getenv("HOSTNAME");
    }
    
    return hostname;
  }
  
  /**
   * Returns the <b>hardware address</b> (also variously known as 
   * <em>MAC address</em>, <em>hardware address</em>, and <em>Ethernet 
   * address</em>) for this local host's network interface.
   * <p/>
   * The return value is represented as a string with hex-notation, e.g., 
   * "00aabbee1122" (no formatting characters).
   * <p/>
   * 
   * @return The hardware address for this local host, if successful; 
   *         {@link Optional#empty} if the value cannot be obtained.
   */
  public static Optional<String> getLocalHostHardwareAddress() {
    
    try {
      NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
      if (network == null) {
        logger.warn("Unable to determine interface for local host");
      }
      else {
        byte[] hardwareAddress = network.getHardwareAddress();
        
        // Hardware address can be null, e.g., when requesting the hardware 
        // address of point-to-point connections (per API docs)
        if (hardwareAddress != null) {
          String mac = String.valueOf(Hex.encodeHex(hardwareAddress));
          return Optional.of(mac);
        }
        else {
          logger.warn("Unable to determine network hardware address for local host");
        }
      }
    }
    catch (UnknownHostException uhe) {
      logger.warn("Unable to determine interface for local host", uhe);
    }
    catch (SocketException se) {
      logger.warn("Error determining network hardware address", se);
    }
    
    // default 
    return Optional.empty();
  }
  
  /**
   * Regular expression match result group index enum. 
   * See {@link #getHostFromUri}.
   */
  private enum UriFmt {
    
    /** Bracketed IPv6 address and optional zone identifier. */
    BRACKETEDIPV6(1),
    
    /** Bare IPv6 address and optional zone identifier. */
    BAREIPV6(2),
    
    /** Host with optional port number; not IPV6 address. */
    HOSTANDPORT(3),
    
    /** Host with no port number; not IPV6 address. */
    HOSTONLY(4);
    
    private final int value;
    
    /**
     * Ctor.
     * @param value match group index
     */
    UriFmt(final int value) {
      this.value = value;
    }
  }
  
  /**
   * URI schemes that contain a physical host URI (see {@link #getHostFromUri}).
   */
  public enum PhysicalId {
    
    /** Physical machine URI. */
    NET("net://"),
    
    /** IPP style physical printer URI. */
    IPP("https://");
    
    private final String scheme;
    
    /**
     * Ctor.
     * @param scheme as a String.
     */
    PhysicalId(final String scheme) {
      this.scheme = scheme;
    }
    
    public String getScheme() {
      return this.scheme;
    }
  }
  
  /**
   * Parse the physical machine or printer IP address or hostname from a physical id URI.
   * <p/>
   * The URI looks like this for a machine:
   * <ul>
   * <li>{@code net://machinename}</li>
   * </ul>
   * and like this for an IPP style printer URI (anything before the scheme is ignored):
   * <ul>
   * <li>{@code https://host:631/printers/name}</li>
   * </ul>
   * 
   * @param uri as a String.
   * 
   * @return The network address as a String, or {@code null} if it cannot be determined.
   */
  @Nullable
  public static String getHostFromUri(@Nullable String uri) {
    
    if (StringUtils.isBlank(uri)) {
      return null;
    }
    
    String scheme = PhysicalId.NET.getScheme();
    if (uri.contains(PhysicalId.IPP.getScheme())) {
      scheme = PhysicalId.IPP.getScheme();
      
      uri = StringUtils.substring(
          uri, StringUtils.indexOf(uri, scheme));
    }
    
    return getHostFromUri(uri, scheme);
  }
  
  /**
   * Parse the the host's IP address or hostname from the URI in a physical id entry
   * of the form {@code <<scheme>><<address>>[ ... <<anything>> ]}.
   * <p/>
   * The URI scheme portion is optional.
   * See {@link #getHostFromUri(String)}.
   *
   * @param uri as a String.
   * @param scheme optional scheme as a String.
   * @return address as a String.
   */
  @Nullable
  public static String getHostFromUri(String uri, String scheme) {
    
    if (!StringUtils.isBlank(scheme)) {
      // NOTE: only test for the prefix when there is an expected scheme
      if (!StringUtils.startsWith(uri, scheme)) {
        return null;
      }
      else {
        // chop the scheme/prefix if it matched
        uri = StringUtils.removeStart(uri, scheme);
      }
    }
    
    // chop off from the first slash to the end to remove the printer name or trailing slashes
    int firstSlash = StringUtils.indexOf(uri, "/");
    uri = uri.substring(0, firstSlash > 0 ? firstSlash : uri.length());
    
    // chop off the x@y name portion
    int firstAt = StringUtils.indexOf(uri, "@");
    try {
      uri = uri.substring(firstAt < 0 ? 0 : firstAt + 1);
    } catch(StringIndexOutOfBoundsException e) {
      return null;
    }
    
    // Want to match:
    //     [::1]:631
    // and:
    //     [::1]
    // and:
    //     example.org
    // and:
    //     example:631
    // or:
    //     fe80::200:24ff:fe81:ea00:631
    //
    // Note, IPv6 addresses may have a Zone Identifier suffix.
    
    final Pattern reHostCapture = Pattern.compile(
         // 1st Alternative: matches [ up to next ']' and ignore what follows
        "^(?:\\[([^\\]]*)\\].*)" + 
         // 2nd Alternative: bare IPv6 address
        "|((?:[\\p{XDigit}]{0,4}:){2,7}[^:]*)" + 
         // 3rd Alternative: host:port and ignore what follows
        "|(?:([^:]+):[^:]+)" + 
         // 4th Alternative: match host to end when no : present
        "|(?:([^\\[\\]:]+))$");
    
    Matcher matcher = reHostCapture.matcher(uri);
    if (matcher.matches()) {
      
      for (final UriFmt fmt : UriFmt.values()) {
        
        String captureString = matcher.group(fmt.value);
        if (null == captureString) {
          continue;
        }
        
        if ((fmt == UriFmt.BRACKETEDIPV6)) {
          
          // Strip out the {@code vx.IPV6addr+ZoneIdentifier} style string:
          if(Pattern.compile("^v\\p{XDigit}\\..*").matcher(captureString).matches()) {
            try {
              captureString = captureString.substring(
                  StringUtils.indexOf(captureString, ".") + 1);
            } catch(StringIndexOutOfBoundsException e) {
              return null;
            }
            
            if (StringUtils.indexOf(captureString, "+") == -1 
                || StringUtils.indexOf(captureString, "+") == captureString.length() - 1) {
              return null;
            }
            
            String zoneId = captureString.substring(
                StringUtils.indexOf(captureString, "+") + 1);
            
            if (StringUtils.indexOf(zoneId, "%") != -1) {

              try {
                URI uriWithZoneId = new URI(zoneId);
                zoneId = uriWithZoneId.getPath();
              }
              catch (URISyntaxException e) {
                return null;
              }
            }
            try {
              captureString = captureString.substring(0, StringUtils
                  .indexOf(captureString, "+"))
                  + "%" + StringUtils.removeStart(zoneId, "%");
            } catch (StringIndexOutOfBoundsException e) {
              return null;
            }
            return captureString;
          }
          
          // zone id may not contain URI gen-delims or sub-delims
          Pattern reIpv6addrz = Pattern.compile(
              "^([\\p{XDigit}\\:]+)%25([^\\:\\/\\?\\#\\[\\]\\@\\!\\$\\&\\'\\(\\)\\*\\+\\,\\;\\=]+)$");
          Matcher mIpv6addrz = reIpv6addrz.matcher(captureString);
          if (mIpv6addrz.matches()) {
            if (mIpv6addrz.groupCount() < 2)
              return captureString;
            String zoneId = mIpv6addrz.group(2);
            try {
              URI uriWithZoneId = new URI(zoneId);
              zoneId = uriWithZoneId.getPath();
            } catch (URISyntaxException e) {
              return captureString;
            }
            return mIpv6addrz.group(1) + "%" + zoneId;

          }
        }
        
        // Windows IPv6 literal hostname: dashes stand for colons.
        if ((fmt == UriFmt.HOSTANDPORT || fmt == UriFmt.HOSTONLY)) {
          if(StringUtils.endsWith(captureString, ".ipv6-literal.net")) {
            captureString = StringUtils.remove(captureString, ".ipv6-literal.net");
            captureString = StringUtils.replace(captureString, "-", ":");
          }
        }

        return captureString;
      }
    }
    
    // miss
    return null;
  }
  
  
  /**
   * Returns the hardware address (also variously known as <em>MAC address</em>, 
   * <em>hardware address</em>, and <em>Ethernet address</em>) for all 
   * network interfaces that are up, except those that are loopback, virtual, or 
   * point-to-point.
   * <p/>
   * The return value is represented as a string with hex-notation, e.g., 
   * "00aabbee1122" (no formatting characters).
   * 
   * @return A list of hardware address <code>String</code>s;
   *         or an empty list if none can be obtained.
   */
  public static List<String> getHardwareAddresses() {
    
    List<String> addrs = Lists.newArrayList();
    
    Enumeration<NetworkInterface> nis;
    try {
      nis = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException e) {
      logger.warn("Unable to enumerate network interfaces. {}", e.getMessage(), e);
      return addrs;
    }

    while (nis != null && nis.hasMoreElements()) {
      NetworkInterface ni = nis.nextElement();
      try {
        if (!ni.isUp() || ni.isPointToPoint() || ni.isVirtual() || ni.isLoopback()) {
          continue;
        }
      } catch (SocketException e) {
        logger.warn("Unable to determine type of network interface: {}", ni, e);
        continue;
      }
      
      try {
        byte[] hwAddr = ni.getHardwareAddress();
        // Hardware address can be null, e.g., when requesting the hardware 
        // address of point-to-point connections (per API docs)
        if (hwAddr != null && hwAddr.length > 0) {
          addrs.add(String.valueOf(Hex.encodeHex(hwAddr)));
        }
      } catch (SocketException e) {
        logger.warn("Unable to obtain hardware address for interface: {}", ni, e);
      }
    }
    
    return addrs;
  }
  
  
  /**
   * Returns the hostname string with the domain stripped off.
   * @param hostname String
   * @return hostname string with the domain stripped off.
   */
  public static String stripDomainOffHostname(String hostname) {
    return StringUtils.substringBefore(hostname, ".");
  }
  
  
  /**
   * <b>Gets this computer's IP address, whilst ignoring loopback addresses.</b>
   * <p/>
   * Returns the address of the local host if it is not a loopback address, otherwise
   * the first non-loopback address found on the network interfaces (IPv4 first).
   * 
   * @return The IP address for this local host, or {@code null} if none found.
   */
  @Nullable
  public static String getIpAddress() {
    
    // first try through well-known java method
    try {
      InetAddress addr = InetAddress.getLocalHost();
      if (!isLoopbackAddress(addr.getHostAddress())) {
        return addr.getHostAddress();
      }
    } catch (UnknownHostException e) {
      logger.debug("Unable to obtain localhost address.", e);
    }    
    
    
    // not successful in getting ip address so far?
    // look through net interfaces and return the FIRST non-loopback address.
    List<String> ips = getAllIpAddresses();
    if (!ips.isEmpty()) {
      return ips.get(0);
    }
    
    return null;
  }
  
  
  /**
   * Gets all non-loopback IP addresses on the local system. 
   * <p/>
   * If there are none, it will retrieve the resolved local host address.
   * 
   * @return a list of IP address strings. All retrievable [distinct] IP addresses for this 
   * machine, ordered by IPV4 first. May be empty but never null.
   * 
   * @see #isLoopbackAddress
   */
  public static List<String> getAllIpAddresses() {
    List<String> ips = getIpAddresses().stream()
      .filter(ip -> !isLoopbackAddress(ip))
      .distinct()
      .sorted(IPV4_FIRST_COMPARATOR)
      .collect(Collectors.toList());
    
    // Get localhost address if still empty.
    if (ips.isEmpty()) {
      try {
        InetAddress addr = InetAddress.getLocalHost();
        ips.add(addr.getHostAddress());
      }
      catch (UnknownHostException e) {
        // don't worry
      }
    }
    
    return ips;
  }
  
  /**
   * Gets all [local] loopback IP addresses on this system, ordered by IPV4 first. 
   * 
   * @return list of IP address strings. May be empty but never null.
   */
  public static List<String> getAllLoopbackIpAddresses() {
    
    return getIpAddresses().stream()
      .filter(NetworkUtils::isLoopbackAddress)
      .distinct()
      .sorted(IPV4_FIRST_COMPARATOR)
      .collect(Collectors.toList());
  }
  

  /**
   * Gets all the IP addresses accessible by each network interface. Logs at debug as it cannot
   * really do anything to recover if this approach fails.
   * 
   * @return set of IP address strings. May be empty but never null or containing nulls.
   */
  private static Set<String> getIpAddresses() {
    Set<String> ips = new LinkedHashSet<>();
    
    try {      
      for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!intf.isUp()) {
          continue;
        }
        
        for (InetAddress ip : Collections.list(intf.getInetAddresses())) {
          ips.add(ip.getHostAddress());
        }
      }
      
    } catch (Throwable t1) {
      logger.debug("Error obtaining network interfaces: " + t1.getMessage(), t1);
      
      try {
        // Fall back to resolving the local hostname.
        String hostname = InetAddress.getLocalHost().getHostName();
        InetAddress[] allAddresses = InetAddress.getAllByName(hostname);
        
        for (InetAddress inetA : allAddresses) {
          ips.add(inetA.getHostAddress());
        }
        
      } catch (Throwable t2) {
        logger.debug("Error obtaining address by hostname: " + t2.getMessage(), t2);
      }
    }
    
    return ips;
  }
  
  
  /**
   * Comparison of two ip address strings.
   * Sorted by IPv4 first.
   * 
   * @return -1 if only left is IPv4, else 0 if both are of same address 
   * family else +1 if only right is IPv4.
   */
  private static final Comparator<? super String> IPV4_FIRST_COMPARATOR = (left, right) -> {
    boolean leftIsV4 = isIpV4Address(left);
    boolean rightIsV4 = isIpV4Address(right);
    if (leftIsV4 == rightIsV4) {
      return 0;
    }
    else if (leftIsV4) {
      return -1;
    }
    else {
      return +1;
    }
  };
  
  
  /**
   * Gets the user home directory. On Windows the {@code USERPROFILE} directory is
   * used instead of {@code user.home} when it exists.
   * 
   * @return Absolute path of the user home directory, or possibly a relative 
   *         path if that is what was specified in {@code user.home}, etc.
   */
  public static String getUserHomeDirectory() {

    String homeDir = System.getProperty("user.home");

    if (SystemUtils.IS_OS_WINDOWS && SystemUtils.isJavaVersionAtLeast(150)) {

      String profileDirPath = System.getenv("USERPROFILE");
      if (StringUtils.isNotEmpty(profileDirPath)) {

        File profileDir = new File(profileDirPath);
        if (profileDir.exists()) {
          // Consists of <drive letter>:<path> of user's local user profile folder.
          homeDir = profileDir.getAbsolutePath();
        }
      }
    }

    return homeDir;
  }
  
  /**
   * Calls {@link #setupHTTPSToIgnoreHostnameAndTrustErrors(SSLContext)} with a new "SSL" SSLContext.
   * <p/>
   * @deprecated please do not use this method, use {@link #getTrustAllSSLSocketFactory} to get a factory
   *             and use that with {@link HttpsURLConnection#setSSLSocketFactory} explicitly.
   * 
   * @throws NoSuchAlgorithmException, KeyManagementException
   */
  @Deprecated
  public static void setupHTTPSToIgnoreHostnameAndTrustErrors() throws NoSuchAlgorithmException, KeyManagementException {
    SSLContext sslctx = getSslContext();
    setupHTTPSToIgnoreHostnameAndTrustErrors(sslctx);
  }

  /**
   * Trusts all hostnames and certificates, but only for connections made from the given packages
   * or classes; all other callers keep the normal checks.
   */
  public static void setupHTTPSToIgnoreHostnameAndTrustErrors(String packageOrClass,
      String... morePackagesAndClasses) throws NoSuchAlgorithmException, KeyManagementException {
    ContextAwareTrustAllManager.getInstance(packageOrClass, morePackagesAndClasses)
        .inject(getSslContext());
  }

  private static SSLContext getSslContext() throws NoSuchAlgorithmException {
    return SSLContext.getInstance("SSL");
  }

  /** 
   * Sets up SSL connection to trust all hostnames and certificates.
   * 
   * @deprecated use {@link #getTrustAllSSLSocketFactory} and {@link #setupHTTPSToIgnoreHostnameAndTrustErrors(HttpsURLConnection)}.
   */
  @Deprecated
  public static void safelySetupHTTPSToIgnoreHostnameAndTrustErrors() {
    try {
      setupHTTPSToIgnoreHostnameAndTrustErrors();
    } catch (GeneralSecurityException e) {
      logger.error("Unable to set up SSL to ignore hostname and trust errors.", e);
    }
  }
  
  /**
   * @deprecated use {@link #getTrustAllSSLSocketFactory} and {@link #setupHTTPSToIgnoreHostnameAndTrustErrors(HttpsURLConnection)}.
   * @throws KeyManagementException
   */
  @Deprecated
  private static void setupHTTPSToIgnoreHostnameAndTrustErrors(SSLContext sslctx) throws KeyManagementException {

    sslctx.init(null, getTrustAllTrustManager(), null);

    // top level SSL object
    HttpsURLConnection.setDefaultSSLSocketFactory(sslctx.getSocketFactory());

    // provide a trust all default hostname verifier
    HttpsURLConnection.setDefaultHostnameVerifier(createTrustAllHostnameVerifier());
  }

  /**
   * Gets an SSLsocketFactory which ignores the certificate errors.
   * <p/>
   * This returns a factory use via {@link HttpsURLConnection#setSSLSocketFactory} as:
   * 
   * <pre>
   * connection.setSSLSocketFactory(sslSocketFactory);
   * </pre>
   * 
   * @throws NoSuchAlgorithmException, KeyManagementException
   */
  public static SSLSocketFactory getTrustAllSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
    SSLContext sslctx = getSslContext();
    sslctx.init(null, getTrustAllTrustManager(), null);
    return sslctx.getSocketFactory();
  }
  
  public static void setupHTTPSToIgnoreHostnameAndTrustErrors(HttpsURLConnection conn) throws NoSuchAlgorithmException, KeyManagementException {
    conn.setSSLSocketFactory(getTrustAllSSLSocketFactory());
    conn.setHostnameVerifier(createTrustAllHostnameVerifier());
  }

  /**
   * Gets an array of TrustManagers that do not validate certificates. Use with caution.
   * 
   * @return a trust manager that does not validate certificates
   */
  public static TrustManager[] getTrustAllTrustManager() {
    return new X509TrustManager[] {
      new TrustAllTrustManager()
    };
  }
  
  /**
   * @return a hostname verifier that accepts any host
   */
  public static HostnameVerifier createTrustAllHostnameVerifier() {
    return new TrustAllHostnameVerifier();
  }
  
  /**
   * A trust manager that does not validate certificate chains.
   * <p/>
   * 
   * <b>****************************************************************************************</b><br/>
   * <b>**** DO NOT MAKE THIS PUBLIC UNLESS YOU UNDERSTAND THE DANGERS OF USING THIS CLASS ****</b><br/>
   * <b>****************************************************************************************</b>
   * 
   */
  protected static class TrustAllTrustManager implements X509TrustManager {
    
    @Override
    @Nullable
    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
      // do nothing, a.k.a. trust all
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
      // do nothing, a.k.a. trust all
    }
  }
  
  /**
   * A hostname verifier that does not really verify anything. Use with caution.
   * <p/>
   * 
   * <b>****************************************************************************************</b><br/>
   * <b>**** DO NOT MAKE THIS PUBLIC UNLESS YOU UNDERSTAND THE DANGERS OF USING THIS CLASS ****</b><br/>
   * <b>****************************************************************************************</b>
   * 
   */
  protected static class TrustAllHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
      return true; // trust everything, a.k.a. do nothing
    }
  }
  
  
  ///
  /// [IP ADDRESS] RELATED ROUTINES
  ///
  
  private static final Pattern REGEX_IP_ADDRESS = Pattern.compile("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b");
  
  /**
   * @param ip address as a string
   * 
   * @return {@code true} if IP address is IPv4, else {@code false}.
   * 
   * @see #isIpAddress
   * @see #isIpV6Address
   */
  public static boolean isIpV4Address(@Nullable String ip) {
    // IP can have a port number to the right of it, which we chop off
    ip = StringUtils.substringBefore(StringUtils.trimToNull(ip), ":");
    
    return ip != null && REGEX_IP_ADDRESS.matcher(ip).matches();
  }
  
  /**
   * @param ip address as a string
   * 
   * @return {@code true} if the address can be parsed as an IPv6 address, else {@code false}.
   * 
   * @see #isIpAddress
   * @see #isIpV4Address
   */
  public static boolean isIpV6Address(@Nullable String ip) {
    InetAddress addr = constructInetAddressFromIPv6Format(ip);
    return addr != null;
  }
  
  /**
   * Tests if a string might contain an IPV6 address.
   * @param ip as a string
   * @return {@code true} if possibly containing an IPV6 formatted address.
   */
  static boolean isPossibleIPv6Address(@Nullable String ip) {
    if (ip == null) {
      return false;
    }
    
    return (ip.contains(":") && ip.length() >= 3); 
  }
  
  /**
   * Is an IPv6 address an FE80: link local address.
   * 
   * @param ip as a string
   * @return {@code boolean}.
   */
  public static boolean isLinkLocalIPv6Address(String ip) {
    return     isPossibleIPv6Address(ip)
           && StringUtils.left(ip, 5).toLowerCase().equals("fe80:"); // NB: may have a zone identifier suffix.
  }
  
  /**
   * Is an IPV6 loopback address, e.g. ::1 or 0::1, ignoring any zone identifier suffix.
   *
   * @param ip the ip
   * @return {@code boolean}.
   */
  public static boolean isLoopbackIPv6Address(@Nullable String ip) {
    return     isPossibleIPv6Address(ip) 
           && StringUtils.lowerCase(ip).matches("(fe80)?[:0]+(000)?1([%].*)?");
  }
  
  
  /**
   * @param ip address as a string
   * 
   * @return {@code true} if IP address is of either IPv4 or IPv6, else {@code false}.
   * 
   * @see #isIpV6Address
   * @see #isIpV4Address
   */
  public static boolean isIpAddress(@Nullable String ip) {
    return isIpV4Address(ip) || isIpV6Address(ip);
  }
  
  
  public static boolean isLoopbackIPv4Address(@Nullable String ip) {
    return StringUtils.trimToEmpty(ip).startsWith("127.") && isIpV4Address(ip);
  }
  
  
  /**
   * @param ip address as a string
   * @return {@code true} if the address is an IPv4 or IPv6 loopback address.
   */
  public static boolean isLoopbackAddress(@Nullable String ip) {
    return isLoopbackIPv4Address(ip) || isLoopbackIPv6Address(ip);
  }
  
  
  /**
   * Normalizes an IP address string.
   *
   * @param ip address as a string
   * @return normalized IP address if recognised format else {@code null} 
   *   <li> IPv4: IP format as in: 1.2.3.4, with any port removed
   *   <li> IPv6: as returned by {@link InetAddress#getHostAddress()}, e.g. 2001:db8:0:0:0:0:1428:57ab
   *   
   */
  @Nullable
  public static String normalizeIpAddress(String ip) {
    ip = StringUtils.trimToEmpty(ip);
    
    if (isIpV4Address(ip))
      // chop off port, if any:
      return StringUtils.substringBefore(ip, ":");
    
    InetAddress addr = constructInetAddressFromIPv6Format(ip);
    if (addr != null) {
      return addr.getHostAddress();
    }
    
    return null;
  }
  
  /**
   * See {@link #normalizeIpAddress} for IPv6 formatting rules.
   * {@code InetAddress.getAllByName} examines its hostname argument to determine
   * whether it is a hostname or an IP address literal string. An IP address literal 
   * string is either in the form of a 4-part IPv4 literal address string (such as
   * “1.2.3.4”) or in an IPv6 address string in square brackets (such as 
   * “[2001:0DB8:0000:0000:0000:0000:1428:57AB]”
   * 
   * @param ip address, with no checking of validity performed
   * @return the converted InetAddress, or {@code null} if it cannot be converted.
   */
  @Nullable
  private static InetAddress constructInetAddressFromIPv6Format(@Nullable String ip) {
    ip = StringUtils.trimToNull(ip);

    if (!isPossibleIPv6Address(ip))
      return null;

    String host;
    if ((ip.charAt(0) == '[') && (ip.charAt(ip.length() - 1) == ']')) {
      host = ip;
    }
    else {
      host = "[" + ip + "]";
    }
    
    // Strip any zone identifier suffix
    int pos;
    if ((pos = host.indexOf("%")) != -1) {
      host = host.substring(0, pos) + "]";
    }
    
    try {
      InetAddress[] addresses = InetAddress.getAllByName(host);
      
      if (addresses.length <= 0) {
        return null;
      }
      
      return addresses[0];
    } catch (Throwable t) {
      logger.debug("error converting ipv6 address: "  + host + ". " + t.getMessage(), t);
      return null;
    }
  }
 
  /**
   * Get the other hostname or IP address for the passed in address. 
   * If the address is a hostname, it will be converted to an IP and this will be returned.
   * If the address is an IP it will be converted to a hostname and this will be returned.
   * If the address is not possible to convert then {@code null} will be returned.
   * 
   * @param hostnameOrIp address
   * @return the other hostname or IP address for the passed in address.
   */
  @Nullable
  public static String fetchCorrespondingHostnameOrIpV4Address(String hostnameOrIp) {
    
    // check to see if this is an IP address
    // caution: we only expect to be getting hostnames or IPV4 addresses here !!
    boolean isIpAddress = isIpV4Address(hostnameOrIp) || isIpV6Address(hostnameOrIp);
    
    try {
      return isIpAddress 
          ? Inet4Address.getByName(hostnameOrIp).getHostName() 
              : Inet4Address.getByName(hostnameOrIp).getHostAddress();
    } catch (UnknownHostException e) {
      logger.error("Unable to resolve "+hostnameOrIp+" to a corresponding IPv4 address or hostname");
    }

    return null;
  }
 
  
  ///
  /// [DOMAIN AND USERNAME RELATED ROUTINES]
  ///
  
  /** Domain prefix before a backslash */ 
  private static final Pattern REGEX_STRIP_WIN_DOMAIN_PREFIX = Pattern.compile("[^\\\\]+?\\\\(.+)");
  
  /** Domain suffix after an @ */ 
  private static final Pattern REGEX_STRIP_AT_DOMAIN_SUFFIX = Pattern.compile("([^@]+?)@.*");
  
  /** 
   * Strips the domain string from the username if it can be determined.
   * Method will attempt to strip off domain even if not sure it exists.
   * <p/>
   * This method handles windows domain style prefix like DOMAIN\\user
   * and suffix like user@domain.
   * 
   * @param username String
   * @return username with the windows/@ domain string removed, if it 
   *         can be determined by the function.
   */
  public static String stripDomainOffUsername(String username) {
    
    if (username.indexOf('\\') < 0 && username.indexOf('@') < 0) {
      return username;
    }
    
    String strippedUser = username;
    
    // first chop off any prefixed domain
    Matcher matcher = REGEX_STRIP_WIN_DOMAIN_PREFIX.matcher(strippedUser);
    if (matcher.find()) {
      strippedUser = matcher.group(1);
    }
    
    // Then chop off any suffixed domain now remaining
    matcher = REGEX_STRIP_AT_DOMAIN_SUFFIX.matcher(strippedUser);
    if (matcher.find()) {
      // 1st group from the regex, which specifies no @ before the domain part 
      strippedUser = matcher.group(1); 
    }
    
    return strippedUser;
  }

  /**
   * Fetch a user's domain: the part after the last @.
   * If there is no @, the username is returned unchanged.
   * 
   * @param username without whitespace.
   * @return domain for this username.
   * 
   * @see #stripDomainOffUsername
   */
  public static String getDomainOfUsername(String username) {

    if (!StringUtils.contains(username, "@")) {
      return username;
    }

    if (username.indexOf('\\') < 0 && username.indexOf('@') < 0) {
      return username;
    }

    return StringUtils.substringAfterLast(username, "@");
  }
  

  ///
  /// [FILENAME VALIDATION ROUTINES]
  ///
  
  /** Match a valid Windows filename (unspecified file system):
   *  not a reserved device name, no invalid characters, and the last char
   *  is not a dot or space.
   */
  private static final Pattern REGEX_VALID_FILENAME_WIN = Pattern.compile(
    "# Match a valid Windows filename (unspecified file system).          \n" +  
    "^                                # Anchor to start of string.        \n" +
    "(?!                              # Assert filename is not: CON, PRN, \n" +
    "  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n" +
    "    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n" +
    "    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n" +
    "  )                              # LPT6, LPT7, LPT8, and LPT9...     \n" +
    "  (?:\\.[^.]*)?                  # followed by optional extension    \n" +
    "  $                              # and end of string                 \n" +
    ")                                # End negative lookahead assertion. \n" +
    "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n" +
    "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n" +
    "$                                # Anchor to end of string.            ",
    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.COMMENTS);
  
  public static boolean isValidFileNameWin(String filename) {
    Matcher matcher = REGEX_VALID_FILENAME_WIN.matcher(filename);
    return matcher.matches();
  }
  
}

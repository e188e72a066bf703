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

    private static final Logger                    logger                   = LoggerFactory.getLogger(NetworkUtils.class);
    private static final Pattern                   REGEX_IP_ADDRESS               = Pattern.compile("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b");
    private static final Pattern                   REGEX_STRIP_WIN_DOMAIN_PREFIX  = Pattern.compile("[^\\\\]+?\\\\(.+)");
    private static final Pattern                   REGEX_STRIP_AT_DOMAIN_SUFFIX   = Pattern.compile("([^@]+?)@.*");
    private static final Pattern                   REGEX_VALID_FILENAME_WIN       = Pattern.compile(
      "# Match a valid Windows filename (unspecified file system).          \n"
        + "^                                # Anchor to start of string.        \n"
        + "(?!                              # Assert filename is not: CON, PRN, \n"
        + "  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n"
        + "    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n"
        + "    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n"
        + "  )                              # LPT6, LPT7, LPT8, and LPT9...     \n"
        + "  (?:\\.[^.]*)?                  # followed by optional extension    \n"
        + "  $                              # and end of string                 \n"
        + ")                                # End negative lookahead assertion. \n"
        + "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n"
        + "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n"
        + "$                                # Anchor to end of string.            ",
      Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Comparator<? super String> IPV4_FIRST_COMPARATOR     = (left, right) -> {
        boolean leftIsV4 = isIpV4Address(left);
        boolean rightIsV4 = isIpV4Address(right);
        if (leftIsV4 == rightIsV4) {
            return 0;
        } else if (leftIsV4) {
            return -1;
        }
        return 1;
    };

    private NetworkUtils() {
        //Not meant to instantiated.
    }

    public static boolean isIpV4Address(@Nullable String ip) {
        // works with formats such as 10.0.94.85:122
        ip = StringUtils.substringBefore(StringUtils.trimToNull(ip), ":");
        return ip != null && REGEX_IP_ADDRESS.matcher(ip).matches();
    }

    public static boolean isIpV6Address(@Nullable String ip) {
        final InetAddress a = constructInetAddressFromIPv6Format(ip);
        return (a != null);
    }

    static boolean isPossibleIPv6Address(@Nullable String ip) {
        return ip != null && ip.contains(":") && ip.length() >= 3;
    }

    /**
     * Includes any IPv6 address starting with (fe80:), for example:
     *
     * <pre>
     * fe80:0:0:0:0:0:0:1%lo<br />
     * </pre>
     *
     * Will always return FALSE if an IP address is provided in IPv4 format.
     *
     * @param ip IPv6 address
     * @return TRUE if IPV6, not an IPv4 address, and link-local, i.e. starting with (fe80:).
     */
    public static boolean isLinkLocalIPv6Address(String ip) {
        return isPossibleIPv6Address(ip) && (StringUtils.left(ip, 5)).equalsIgnoreCase("fe80:");
    }

    /**
     * Includes any of the following IPv6 loopback formats:
     *
     * <pre>
     * fe80:0:0:0:0:0:0:1%lo<br />
     * ::1<br />
     * </pre>
     *
     * Also matches any (%scope) suffix.
     *
     * @param ip IPv6 address (can be null)
     * @return TRUE if IPV6, not an IPv4 address, and a loopback address. FALSE if null.
     */
    public static boolean isLoopbackIPv6Address(@Nullable String ip) {
        return isPossibleIPv6Address(ip) && StringUtils.lowerCase(ip).matches("(fe80)?[:0]+(000)?1(%.*)?");
    }
    public static boolean isIpAddress(@Nullable String ip) {
        return (isIpV4Address(ip) || isIpV6Address(ip));
    }

    public static boolean isLoopbackIPv4Address(@Nullable String ip) {
        return "127.0.0.1".equals(StringUtils.trimToEmpty(ip));
    }

    public static boolean isLoopbackAddress(@Nullable String ip) {
        return isLoopbackIPv4Address(ip) || isLoopbackIPv6Address(ip);
    }

    /**
     * Tries to determine if the provided IP address is a valid client session.
     *
     * @param ipAddress the IP address to check, may be null
     * @return true if the IP address appears to be a possible client session address, false
     *          if null or definitely not a client session address
     */
    public static boolean isValidClientSessionIpAddress(@Nullable String ipAddress) {
        ipAddress = StringUtils.trimToNull(ipAddress);
        if (ipAddress == null) {
            return false;
        }
        try {
            // accepts ipv4 and ipv6 addresses, but as literals, doesn't do a lookup
            InetAddress address = InetAddress.ofLiteral(ipAddress);
            return !(address.isLinkLocalAddress() || address.isLoopbackAddress() || address.isMulticastAddress());
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }


    /**
     * Normalizes an IPv4 address (without port) or an IPv6 address (without brackets or scope id).
     * @return normalized IP address, or null if it is neither an IPv4 nor an IPv6 address
     */
    public static @Nullable String normalizeIpAddress (String ip) {
        ip = StringUtils.trimToEmpty(ip);
        //quick test for IPv4
        if (isIpV4Address(ip)) {
            // strip off port, if exists
            return StringUtils.substringBefore(ip, ":");
        }

        InetAddress a = constructInetAddressFromIPv6Format(ip);
        if (a != null) {
            return a.getHostAddress();
        }
        return null;
    }

    private static @Nullable InetAddress constructInetAddressFromIPv6Format(@Nullable String ip) {
        ip = StringUtils.trimToNull(ip);
        if (!isPossibleIPv6Address(ip)) {
            return null;
        }
        String host;

        // bracket the address so that it is only parsed as an IPv6 literal
        if (ip.charAt(0) == '[' && ip.charAt(ip.length() - 1) == ']') {
            host = ip;
        }
        else {
            host = "[" + ip + "]";
        }
        int pos;
        // ::1%1 Style Scope Identifier (IPv6 only)
        if ((pos = host.indexOf('%')) != -1) {
            host = host.substring(0, pos) + "]";
        }
        try {
            InetAddress[] a = InetAddress.getAllByName(host);
            if (a.length <= 0) {
                return null;
            }
            return a[0];
        }
        catch (Throwable t) {
            logger.debug("error converting ipv6 address: {}. {}",host,t.getMessage(),t);
        }
        return null;
    }


    /**
     * Takes a possible IP address or hostname as a String and attempts to resolve it with a corresponding IPv4 address or hostname via a network call.
     *
     * @param hostnameOrIp
     *            the hostname or IP address to be converted
     * @return Corresponding IPv4 address or hostname equivalent to hostnameOrIp. Null is returned if OS cannot resolve hostnameOrIp.
     */
    @Nullable
    public static String fetchCorrespondingHostnameOrIpV4Address(final String hostnameOrIp) {

        // check whether hostnameOrIp is an IPv4 or IPv6 address
        boolean isIpAddress = (isIpV4Address(hostnameOrIp) || isIpV6Address(hostnameOrIp));

        try {
            // Lookup via OS: hostname for an IP address, address for a hostname
            return (isIpAddress ? Inet4Address.getByName(hostnameOrIp).getHostName() : Inet4Address.getByName(hostnameOrIp).getHostAddress());
        }
        catch (UnknownHostException e) {
            logger.error("Unable to resolve {} to a corresponding IPv4 address or hostname", hostnameOrIp);
            return null;
        }

    }

    @Deprecated
    public static void safelySetupHTTPSToIgnoreHostnameAndTrustErrors(){
        try {
            NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors();
        } catch (GeneralSecurityException exception){
            logger.error("Unable customize SSL error handling", exception);
        }
    }

    public static void safelySetupHTTPSToIgnoreHostnameAndTrustErrors(String packageOrClass,
      String... morePackagesAndClasses){
        try {
            NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(packageOrClass, morePackagesAndClasses);
        } catch (GeneralSecurityException exception){
            logger.error("Unable customize SSL error handling", exception);
        }
    }

    /**
     * Uses default algorithm(SSL) for creating an SSLContext instance
     *
     * @throws NoSuchAlgorithmException if SSL is not found, should never happen
     * @throws KeyManagementException if SslContext initialization failed
     *
     * @see SSLContext
     */
    @Deprecated
    public static void setupHTTPSToIgnoreHostnameAndTrustErrors() throws NoSuchAlgorithmException, KeyManagementException {
        setupHTTPSToIgnoreHostnameAndTrustErrors(getSslContext());
    }

    @Deprecated
    public static void setupHTTPSToIgnoreHostnameAndTrustErrors(SSLContext sslContext) throws KeyManagementException {
        ContextAwareTrustAllManager.getInstance().inject(sslContext);
    }

    public static void setupHTTPSToIgnoreHostnameAndTrustErrors(String packageOrClass,
      String... morePackagesAndClasses) throws NoSuchAlgorithmException, KeyManagementException{
        ContextAwareTrustAllManager.getInstance(packageOrClass, morePackagesAndClasses)
          .inject(getSslContext());
    }

    /**
     * Uses default algorithm(SSL) for creating an SSLContext instance
     *
     * @return SSLContext instance with provided protocol
     * @throws NoSuchAlgorithmException if SSL is not found, should never happen
     *
     * @see SSLContext
     */
    private static SSLContext getSslContext() throws NoSuchAlgorithmException {
        return SSLContext.getInstance("SSL");
    }

    /**
     * Set {@link javax.net.ssl.SSLSocketFactory} and {@link javax.net.ssl.HostnameVerifier} for provided HttpsURLConnection
     *
     * @param conn the HttpsURLConnection object to set up
     */
    public static void setupHTTPSToIgnoreHostnameAndTrustErrors(final HttpsURLConnection conn)
            throws NoSuchAlgorithmException, KeyManagementException {
        conn.setSSLSocketFactory(getTrustAllSSLSocketFactory());
        conn.setHostnameVerifier(createTrustAllHostnameVerifier());
    }

    /**
     * Create a {@link javax.net.ssl.SSLSocketFactory}, that trust any certificate list
     *
     * @return the SSLSocketFactory object
     */
    public static SSLSocketFactory getTrustAllSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslctx = getSslContext();
        sslctx.init(null, getTrustAllTrustManager(), null);
        return sslctx.getSocketFactory();
    }

    /**
     * Create an array that only contain our TrustAllTrustManager, but will trust any certificate list
     *
     * @return the TrustAllTrustManager array object
     */
    public static TrustManager[] getTrustAllTrustManager() {
        final X509TrustManager[] trustAllCerts = {new TrustAllTrustManager()};
        return trustAllCerts;
    }


    /**
     * Create a {@link javax.net.ssl.HostnameVerifier}, that trust any host name.
     *
     * @return the HostnameVerifier object
     */
    public static HostnameVerifier createTrustAllHostnameVerifier() {
        return new TrustAllHostnameVerifier();
    }

    /**
     * Get the computer name for the machine we're running on. For example, on a Windows PC with a computer name of "WKSTN-1234", this would return
     *  "WKSTN-1234".
     *
     * @return the computer or null if no computer name can be resolved
     */
    @Nullable
    public static String getComputerName() {
        String hostname = null;
        try {
            InetAddress address = InetAddress.getLocalHost();
            hostname = address.getHostName();
        } catch (UnknownHostException noIpAddrException) {
            logger.debug("Cannot get hostname because name not resolvable: {}", String.valueOf(noIpAddrException));
        }
        if (StringUtils.isBlank(hostname) && SystemUtils.IS_OS_UNIX) {
            StringBuffer stdout = new StringBuffer();
            StringBuffer stderr = new StringBuffer();
            try {
                int status = ProcessUtils.execAndGetOutput(new String[]{"hostname"}, stdout, stderr);
                if (status == 0) {
                    logger.debug("hostname returned: {}", stdout);
                    List<String> lines = CharStreams.readLines(new StringReader(stdout.toString()));
                    if (!lines.isEmpty()) {
                        hostname = lines.getFirst().trim();
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to get hostname by running hostname command", e);
            }
        }

        //Windows specific
        if (StringUtils.isBlank(hostname)) {
            hostname = System.getenv("COMPUTERNAME");
        }

        //No hostname found, so try HOSTNAME env
        if (StringUtils.isBlank(hostname)) {
            hostname = System.getenv("HOSTNAME");
        }
        return hostname;
    }

    public static Optional<String> getLocalHostHardwareAddress() {
        try {
            NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());

            if (network == null) {
                logger.warn("Unable to determine interface for local host");
            } else {
                byte[] hardwareAddress = network.getHardwareAddress();

                if (hardwareAddress != null) {
                    String mac = String.valueOf(Hex.encodeHex(hardwareAddress));
                    return Optional.of(mac);
                } else {
                    logger.warn("Unable to determine network hardware address for local host");
                }
            }
        } catch (UnknownHostException uhe) {
            logger.warn("Unable to determine interface for local host", uhe);
        } catch (SocketException se) {
            logger.warn("Error determining network hardware address", se);
        }
        return Optional.empty();
    }

    //not meant to be exposed publicly
    private enum UriFmt {
        BRACKETEDIPV6(1),
        BAREIPV6(2),
        HOSTANDPORT(3),
        HOSTONLY(4);
        private final int value;

        UriFmt(int value) {
            this.value = value;
        }
    }

    public enum PhysicalId {
        NET("net://"),
        IPP("https://");

        private final String scheme;

        PhysicalId(String scheme) {
            this.scheme = scheme;
        }

        public String getScheme() {
            return scheme;
        }
    }

    protected static class TrustAllTrustManager implements X509TrustManager {

        @Override
        @Nullable
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
        }
    }

    protected static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Validates raw hostname format and formats IP6 Address if result is IP6 host. Only supports net and https prefixes
     * @return String hostname only, or IP6 Address (with any scope id), or null if none found
     */
    public static @Nullable String getHostFromUri(final @Nullable String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }

        String filteredStr = str;
        String scheme = PhysicalId.NET.getScheme(); //fallback host format
        if (str.contains(PhysicalId.IPP.getScheme())) { //special handling for https:// format
            scheme = PhysicalId.IPP.getScheme();
            filteredStr = StringUtils.substring(str, StringUtils.indexOf(str, scheme));

        }
        return getHostFromUri(filteredStr, scheme);
    }

    /**
     * @return String hostname only, or IP6 Address (with any scope id), or null if none found
     */
    public static @Nullable String getHostFromUri(String str,
                                         final String scheme
                                         ) {

        String uri = str;
        //Handle appropriate scheme prefix
        if (!StringUtils.isBlank(scheme)) {
            if (!(StringUtils.startsWith(uri,scheme))) {
                return null;
            }
            //Strip scheme
            uri = StringUtils.removeStart(uri,scheme);
        }

        //Validate and extract authority section of URI without optional auth section
        final int firstSlash = StringUtils.indexOf(uri,"/");
        uri = uri.substring(0, ((firstSlash > 0) ? firstSlash : uri.length()));
        final int firstAt = StringUtils.indexOf(uri,"@");
        try {
            uri = uri.substring(((firstAt < 0) ? 0 : firstAt + 1));
        } catch (StringIndexOutOfBoundsException e) {
            return null;
        }

        final Pattern reHostCapture = Pattern.compile(
                "^(?:\\[([^\\]]*)\\].*)|"  // Enclosed in brackets such as [host], [v#.host] [v#.host+scopeId], [v#.+scopeId], [v#.scopeId]
                + "((?:[\\p{XDigit}]{0,4}:){2,7}[^:]*)|" // (Scopeless) IP6 Address, no brackets or scope id
                + "(?:([^:]+):[^:]+)|" // Bare hostname or IPv4 address with port and no scope id
                + "(?:([^\\[\\]:]+))$"   // Bare hostname or IpV4 address with no port or scope id
        );

        Matcher mHostCapture = reHostCapture.matcher(uri);
        if (mHostCapture.matches()) {
            for (UriFmt uriFmt : UriFmt.values()) {
                String captureString = mHostCapture.group(uriFmt.value);
                if (null == captureString) {
                    continue; // did not match e.g. BRACKETEDIPV6 but might match BAREIPV6
                }

                //Needs further processing to determine scopeId.
                if (uriFmt == UriFmt.BRACKETEDIPV6) {
                    //Matches a v#. prefix
                    if (Pattern.compile("^v\\p{XDigit}\\..*").matcher(captureString).matches()) {
                        try {
                            captureString = captureString.substring(StringUtils.indexOf(captureString, ".") + 1);
                        } catch (StringIndexOutOfBoundsException e) {
                            return null;
                        }
                        if (StringUtils.indexOf(captureString,"+") == -1 || StringUtils.indexOf(captureString,"+") == captureString.length()) {
                            return null;
                        }
                        //The scopeId follows the '+'
                        String zoneId = captureString.substring(StringUtils.indexOf(captureString,"+") + 1);
                        if (StringUtils.indexOf(zoneId,"%") != -1) {
                            try {
                                /*
                                 * Correctly decoding dependent upon "path" in scenario when scopeId = %25scope, for example
                                 * URI of tcp://[fe80::1%25link1]:38243.
                                 */
                                zoneId = new URI(zoneId).getPath(); // decode URI in to a hostname, or error.. (cannot contain platform dependent fragments such as %0 e.g. eth0, etc.)
                            } catch (URISyntaxException e) {
                                return null;
                            }
                        }
                        try {
                            captureString = captureString.substring(0, StringUtils.indexOf(captureString,"+")) + "%" + StringUtils.removeStart(zoneId, "%");
                            return captureString;
                        } catch (StringIndexOutOfBoundsException e) {
                            return null;
                        }
                    }
                    /*
                     * Normalization step: decode a %25 encoded scope identifier and join it to the address with '%'.
                     */
                    final Pattern reIpv6addrz = Pattern.compile("^([\\p{XDigit}\\:]+)%25([^\\:\\/\\?\\#\\[\\]\\@\\!\\$\\&\\'\\(\\)\\*\\+\\,\\;\\=]+)$"); // host unreserved chars := ALPHA DIGIT "-" / "." / "_" / "~" to be further validated

                    Matcher mIpv6addrz = reIpv6addrz.matcher(captureString);
                    if (mIpv6addrz.matches()) {
                        if (mIpv6addrz.groupCount() < 2) {
                            return captureString; // IPv6 address has no scope identifier
                        }

                        String zoneId = mIpv6addrz.group(2);
                        try {
                            zoneId = new URI(zoneId).getPath(); // decode URI in to a hostname, or error.. (cannot contain platform dependent fragments such as %0 e.g. eth0, etc.)
                        } catch (URISyntaxException e) {
                            return captureString;
                        }
                        return mIpv6addrz.group(1) + "%" + zoneId;
                    } else {
                        return captureString;
                    }
                }

                //Convert .ipv6-literal.net host names to IPv6 address format
                if ((uriFmt == UriFmt.HOSTANDPORT || uriFmt == UriFmt.HOSTONLY)
                        && StringUtils.endsWith(captureString, ".ipv6-literal.net")) {
                    captureString = StringUtils.remove(captureString, ".ipv6-literal.net");
                    captureString = StringUtils.replace(captureString, "-", ":");
                }
                return captureString;
            }
        }
        return null;
    }

    /**
     * Returns all hardware addresses of interfaces that are up and not loopback, point-to-point, or virtual. The address is returned as a
     * hexadecimal string without any separators. This means that it will be difficult to differentiate MAC Addresses (six
     * bytes) from InfinityBand (twenty bytes). Additionally, some operating systems fail to obtain the MAC addresses of
     * their interfaces unless you are running as root/administrator.
     *
     * @return A list of strings containing all discovered Network Interface Hardware Addresses (aka MAC Address in Ethernet networks).
     */
    public static List<String> getHardwareAddresses() {
        final List<String> addrs = Lists.newArrayList();
        Enumeration<NetworkInterface> nis;

        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            logger.warn("Unable to enumerate network interfaces. {}", e.getMessage(), e);
            return addrs;
        }

        while (nis != null && nis.hasMoreElements()) {
            final NetworkInterface ni = nis.nextElement();
            try {
                if (!ni.isUp() || ni.isPointToPoint() || ni.isVirtual() || ni.isLoopback()) {
                    continue;
                }
            } catch (SocketException e) {
                logger.warn("Unable to determine type of network interface: {}", ni, e);
                continue;
            }
            try {
                final byte[] hwAddr = ni.getHardwareAddress();
                if (hwAddr != null && hwAddr.length > 0) {
                    addrs.add(String.valueOf(Hex.encodeHex(hwAddr)));
                }
            } catch (SocketException e) {
                logger.warn("Unable to obtain hardware address for interface: {}", ni, e);
            }
        }
        return addrs;
    }

    public static String stripDomainOffHostname(final String hostname) {
        return StringUtils.substringBefore(hostname, ".");
    }

    /**
     * "Best guess" method.
     *
     * @return first, non-loopback ip address to represent the local machine's _main_ ip address (this first through the list returned by "getAllIpAddresses").
     */
    @Nullable
    public static String getIpAddress(){
        try {
            InetAddress addr = InetAddress.getLocalHost();
            if (!isLoopbackAddress(addr.getHostAddress())) {
                return addr.getHostAddress();
            }
        }
        catch(UnknownHostException e){
            logger.debug("Unable to obtain localhost address.", e);
        }

        //Fall back to the first non-loopback address
        final List<String> ips = getAllIpAddresses();
        if (!ips.isEmpty()) {
            return ips.getFirst();
        }
        return null;
    }

    /**
     * Returns all ip addresses for this machine, with IpV4 addresses ahead of IpV6 addresses.
     */
    public static List<String> getAllIpAddresses(){
        List<String> ips = getIpAddresses().stream().filter(ip -> !isLoopbackAddress(ip)).distinct().sorted(IPV4_FIRST_COMPARATOR)
          .collect(Collectors.toList());
        if (ips.isEmpty()) {
            try {
                InetAddress addr = InetAddress.getLocalHost();
                ips.add(addr.getHostAddress());
            }
            catch(UnknownHostException e){
                //ignore
            }
        }
        return ips;
    }
    /**
     * Returns all loopback ip addresses for this machine, with IpV4 addresses ahead of IpV6 addresses.
     */
    public static List<String> getAllLoopbackIpAddresses() {
        return getIpAddresses().stream().filter(NetworkUtils::isLoopbackAddress).distinct().sorted(IPV4_FIRST_COMPARATOR).collect(Collectors.toList());
    }

    private static Set<String> getIpAddresses() {
        Set<String> ips = new LinkedHashSet<>();
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isUp()) {
                    for (InetAddress ip : java.util.Collections.list(intf.getInetAddresses())) {
                        ips.add(ip.getHostAddress());
                    }
                }
            }
        } catch (Throwable t1) {
            logger.debug("Error obtaining network interfaces: {}", t1.getMessage(), t1);
            try {
                String hostname = InetAddress.getLocalHost().getHostName();
                InetAddress[] allAddresses = InetAddress.getAllByName(hostname);
                for (InetAddress inetA : allAddresses) {
                    ips.add(inetA.getHostAddress());
                }
            } catch (Throwable t2) {
                logger.debug("Error obtaining address by hostname: {}", t2.getMessage(), t2);
            }
        }
        return ips;
    }

    /**
     * On Windows, uses the USERPROFILE directory if it exists; otherwise falls back to
     * "user.home" as the user's home directory.
     * @return best guess for the user's home directory
     */
    public static String getUserHomeDirectory() {
        String homeDir = System.getProperty("user.home");
        if (SystemUtils.IS_OS_WINDOWS && SystemUtils.isJavaVersionAtLeast(150)) {
            String profileDirPath = System.getenv("USERPROFILE");
            if (StringUtils.isNotEmpty(profileDirPath)) {
                File profileDir = new File(profileDirPath);
                if (profileDir.exists()) {
                    homeDir = profileDir.getAbsolutePath();
                }
            }
        }
        return homeDir;
    }

    public static boolean isValidFileNameWin(String filename) {
        Matcher matcher = REGEX_VALID_FILENAME_WIN.matcher(filename);
        return matcher.matches();
    }

    /**
     * Strips a Windows domain prefix (DOMAIN\\user) and/or an @domain suffix (user@domain) off a username.
     */
    public static String stripDomainOffUsername(String username) {
        if ((username.indexOf('\\') < 0)
            && (username.indexOf('@') < 0)) {
            return username;
        }

        String strippedUser = username;

        Matcher matcher = REGEX_STRIP_WIN_DOMAIN_PREFIX.matcher(strippedUser);
        if (matcher.find()) {
            strippedUser = matcher.group(1);
        }

        matcher = REGEX_STRIP_AT_DOMAIN_SUFFIX.matcher(strippedUser);
        if (matcher.find()) {
            strippedUser = matcher.group(1);
        }

        return strippedUser;
    }

    /**
     * Returns the domain after the last '@' of a UPN style username, or the username unchanged if it has no '@'.
     */
    public static String getDomainOfUsername(String username) {
        if ( !StringUtils.contains(username, "@")) {
            return username;
        }

        if ((username.indexOf('\\') < 0)
            && (username.indexOf('@') < 0)) {
            return username; // no domain, just NT4/SAM account name style username
        }

        // If UPN, return the domain after the last '@'
        return StringUtils.substringAfterLast(username, "@");
    }
}

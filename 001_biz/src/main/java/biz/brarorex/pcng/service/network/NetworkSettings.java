/*
 * Builds HTTP proxy settings from config and supplies proxy credentials through a process-wide
 * default Authenticator installed in the constructor. getProxy reads the address and port and,
 * when both are usable, stores or removes the credentials for that address in a shared map. The
 * authenticator later answers proxy challenges by looking up the challenging host and port in that
 * map. Credentials for a proxy therefore exist only after getProxy has run with that proxy
 * configured, while getProxyConfig just snapshots the four settings without touching the map.
 */
package biz.brarorex.pcng.service.network;

import biz.brarorex.pcng.service.ConfigManager;

import com.google.common.base.MoreObjects;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages network connections for various needs.
 */
@Component
public class NetworkSettings {

    private final ConfigManager configManager;
    /**
     * A concurrent map, because the authenticator reads it during connections while getProxy may
     * be writing it at the same time.
     */
    private final Map<InetSocketAddress, PasswordAuthentication> proxyAuthenticationMap = new ConcurrentHashMap<>();

    @Autowired
    public NetworkSettings(ConfigManager configManager) {
        this.configManager = configManager;
        // Replaces the JVM-wide default, so every connection in the process that asks for
        // authentication goes through this authenticator.
        Authenticator.setDefault(defaultAuthenticator());
    }

    private Authenticator defaultAuthenticator() {
        return new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() == RequestorType.PROXY) {
                    // The lookup succeeds only when this address equals the key stored by
                    // getProxy, meaning the same resolved host and the same port.
                    InetSocketAddress requestingProxy = new InetSocketAddress(getRequestingHost(), getRequestingPort());
                    return proxyAuthenticationMap.get(requestingProxy);
                }
                // Server (non-proxy) challenges get no credentials from here.
                return null;
            }
        };
    }

    private void addAuthenticationForProxy(InetSocketAddress proxyAddr, String username, String password) {
        // Replaces any earlier credentials stored for the same address.
        proxyAuthenticationMap.put(proxyAddr, new PasswordAuthentication(username, password.toCharArray()));
    }

    private void clearAuthenticationForProxy(InetSocketAddress proxyAddr) {
        proxyAuthenticationMap.remove(proxyAddr);
    }


    public static final class ProxyConfig {
        public final String host;
        public final Integer port;
        public final String user;
        public final String password;

        ProxyConfig(String host, Integer port, String user, String password){
            this.host = host;
            this.port = port;
            this.user = user;
            this.password = password;
        }

        @Override
        public String toString() {
            // User and password are left out, so logging a ProxyConfig does not print credentials.
            return MoreObjects.toStringHelper(this)
                    .add("host", host)
                    .add("port", port)
                    .toString();
        }
    }

    /**
     * Creates a ProxyConfig from current config settings.
     * @return ProxyConfig
     */
    public ProxyConfig getProxyConfig() {
        return new ProxyConfig(
                configManager.getString("system.network-proxy-address"),
                configManager.getInteger("system.network-proxy-port"),
                configManager.getString("system.network-proxy-user"),
                configManager.getString("system.network-proxy-password"));
    }

    /**
     * Creates an HTTP proxy from current config settings.
     * @return Proxy
     */
    public Proxy getProxy() {
        String address = configManager.getString("system.network-proxy-address");
        int port = configManager.getInteger("system.network-proxy-port");
        // Both are needed: for example, a blank address or a port of 0 gives NO_PROXY and leaves
        // the stored credentials untouched.
        if (StringUtils.isNotBlank(address) && port > 0) {

            // register or clear the proxy credentials used by the default authenticator
            String proxyUser = configManager.getString("system.network-proxy-user");
            String proxyPassword = configManager.getString("system.network-proxy-password");
            InetSocketAddress addr = new InetSocketAddress(address, port);

            // A blank user removes any stored credentials, so the authenticator then returns null
            // for this proxy.
            if (StringUtils.isNotBlank(proxyUser)) {
                addAuthenticationForProxy(addr, proxyUser, proxyPassword);
            } else {
                clearAuthenticationForProxy(addr);
            }

            return new Proxy(Proxy.Type.HTTP, addr);
        }

        return Proxy.NO_PROXY;
    }
}

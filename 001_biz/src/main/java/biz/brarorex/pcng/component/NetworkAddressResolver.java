/*
 * Resolves a host name to all of its network addresses for other Spring beans, turning a lookup
 * failure into a logged warning and an empty list instead of an exception.
 */
package biz.brarorex.pcng.component;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NetworkAddressResolver {


    private static final Logger logger = LoggerFactory.getLogger(NetworkAddressResolver.class);

    public List<InetAddress> resolveHostname(final String hostname)  {
        try {
            // Arrays.asList wraps the resolver's array in a fixed-size list, so callers cannot add
            // to or remove from the result.
            final List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(hostname));
            logger.debug("Resolved '{}' to: {}", hostname, addresses);
            return addresses;
        } catch (UnknownHostException e) {
            logger.warn("Failed to resolve hostname '{}' to network address: {}", hostname, e.toString());
            return Collections.emptyList();
        }
    }

}

package biz.brarorex.pcng.util.io;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Tainted;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.ObjectInputFilter;

/**
 * InputStream which does not allow deserialization of other classes than those in whitelist, and which limits
 * the stream size (bytes) and the object graph depth. A negative limit disables the corresponding check.
 */
public class SecureObjectInputStream extends ValidatingObjectInputStream {

    private static final Logger logger = LoggerFactory.getLogger(SecureObjectInputStream.class);

    public SecureObjectInputStream(@Tainted InputStream input, long depth, long maxBytes, String... acceptedPackages)
            throws IOException {
        super(input);
        accept(acceptedPackages);
        // Installed in the constructor so the limits apply before the first object is read.
        ObjectInputFilter.Config.setObjectInputFilter(this, filterInfo -> {
            // && binds tighter than ||, so each limit is checked on its own, and a negative limit
            // skips only its own check.
            if (depth >= 0 && filterInfo.depth() > depth || maxBytes >= 0 && filterInfo.streamBytes() > maxBytes) {
                logger.error("Deny deserialization: depth={}, bytes={}, class={}", filterInfo.depth(),
                        filterInfo.streamBytes(), filterInfo.serialClass());
                return ObjectInputFilter.Status.REJECTED;
            }
            // UNDECIDED leaves the class decision to the accept() whitelist.
            return ObjectInputFilter.Status.UNDECIDED;
        });
    }
}
